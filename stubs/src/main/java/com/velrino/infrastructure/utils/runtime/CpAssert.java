/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.infrastructure.utils.runtime;

import com.velrino.infrastructure.logging.TdLog;

/** The server's assertions: a failed one throws an AssertionError with the filled-in message. */
public final class CpAssert {

    private CpAssert() {
    }

    public static void cpassert(boolean condition, String message, Object... args) {
        if (!condition) {
            throw new AssertionError(fill(message, args));
        }
    }

    public static void fail(String message, Object... args) {
        throw new AssertionError(fill(message, args));
    }

    public static void fail(Throwable cause, String message, Object... args) {
        throw new AssertionError(fill(message, args), cause);
    }

    /** Fails at once; errorCode is put in front of the message. */
    public static void failHard(String message, int errorCode, Object... args) {
        throw new AssertionError("[" + errorCode + "] " + fill(message, args));
    }

    private static String fill(String message, Object[] args) {
        return TdLog.format(message, args);
    }
}
