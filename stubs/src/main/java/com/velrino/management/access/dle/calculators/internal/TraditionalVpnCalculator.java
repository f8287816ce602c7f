/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.access.dle.calculators.internal;

import com.velrino.infrastructure.logging.TdLog;

/**
 * Recalculates the traditional-VPN fields that the server derives for policies. The stand-in store keeps
 * no such derived fields, so a recalculation has nothing to change; it is logged.
 */
public class TraditionalVpnCalculator {

    public void runPostRevisionRecalculation() {
        TdLog.info("traditional VPN fields: post-revision recalculation (no derived fields kept)");
    }
}
