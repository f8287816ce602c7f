/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.dlecommon.annotation.validation.ngm_api;

/** Lowest severity of the validation failures that stop a change. */
public enum ValidationSeverity {
    ERROR
}
