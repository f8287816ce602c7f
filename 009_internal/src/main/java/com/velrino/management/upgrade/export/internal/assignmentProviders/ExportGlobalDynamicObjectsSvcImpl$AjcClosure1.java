/*
 * Holds the service, the input and the join point in its state array, and when the retry aspect's
 * around advice runs it, casts them back and calls the static body that builds the global dynamic
 * objects parameter.
 */
package com.velrino.management.upgrade.export.internal.assignmentProviders;

import com.velrino.management.upgrade.objects.GlobalDomainAssignmentExtraDataInput;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class ExportGlobalDynamicObjectsSvcImpl$AjcClosure1 extends AroundClosure {
   public ExportGlobalDynamicObjectsSvcImpl$AjcClosure1(Object[] state) {
      super(state);
   }

   public Object run(Object[] args) {
      Object[] closureState = this.state;
      // These indexes must match the order in which getUpgradeAssignGlobalDomainParameter fills
      // the state array: service, input, join point.
      ExportGlobalDynamicObjectsSvcImpl service = (ExportGlobalDynamicObjectsSvcImpl)closureState[0];
      GlobalDomainAssignmentExtraDataInput input = (GlobalDomainAssignmentExtraDataInput)closureState[1];
      JoinPoint joinPoint = (JoinPoint)closureState[2];
      return ExportGlobalDynamicObjectsSvcImpl.getUpgradeAssignGlobalDomainParameter_aroundBody0(service, input, joinPoint);
   }
}
