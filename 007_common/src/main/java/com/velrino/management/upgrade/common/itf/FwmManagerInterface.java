/*
 * Declares one query: whether FWM is available for a domain.
 */
package com.velrino.management.upgrade.common.itf;

import com.velrino.infrastructure.types.CPUUID;

public interface FwmManagerInterface {
    public boolean isFwmAvailable(CPUUID domainUid);
}
