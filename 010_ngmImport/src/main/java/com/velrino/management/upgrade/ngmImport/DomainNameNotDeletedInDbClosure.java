/*
 * Holds a handler, a domain id and a join point as state; run ignores its own argument array and
 * returns the list that domainNameNotDeletedInDbBody builds from that state.
 */
package com.velrino.management.upgrade.ngmImport;

import com.velrino.infrastructure.types.CPUUID;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class DomainNameNotDeletedInDbClosure extends AroundClosure {
   public DomainNameNotDeletedInDbClosure(Object[] args) {
      super(args);
   }

   public Object run(Object[] args) {
      Object[] state = this.state;
      return ImportDomainHandler.domainNameNotDeletedInDbBody((ImportDomainHandler)state[0], (CPUUID)state[1], (JoinPoint)state[2]);
   }
}
