/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.dleserver.coresvc.internal;

/** The analysis of which features the configuration uses: the stand-in keeps no feature records to fix. */
public class FeatureAnalyzerMgr {

    public void postUpgradeFeaturesFix() {
    }
}
