/*
 * Carries the arguments of one exportHandler call into the around advice of
 * TransactionRetryAspect, which calls run to execute the real method body.
 */
package com.velrino.management.upgrade.common;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.upgrade.objects.ExtraDataInputObject;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class LinksToIpsFromUserDomainExtraData$AjcClosure1 extends AroundClosure {
   public LinksToIpsFromUserDomainExtraData$AjcClosure1(Object[] closureState) {
      super(closureState);
   }

   /**
    * Unpacks the state array in the order exportHandler filled it, and returns null because the
    * body is void.
    */
   public Object run(Object[] args) {
      Object[] closureState = this.state;
      LinksToIpsFromUserDomainExtraData.exportHandler_aroundBody0((LinksToIpsFromUserDomainExtraData)closureState[0], (String)closureState[1], (CPUUID)closureState[2], (ExtraDataInputObject)closureState[3], (JoinPoint)closureState[4]);
      return null;
   }
}
