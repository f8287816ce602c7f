/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.objects.rulebase.audit_logs;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.dlecommon.ngm_api.AbstractConfigChangeAuditLog;

import java.util.ArrayList;
import java.util.List;

public class MoveRulebaseEntitiesAuditLog extends AbstractConfigChangeAuditLog {

    private CpuuidList entityIds = new CpuuidList();
    private CPUUID sourceOwnerId;
    private CPUUID destinationOwnerId;
    private CPUUID destinationParentId;
    private int destinationPosition;

    public CpuuidList getEntityIds() {
        return entityIds;
    }

    public void setEntityIds(CpuuidList entityIds) {
        this.entityIds = entityIds;
    }

    public CPUUID getSourceOwnerId() {
        return sourceOwnerId;
    }

    public void setSourceOwnerId(CPUUID sourceOwnerId) {
        this.sourceOwnerId = sourceOwnerId;
    }

    public CPUUID getDestinationOwnerId() {
        return destinationOwnerId;
    }

    public void setDestinationOwnerId(CPUUID destinationOwnerId) {
        this.destinationOwnerId = destinationOwnerId;
    }

    public CPUUID getDestinationParentId() {
        return destinationParentId;
    }

    public void setDestinationParentId(CPUUID destinationParentId) {
        this.destinationParentId = destinationParentId;
    }

    public int getDestinationPosition() {
        return destinationPosition;
    }

    public void setDestinationPosition(int destinationPosition) {
        this.destinationPosition = destinationPosition;
    }

    /** The ids of the moved entities, in their order. */
    public static class CpuuidList {

        private List<CPUUID> cpuuidList = new ArrayList<CPUUID>();

        public List<CPUUID> getCpuuidList() {
            return cpuuidList;
        }

        public void setCpuuidList(List<CPUUID> cpuuidList) {
            this.cpuuidList = cpuuidList;
        }
    }
}
