/*
 * Holds the uids of exported IPS work sessions as an extra data import result.
 * ExportedIpsWorkSessionsInput carries whole WorkSession objects into the export, while this
 * result keeps only CPUUID values.
 */
package com.velrino.management.upgrade.objects;

import com.velrino.infrastructure.types.CPUUID;

import java.util.ArrayList;
import java.util.List;

/**
 * The IPS work sessions that were exported.
 */
public class ExportedIpsWorkSessionsData implements ExtraDataObject {

    /**
     * Starts empty; the setter stores the given reference.
     */
    private List<CPUUID> ipsWorkSessionDataList = new ArrayList<CPUUID>();

    public List<CPUUID> getIpsWorkSessionDataList() {
        return ipsWorkSessionDataList;
    }

    public void setIpsWorkSessionDataList(List<CPUUID> ipsWorkSessionDataList) {
        this.ipsWorkSessionDataList = ipsWorkSessionDataList;
    }
}
