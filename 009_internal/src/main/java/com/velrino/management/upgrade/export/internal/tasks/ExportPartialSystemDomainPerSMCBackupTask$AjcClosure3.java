/*
 * Lets an around advice invoke the task's network-object loading body later, through this closure.
 */
package com.velrino.management.upgrade.export.internal.tasks;

import java.util.Collection;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class ExportPartialSystemDomainPerSMCBackupTask$AjcClosure3
  extends AroundClosure
{
  public ExportPartialSystemDomainPerSMCBackupTask$AjcClosure3(Object[] closureState)
  {
    super(closureState);
  }
  
  public Object run(Object[] args)
  {
    Object[] closureState = this.state;
    // State holds task, MDS id collection and join point in that order; args is ignored and null
    // returned.
    ExportPartialSystemDomainPerSMCBackupTask.initCpNetworkObjectsList_aroundBody2((ExportPartialSystemDomainPerSMCBackupTask)closureState[0], (Collection)closureState[1], (JoinPoint)closureState[2]);
    return null;
  }
}
