/*
 * Treats a host object as the original one when its object id equals the id set through
 * init(CPUUID).
 */
package com.velrino.management.upgrade.ngmImport;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.objects.classes.dummy.CpmiHostCkp;

class HostCkpUpgradeCondition extends UpgradeDomainPartiallyUpgradedObjectCondition<CpmiHostCkp> {


  private CPUUID objId;


  HostCkpUpgradeCondition(UpgradeDomainSvcImpl upgradeDomainSvc) {
    super(upgradeDomainSvc);
  }


  public UpgradeDomainPartiallyUpgradedObjectCondition init(CPUUID objId) {
    this.objId = objId;

    return this;
  }


  @Override
  public boolean isOriginalObject(CpmiHostCkp object) {
    // objId is null until init(CPUUID) runs, and calling equals on it then throws a
    // NullPointerException.
    return (objId.equals(object.getObjId()));
  }

}
