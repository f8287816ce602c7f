/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.coresvc;

/** Gateway onboarding: the stand-in has no onboarding service to set up after an upgrade. */
public class GatewaysOnboardingSvc {

    public void initPostUpgrade() {
    }
}
