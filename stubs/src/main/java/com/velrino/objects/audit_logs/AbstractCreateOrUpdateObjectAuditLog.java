/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.objects.audit_logs;

import com.velrino.management.coresvc.ngm_api.UpdateObjectRequest;
import com.velrino.management.dlecommon.ngm_api.AbstractConfigChangeAuditLog;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractCreateOrUpdateObjectAuditLog extends AbstractConfigChangeAuditLog {

    private List<UpdateObjectRequest.Instruction> instructions = new ArrayList<UpdateObjectRequest.Instruction>();

    public List<UpdateObjectRequest.Instruction> getInstructions() {
        return instructions;
    }

    public void setInstructions(List<UpdateObjectRequest.Instruction> instructions) {
        this.instructions = instructions;
    }
}
