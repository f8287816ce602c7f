/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.threat.services.internal;

import com.velrino.infrastructure.logging.TdLog;

import java.util.List;

/**
 * Keeps the aggregators of the Snort protections up to date. The stand-in computes no protection aggregators (derived data of the server), so each call has nothing
 * to change and is logged.
 */
public class SnortProtectionsSvc {

    public void updateSnortAggregators(List<String> protectionIds) {
        TdLog.info("snort aggregators: update of protections {}", protectionIds);
    }

    public void deleteSnortAggregators(List<String> protectionIds) {
        TdLog.info("snort aggregators: removal of protections {}", protectionIds);
    }
}
