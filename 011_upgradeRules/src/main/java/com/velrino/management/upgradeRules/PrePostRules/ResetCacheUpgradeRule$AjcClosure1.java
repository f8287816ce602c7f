/*
 * Lets TransactionRetryAspect run the body of ResetCacheUpgradeRule.sendResetCacheNotification as
 * an AspectJ around closure. run unpacks the rule, the domain list and the join point from the
 * state array in that order, and returns null.
 */
package com.velrino.management.upgradeRules.PrePostRules;

import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class ResetCacheUpgradeRule$AjcClosure1 extends AroundClosure {
   public ResetCacheUpgradeRule$AjcClosure1(Object[] args) {
      super(args);
   }

   public Object run(Object[] args) {
      Object[] state = super.state;
      ResetCacheUpgradeRule.sendResetCacheNotification_aroundBody0((ResetCacheUpgradeRule)state[0], (List)state[1], (JoinPoint)state[2]);
      return null;
   }
}
