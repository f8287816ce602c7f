/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.objects.rulebase.diff;

import java.util.ArrayList;
import java.util.List;

/** The changes of one section and of its children. */
public class RulebaseSectionDiff extends RulebaseEntityDiff {

    private List<RulebaseEntityDiff> childrenDiff = new ArrayList<RulebaseEntityDiff>();

    public List<RulebaseEntityDiff> getChildrenDiff() {
        return childrenDiff;
    }

    public void setChildrenDiff(List<RulebaseEntityDiff> childrenDiff) {
        this.childrenDiff = childrenDiff;
    }
}
