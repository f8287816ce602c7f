/*
 * Wraps the apply call of CPNetworkVerUpgradeRule as an around-advice closure: run takes the rule,
 * environment and join point stored when the closure was built and passes them to
 * apply_aroundBody0.
 */
package com.velrino.management.upgradeRules.PrePostRules;

import com.velrino.management.upgrade.objects.UpgradeEnvironment;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class CPNetworkVerUpgradeRule$AjcClosure1 extends AroundClosure {
    public CPNetworkVerUpgradeRule$AjcClosure1(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = super.state;
        return CPNetworkVerUpgradeRule.apply_aroundBody0((CPNetworkVerUpgradeRule) state[0], (UpgradeEnvironment) state[1], (JoinPoint) state[2]);
    }
}
