/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.infrastructure.utils;

import java.util.Date;

/** Date helpers of the server. */
public final class DateUtils {

    private DateUtils() {
    }

    /** The current time of the server. */
    public static Date getSystemTime() {
        return new Date();
    }
}
