/*
 * Gives the transaction retry aspect a callable around the body of initAutoPurge. run ignores its
 * argument and calls initAutoPurge_aroundBody0 with the rule and join point stored at
 * construction. It returns null because that body returns nothing.
 */
package com.velrino.management.upgradeRules.PrePostRules;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

// Closure state: [0] the rule instance, [1] the join point
public class AutomaticPurgeUpgradeRule$AjcClosure1 extends AroundClosure {
    public AutomaticPurgeUpgradeRule$AjcClosure1(Object[] paramArrayOfObject) {
        super(paramArrayOfObject);
    }

    public Object run(Object[] paramArrayOfObject) {
        Object[] arrayOfObject = this.state;
        AutomaticPurgeUpgradeRule.initAutoPurge_aroundBody0((AutomaticPurgeUpgradeRule)arrayOfObject[0], (JoinPoint)arrayOfObject[1]);
        return null;
    }
}
