/*
 * Lets an around advice invoke the task's MDS-to-CMA lookup body later, through this closure.
 */
package com.velrino.management.upgrade.export.internal.tasks;

import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class ExportPartialSystemDomainPerSMCBackupTask$AjcClosure1
  extends AroundClosure
{
  public ExportPartialSystemDomainPerSMCBackupTask$AjcClosure1(Object[] closureState)
  {
    super(closureState);
  }
  
  public Object run(Object[] args)
  {
    Object[] closureState = this.state;
    // State holds task, domain server list and join point in that order; args is ignored and null
    // returned.
    ExportPartialSystemDomainPerSMCBackupTask.getMdsToCmaByDomainServers_aroundBody0((ExportPartialSystemDomainPerSMCBackupTask)closureState[0], (List)closureState[1], (JoinPoint)closureState[2]);
    return null;
  }
}
