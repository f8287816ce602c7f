/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.coresvc.replace_criteria;

/** Which references a replace changes. */
public enum ReplaceMode {
    All
}
