/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.diff;

/** Diff handler whose part is the changed objects themselves. */
public class DleObjectDiffHandler {
}
