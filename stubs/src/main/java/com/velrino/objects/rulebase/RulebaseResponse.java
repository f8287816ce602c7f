/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.objects.rulebase;

import java.util.ArrayList;
import java.util.List;

/** The rulebase crud service's answer: a rulebase and the entities asked for, a structure's root section first. */
public class RulebaseResponse {

    private OrderedRulebase rulebase;
    private List<RulebaseEntity> rulebaseEntities = new ArrayList<RulebaseEntity>();

    public OrderedRulebase getRulebase() {
        return rulebase;
    }

    public void setRulebase(OrderedRulebase rulebase) {
        this.rulebase = rulebase;
    }

    public List<RulebaseEntity> getRulebaseEntities() {
        return rulebaseEntities;
    }

    public void setRulebaseEntities(List<RulebaseEntity> rulebaseEntities) {
        this.rulebaseEntities = rulebaseEntities;
    }
}
