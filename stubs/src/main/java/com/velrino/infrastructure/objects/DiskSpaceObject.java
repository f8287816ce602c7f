/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.infrastructure.objects;

/** The size and free space of one disk partition, in bytes. */
public class DiskSpaceObject {

    private final String partitionName;
    private final long totalSpace;
    private final long usableSpace;

    public DiskSpaceObject(String partitionName, long totalSpace, long usableSpace) {
        this.partitionName = partitionName;
        this.totalSpace = totalSpace;
        this.usableSpace = usableSpace;
    }

    public String getPartitionName() {
        return partitionName;
    }

    public long getTotalSpace() {
        return totalSpace;
    }

    public long getUsableSpace() {
        return usableSpace;
    }
}
