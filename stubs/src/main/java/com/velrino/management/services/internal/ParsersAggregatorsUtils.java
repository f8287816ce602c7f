/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.services.internal;

import com.velrino.infrastructure.logging.TdLog;

/**
 * Builds the aggregators of the protections of the firewall parsers. The stand-in computes no protection aggregators (derived data of the server), so each call has nothing
 * to change and is logged.
 */
public class ParsersAggregatorsUtils {

    public void createProtectionsAggregators(boolean recreate) {
        TdLog.info("parser protection aggregators: build (recreate: {})", recreate);
    }
}
