package com.velrino.management.threat.upgrade_common;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.upgrade.objects.ExtraDataObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The IPS work sessions of an export as read back at import: all of them, in order, and those exported.
 */
public class IpsWorkSessionExtraDataObject implements ExtraDataObject {

    private List<CPUUID> allWorkSessionIds = new ArrayList<CPUUID>();
    private List<CPUUID> exportedWorkSessionIds = new ArrayList<CPUUID>();

    public List<CPUUID> getAllWorkSessionIds() {
        return allWorkSessionIds;
    }

    public void setAllWorkSessionIds(List<CPUUID> allWorkSessionIds) {
        this.allWorkSessionIds = allWorkSessionIds;
    }

    public List<CPUUID> getExportedWorkSessionIds() {
        return exportedWorkSessionIds;
    }

    public void setExportedWorkSessionIds(List<CPUUID> exportedWorkSessionIds) {
        this.exportedWorkSessionIds = exportedWorkSessionIds;
    }

    /**
     * @return the first exported work session that comes after {@code currentWorkSessionId}, or null
     */
    public CPUUID getNextExportedWorkSessionId(CPUUID currentWorkSessionId) {
        int at = allWorkSessionIds.indexOf(currentWorkSessionId);
        if (at < 0) {
            return null;
        }
        for (CPUUID id : allWorkSessionIds.subList(at + 1, allWorkSessionIds.size())) {
            if (exportedWorkSessionIds.contains(id)) {
                return id;
            }
        }
        return null;
    }
}
