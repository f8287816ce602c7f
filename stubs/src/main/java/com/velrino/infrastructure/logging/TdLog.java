/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.infrastructure.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The server's log calls: a message with "{}" places filled from the arguments, written to the
 * given logger or to a common one.
 */
public final class TdLog {

    private static final Logger COMMON = Logger.getLogger(TdLog.class.getName());

    private TdLog() {
    }

    public static void trace(String message, Object... args) {
        log(COMMON, Level.FINER, null, message, args);
    }

    public static void trace(CPLogger logger, String message, Object... args) {
        log(logger.getLogger(), Level.FINER, null, message, args);
    }

    public static void debug(String message, Object... args) {
        log(COMMON, Level.FINE, null, message, args);
    }

    public static void debug(CPLogger logger, String message, Object... args) {
        log(logger.getLogger(), Level.FINE, null, message, args);
    }

    public static void info(String message, Object... args) {
        log(COMMON, Level.INFO, null, message, args);
    }

    public static void info(CPLogger logger, String message, Object... args) {
        log(logger.getLogger(), Level.INFO, null, message, args);
    }

    public static void warn(String message, Object... args) {
        log(COMMON, Level.WARNING, null, message, args);
    }

    public static void warn(CPLogger logger, String message, Object... args) {
        log(logger.getLogger(), Level.WARNING, null, message, args);
    }

    public static void warn(CPLogger logger, Throwable error, String message, Object... args) {
        log(logger.getLogger(), Level.WARNING, error, message, args);
    }

    public static void error(String message, Object... args) {
        log(COMMON, Level.SEVERE, null, message, args);
    }

    public static void error(CPLogger logger, String message, Object... args) {
        log(logger.getLogger(), Level.SEVERE, null, message, args);
    }

    public static void error(CPLogger logger, Throwable error, String message, Object... args) {
        log(logger.getLogger(), Level.SEVERE, error, message, args);
    }

    private static void log(Logger logger, Level level, Throwable error, String message, Object[] args) {
        if (logger.isLoggable(level)) {
            logger.log(level, format(message, args), error);
        }
    }

    /** Fills each "{}" of the message with the next argument; arguments left over are appended. */
    public static String format(String message, Object... args) {
        StringBuilder text = new StringBuilder(String.valueOf(message));
        int next = 0;
        if (args != null) {
            for (Object arg : args) {
                int at = text.indexOf("{}", next);
                String value = String.valueOf(arg);
                if (at < 0) {
                    text.append(" ").append(value);
                } else {
                    text.replace(at, at + 2, value);
                    next = at + value.length();
                }
            }
        }
        return text.toString();
    }
}
