/*
 * AspectJ around closure that lets advice proceed into
 * alterPartiallyUpgradedDataBeforeCreateDomain for one domain.
 */
package com.velrino.management.upgrade.ngmImport;

import com.velrino.management.mgmt_blade.objects.DomainBase;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class ImportDomainToMdsTask$AjcClosure5 extends AroundClosure {
   public ImportDomainToMdsTask$AjcClosure5(Object[] args) {
      super(args);
   }

   public Object run(Object[] args) {
      Object[] state = this.state;
      // State order is task, then the DomainBase argument, then the join point; a closure built
      // with another layout fails these casts with ClassCastException.
      ImportDomainToMdsTask.alterPartiallyUpgradedDataBeforeCreateDomain_aroundBody4((ImportDomainToMdsTask)state[0], (DomainBase)state[1], (JoinPoint)state[2]);
      return null;
   }
}
