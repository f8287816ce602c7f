/*
 * An around closure whose state holds the rule, the new host id and the join point; run passes
 * them to SaSplitPostUpgradeRule.getInterfaces_aroundBody0 in that order and returns null.
 */
package com.velrino.management.upgradeRules.PrePostRules;

import com.velrino.infrastructure.types.CPUUID;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class SaSplitPostUpgradeRule$AjcClosure1 extends AroundClosure {

    public SaSplitPostUpgradeRule$AjcClosure1(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = (Object[]) super.state;

        SaSplitPostUpgradeRule.getInterfaces_aroundBody0((SaSplitPostUpgradeRule) state[0], (CPUUID) state[1], (JoinPoint) state[2]);
        return null;
    }
}
