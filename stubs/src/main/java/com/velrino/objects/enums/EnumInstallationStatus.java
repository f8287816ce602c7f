/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.objects.enums;

/** Installation state of a blade or module. */
public enum EnumInstallationStatus {
    INSTALLED
}
