/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.infrastructure.utils;

/** Class-path helpers of the server. */
public final class ClassPathUtils {

    private ClassPathUtils() {
    }

    /** The class path the server runs with. */
    public static String getClassPath() {
        return System.getProperty("java.class.path");
    }
}
