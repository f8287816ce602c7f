/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.objects.rulebase.audit_logs;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.dlecommon.ngm_api.AbstractConfigChangeAuditLog;
import com.velrino.objects.rulebase.PlaceHolderEntity;

public class AddPlaceHolderAuditLog extends AbstractConfigChangeAuditLog {

    private CPUUID rulebaseId;
    private CPUUID parentId;
    private int position;
    private PlaceHolderEntity placeHolderEntity;

    public CPUUID getRulebaseId() {
        return rulebaseId;
    }

    public void setRulebaseId(CPUUID rulebaseId) {
        this.rulebaseId = rulebaseId;
    }

    public CPUUID getParentId() {
        return parentId;
    }

    public void setParentId(CPUUID parentId) {
        this.parentId = parentId;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public PlaceHolderEntity getPlaceHolderEntity() {
        return placeHolderEntity;
    }

    public void setPlaceHolderEntity(PlaceHolderEntity placeHolderEntity) {
        this.placeHolderEntity = placeHolderEntity;
    }
}
