/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.coresvc.diff;

/** The records a diff is computed from; filters may remove records. */
public abstract class DiffInputData {
}
