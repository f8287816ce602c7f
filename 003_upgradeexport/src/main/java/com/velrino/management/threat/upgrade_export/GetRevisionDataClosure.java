/*
 * Holds the handler, the work session and the join point for the retry aspect's around advice. run
 * ignores its argument array and passes those three stored values, in that index order, to
 * getRevisionDataByWorkSessionImpl.
 */
package com.velrino.management.threat.upgrade_export;

import com.velrino.management.dlecommon.ngm_api.WorkSession;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class GetRevisionDataClosure extends AroundClosure {
  public GetRevisionDataClosure(Object[] args) {
    super(args);
  }

  public Object run(Object[] ajc$args) {
    Object[] state = super.state;
    return IpsDomainExportHandler.getRevisionDataByWorkSessionImpl(
      (IpsDomainExportHandler) state[0],
      (WorkSession) state[1],
      (JoinPoint) state[2]);
  }
}
