/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.infrastructure.utils;

import com.velrino.infrastructure.objects.DiskSpaceObject;

import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.FileSystems;
import java.util.ArrayList;
import java.util.List;

/** Reports the partitions of the machine. */
public final class DiskAnalyzerUtils {

    private DiskAnalyzerUtils() {
    }

    /**
     * One entry per mounted file store, named by its mount point; stores that cannot be read are
     * left out.
     */
    public static List<DiskSpaceObject> getDiskSpace() {
        List<DiskSpaceObject> disks = new ArrayList<DiskSpaceObject>();
        for (FileStore store : FileSystems.getDefault().getFileStores()) {
            try {
                disks.add(new DiskSpaceObject(mountPoint(store), store.getTotalSpace(), store.getUsableSpace()));
            } catch (IOException e) {
                // a store that cannot be read (for instance a stale mount) is not reported
            }
        }
        return disks;
    }

    /** A file store prints as "mount point (device)". */
    private static String mountPoint(FileStore store) {
        String text = store.toString();
        int bracket = text.lastIndexOf(" (");
        return bracket > 0 ? text.substring(0, bracket) : store.name();
    }
}
