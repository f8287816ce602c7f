/*
 * Treats a domain server as the original one when its getMds value equals a UUID set through
 * init(CPUUID), not through the domain.
 */
package com.velrino.management.upgrade.ngmImport;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.mgmt_blade.objects.DomainServer;

class DomainServerUpgradeCondition extends UpgradeDomainPartiallyUpgradedObjectCondition<DomainServer> {

  private CPUUID uuid;


  DomainServerUpgradeCondition(UpgradeDomainSvcImpl upgradeDomainSvc) {
    super(upgradeDomainSvc);
  }


  /**
   * Overloads the inherited init(DomainBase) and likewise returns this, so calls can be chained.
   */
  public UpgradeDomainPartiallyUpgradedObjectCondition init(CPUUID uuid) {
    this.uuid = uuid;

    return this;
  }

  @Override
  public boolean isOriginalObject(DomainServer domainServer) {
    // Throws a NullPointerException if the server's getMds value is null.
    return domainServer.getMds().equals(uuid);
  }
}
