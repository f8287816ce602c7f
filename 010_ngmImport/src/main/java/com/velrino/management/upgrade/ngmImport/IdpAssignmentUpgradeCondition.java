/*
 * Treats every IdP-to-domain assignment as the original one, whatever domain is set.
 */
package com.velrino.management.upgrade.ngmImport;

import com.velrino.objects.IdpToDomainAssignment;

class IdpAssignmentUpgradeCondition extends UpgradeDomainPartiallyUpgradedObjectCondition<IdpToDomainAssignment> {


  IdpAssignmentUpgradeCondition(UpgradeDomainSvcImpl upgradeDomainSvc) {
    super(upgradeDomainSvc);
  }

  @Override
  public boolean isOriginalObject(IdpToDomainAssignment idpToDomainAssignment) {
    // Always true, so no assignment is rejected by this condition.
    return true;
  }
}
