/*
 * Holds the handler and the join point for the retry aspect's around advice. run ignores its
 * arguments and passes state[0] and state[1] to getThreatVipiExtenderImpl.
 */
package com.velrino.management.threat.upgrade_export;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class GetThreatVipiExtenderClosure extends AroundClosure {
  public GetThreatVipiExtenderClosure(Object[] args) {
    super(args);
  }

  public Object run(Object[] ajc$args) {
    Object[] state = super.state;
    return IpsDomainExportHandler.getThreatVipiExtenderImpl(
      (IpsDomainExportHandler) state[0],
      (JoinPoint) state[1]);
  }
}
