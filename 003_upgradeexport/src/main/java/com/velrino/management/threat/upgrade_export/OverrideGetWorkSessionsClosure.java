/*
 * Stores the handler, the work session list and the join point so the retry aspect's around advice
 * can run overrideGetWorkSessionsImpl. run ignores its arguments and casts the stored state in
 * that order.
 */
package com.velrino.management.threat.upgrade_export;

import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class OverrideGetWorkSessionsClosure extends AroundClosure {
  public OverrideGetWorkSessionsClosure(Object[] args) {
    super(args);
  }

  public Object run(Object[] ajc$args) throws Throwable {
    Object[] state = super.state;
    return IpsDomainExportHandler.overrideGetWorkSessionsImpl(
      (IpsDomainExportHandler) state[0],
      (List) state[1],
      (JoinPoint) state[2]);
  }
}
