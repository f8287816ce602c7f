/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.access.dle.triggers.internal;

import com.velrino.infrastructure.logging.TdLog;

/**
 * Places the NAT rules that the server makes automatically from the objects' NAT settings into the
 * NAT sections. The stand-in makes no automatic NAT rules, so there is nothing to place; it is logged.
 */
public class AutomaticNatRulesHandler {

    public void AddRuleToSectionsAfterUpgradeFinished() {
        TdLog.info("automatic NAT rules: placing into sections after the upgrade (none are made here)");
    }
}
