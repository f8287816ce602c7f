/*
 * Lets OperationSyncAspect call the rule's transactional body: run ignores its argument, takes
 * rule, environment and join point from state in the order they were packed, and returns null
 * because the body is void.
 */
package com.velrino.management.upgradeRules.PrePostRules;

import com.velrino.management.upgrade.objects.UpgradeEnvironment;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class FixDeleteWhenOrphanLinksUpgradeRule$AjcClosure1 extends AroundClosure {
    public FixDeleteWhenOrphanLinksUpgradeRule$AjcClosure1(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        FixDeleteWhenOrphanLinksUpgradeRule.fixDeleteWhenOrphanLinks_aroundBody0((FixDeleteWhenOrphanLinksUpgradeRule) this.state[0], (UpgradeEnvironment) this.state[1], (JoinPoint) this.state[2]);
        return null;
    }
}
