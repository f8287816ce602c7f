/*
 * Base class for the partially-upgraded-object conditions. It stores a DomainBase, which
 * subclasses compare against in isOriginalObject.
 */
package com.velrino.management.upgrade.ngmImport;

import com.velrino.management.coresvc.PartiallyUpgradedObjectCondition;
import com.velrino.management.dlecommon.ngm_api.DleObject;
import com.velrino.management.mgmt_blade.objects.DomainBase;

abstract class UpgradeDomainPartiallyUpgradedObjectCondition<T extends DleObject> extends PartiallyUpgradedObjectCondition<T> {

  /**
   * Stays null until init is called and is read directly by subclasses.
   */
  protected DomainBase domain;

  protected UpgradeDomainPartiallyUpgradedObjectCondition(UpgradeDomainSvcImpl upgradeDomainSvc) {}

  /**
   * Returns this, so a condition can be built and bound to a domain in one expression.
   */
  public UpgradeDomainPartiallyUpgradedObjectCondition init(DomainBase domain) {
    this.domain = domain;
    return this;
  }
}
