/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.coresvc.diff;

/** Removes records that are not relevant from the input of a diff. */
public interface DiffHandlerFilter {

    DiffInputData filterDiffInputData(DiffInputData diffInputData);
}
