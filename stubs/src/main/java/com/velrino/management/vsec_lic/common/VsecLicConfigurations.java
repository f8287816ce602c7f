/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.vsec_lic.common;

import com.velrino.infrastructure.logging.TdLog;

/**
 * Configurations that a licence enables. The licence check stays in force and this stand-in has no
 * licence server: it always answers "not licensed", so no configuration is ever loaded.
 */
public class VsecLicConfigurations {

    /** Loads the licensed configurations after an upgrade; without a licence nothing is loaded. */
    public void loadConfigurationsAfterUpgrade() {
        if (!isLicensed()) {
            TdLog.info("not licensed: no licensed configuration loaded");
        }
    }

    /** Always false: the licence check refuses. */
    public boolean isLicensed() {
        return false;
    }
}
