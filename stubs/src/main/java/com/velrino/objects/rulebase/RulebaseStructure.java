/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.objects.rulebase;

import java.util.ArrayList;
import java.util.List;

/**
 * A rulebase read as a structure: the rulebase, its root section (the first section of the answer)
 * and the other sections of the answer.
 */
public class RulebaseStructure {

    private final OrderedRulebase rulebase;
    private RulebaseSection rootSection;
    private final List<RulebaseSection> otherSections = new ArrayList<RulebaseSection>();

    public RulebaseStructure(RulebaseResponse response) {
        this.rulebase = response.getRulebase();
        for (RulebaseEntity entity : response.getRulebaseEntities()) {
            if (!(entity instanceof RulebaseSection)) {
                continue;
            }
            if (rootSection == null) {
                rootSection = (RulebaseSection) entity;
            } else {
                otherSections.add((RulebaseSection) entity);
            }
        }
    }

    public OrderedRulebase getRulebase() {
        return rulebase;
    }

    public RulebaseSection getRootSection() {
        return rootSection;
    }

    public List<RulebaseSection> getOtherSections() {
        return otherSections;
    }
}
