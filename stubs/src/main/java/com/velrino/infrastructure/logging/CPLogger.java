/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.infrastructure.logging;

import java.util.logging.Logger;

/** A named logger of the server, writing to java.util.logging. */
public class CPLogger {

    private final Logger logger;

    public CPLogger(Class<?> owner) {
        this.logger = Logger.getLogger(owner.getName());
    }

    Logger getLogger() {
        return logger;
    }
}
