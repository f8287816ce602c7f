/*
 * Carries the IPS work sessions handed to an extra data export, as WorkSession objects.
 */
package com.velrino.management.upgrade.objects;

import com.velrino.management.dlecommon.ngm_api.WorkSession;

import java.util.List;

/**
 * The IPS work sessions to export.
 */
public class ExportedIpsWorkSessionsInput implements ExtraDataInputObject {

    /**
     * Has no initializer, unlike the import-side list of uids, so it is null until
     * setIpsWorkSessionDataList is called.
     */
    private List<WorkSession> ipsWorkSessionDataList;

    public List<WorkSession> getIpsWorkSessionDataList() {
        return ipsWorkSessionDataList;
    }

    public void setIpsWorkSessionDataList(List<WorkSession> ipsWorkSessionDataList) {
        this.ipsWorkSessionDataList = ipsWorkSessionDataList;
    }
}
