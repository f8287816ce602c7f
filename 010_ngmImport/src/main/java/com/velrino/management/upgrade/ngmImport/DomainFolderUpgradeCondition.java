/*
 * Treats a domain folder as the original one when it belongs to the domain given to init.
 */
package com.velrino.management.upgrade.ngmImport;

import com.velrino.objects.DomainFolder;

class DomainFolderUpgradeCondition extends UpgradeDomainPartiallyUpgradedObjectCondition<DomainFolder> {


  DomainFolderUpgradeCondition(UpgradeDomainSvcImpl upgradeDomainSvc) {
    super(upgradeDomainSvc);
  }

  @Override
  public boolean isOriginalObject(DomainFolder folder) {
    // Compares the folder's owning domain id with the domain's object id, using the equals method
    // of the id type.
    return folder.getDomainOfFolder().equals(domain.getObjId());
  }
}
