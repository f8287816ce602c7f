/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.objects.rulebase.diff;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.coresvc.RulebaseCrudSvc;
import com.velrino.management.coresvc.ngm_api.UpdateObjectRequest;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The changes of one rulebase entity: the operations done on it and its field instructions. */
public class RulebaseEntityDiff {

    private CPUUID objId;
    private Set<RulebaseCrudSvc.RulebaseOperation> rulebaseOperations = new HashSet<RulebaseCrudSvc.RulebaseOperation>();
    private List<UpdateObjectRequest.Instruction> diff = new ArrayList<UpdateObjectRequest.Instruction>();

    public CPUUID getObjId() {
        return objId;
    }

    public void setObjId(CPUUID objId) {
        this.objId = objId;
    }

    public Set<RulebaseCrudSvc.RulebaseOperation> getRulebaseOperations() {
        return rulebaseOperations;
    }

    public void setRulebaseOperations(Set<RulebaseCrudSvc.RulebaseOperation> rulebaseOperations) {
        this.rulebaseOperations = rulebaseOperations;
    }

    public List<UpdateObjectRequest.Instruction> getDiff() {
        return diff;
    }

    public void setDiff(List<UpdateObjectRequest.Instruction> diff) {
        this.diff = diff;
    }
}
