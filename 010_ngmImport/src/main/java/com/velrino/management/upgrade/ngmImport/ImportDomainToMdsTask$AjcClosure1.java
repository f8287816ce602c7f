/*
 * Wraps the body of createGlobalStandbyDomainServers as an AspectJ around closure, so around
 * advice can proceed into it.
 */
package com.velrino.management.upgrade.ngmImport;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class ImportDomainToMdsTask$AjcClosure1 extends AroundClosure {
   public ImportDomainToMdsTask$AjcClosure1(Object[] args) {
      super(args);
   }

   public Object run(Object[] args) {
      Object[] state = this.state;
      // state[0] is the target task and state[1] the join point; the body returns nothing, so run
      // yields null.
      ImportDomainToMdsTask.createGlobalStandbyDomainServers_aroundBody0((ImportDomainToMdsTask)state[0], (JoinPoint)state[1]);
      return null;
   }
}
