/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.objects.rulebase;

import com.velrino.infrastructure.types.CPUUID;

import java.util.ArrayList;
import java.util.List;

public class RulebaseSection extends RulebaseEntity {

    private List<CPUUID> children = new ArrayList<CPUUID>();

    public List<CPUUID> getChildren() {
        return children;
    }

    public void setChildren(List<CPUUID> children) {
        this.children = children;
    }
}
