/*
 * Treats a customer object as the original one when its name equals the name of the domain given
 * to init.
 */
package com.velrino.management.upgrade.ngmImport;

import com.velrino.objects.mdsclasses.dummy.CpmiPv1Customer;

class CustomerUpgradeCondition extends UpgradeDomainPartiallyUpgradedObjectCondition<CpmiPv1Customer> {


  CustomerUpgradeCondition(UpgradeDomainSvcImpl upgradeDomainSvc) {
    super(upgradeDomainSvc);
  }


  @Override
  public boolean isOriginalObject(CpmiPv1Customer customer) {
    // domain stays null until init(DomainBase) is called, so calling this first throws a
    // NullPointerException.
    return customer.getName().equals(domain.getName());
  }
}
