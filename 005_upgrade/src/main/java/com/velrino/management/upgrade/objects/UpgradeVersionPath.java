package com.velrino.management.upgrade.objects;

import com.velrino.management.upgrade.itf.UpgradeRule;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The steps from the exported version to the current one, in order. Each step comes with the
 * version pairs whose rules run in it.
 */
public class UpgradeVersionPath {

    private final Map<UpgradeVersionPair, List<UpgradeVersionPair>> steps = new LinkedHashMap<UpgradeVersionPair, List<UpgradeVersionPair>>();

    public void add(UpgradeVersionPair step, List<UpgradeVersionPair> relevantPairs) {
        steps.put(step, relevantPairs);
    }

    public List<UpgradeVersionPair> getPath() {
        return new ArrayList<UpgradeVersionPair>(steps.keySet());
    }

    /**
     * Files the rule under the first step that runs the rules of its version pair; a rule of a
     * pair that is not on the path is left out.
     */
    public void insertUpgradeRuleIfRelevant(UpgradeVersionPair rulePair, UpgradeRule<?> rule,
                                            Map<UpgradeVersionPair, List<UpgradeRule<?>>> rulesByVersionPair) {
        for (Map.Entry<UpgradeVersionPair, List<UpgradeVersionPair>> step : steps.entrySet()) {
            if (step.getValue().contains(rulePair)) {
                List<UpgradeRule<?>> rules = rulesByVersionPair.get(step.getKey());
                if (rules == null) {
                    rules = new ArrayList<UpgradeRule<?>>();
                    rulesByVersionPair.put(step.getKey(), rules);
                }
                rules.add(rule);
                return;
            }
        }
    }

    @Override
    public String toString() {
        return steps.toString();
    }
}
