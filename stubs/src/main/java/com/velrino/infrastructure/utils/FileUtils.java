/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.infrastructure.utils;

import java.io.File;

/** File helpers of the server. */
public final class FileUtils {

    private FileUtils() {
    }

    /** Joins the parts (each turned into a string) with the file separator. */
    public static String joinPath(Object... parts) {
        StringBuilder path = new StringBuilder();
        for (Object part : parts) {
            if (path.length() > 0 && path.charAt(path.length() - 1) != File.separatorChar) {
                path.append(File.separatorChar);
            }
            path.append(part);
        }
        return path.toString();
    }

    /** Deletes a folder with everything in it; returns whether it is gone. */
    public static boolean deleteDir(File dir) {
        org.apache.commons.io.FileUtils.deleteQuietly(dir);
        return !dir.exists();
    }
}
