/*
 * Matches a partially upgraded domain-server record when its MDS id equals the id given to init,
 * which must be called first because isOriginalObject dereferences mdsId.
 */
package com.velrino.management.upgrade.ngmImport;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.coresvc.PartiallyUpgradedObjectCondition;
import com.velrino.management.mgmt_blade.objects.DomainServer;

class ImportDomainFromSmcHandler$1 extends PartiallyUpgradedObjectCondition<DomainServer> {
    private CPUUID mdsId;

    /**
     * Returns this instance so the condition can be built and passed in one expression.
     */
    public PartiallyUpgradedObjectCondition init(CPUUID mdsId) {
        this.mdsId = mdsId;
        return this;
    }

    @Override
    public boolean isOriginalObject(DomainServer object) {
        return mdsId.equals(object.getMds());
    }
}
