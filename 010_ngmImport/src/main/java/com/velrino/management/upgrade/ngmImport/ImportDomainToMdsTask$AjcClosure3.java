/*
 * AspectJ around closure that, when advice proceeds, runs the getAllCpNetworkObjects body on the
 * task held in state[0] with the join point in state[1] and returns its result.
 */
package com.velrino.management.upgrade.ngmImport;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class ImportDomainToMdsTask$AjcClosure3 extends AroundClosure {
   public ImportDomainToMdsTask$AjcClosure3(Object[] args) {
      super(args);
   }

   public Object run(Object[] args) {
      Object[] state = this.state;
      return ImportDomainToMdsTask.getAllCpNetworkObjects_aroundBody2((ImportDomainToMdsTask)state[0], (JoinPoint)state[1]);
   }
}
