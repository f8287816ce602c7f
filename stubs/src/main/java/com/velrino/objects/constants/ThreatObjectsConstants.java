/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.objects.constants;

public class ThreatObjectsConstants {
    private ThreatObjectsConstants() {
    }

    /** The kinds of IPS update package. */
    public enum IPSPackageType {
        BASIC_IPS_PACKAGE,
        SILENT_IPS_PACKAGE
    }
}
