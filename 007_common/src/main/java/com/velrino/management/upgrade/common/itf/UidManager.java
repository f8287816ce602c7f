/*
 * Declares UID remapping for upgraded objects: fetching a domain's UID-to-UID map, adding mappings
 * and replacing the UIDs an object owns.
 */
package com.velrino.management.upgrade.common.itf;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.dlecommon.ngm_api.DleObjectBase;

import java.util.Map;

public interface UidManager {

	public Map<CPUUID, CPUUID> getDomainUidMappings(CPUUID domainUid);
	
	public void traverseObjAndReplaceOwnedUids(DleObjectBase obj,Map<CPUUID, CPUUID> uidMappings, boolean isDirectory, boolean overwrite);
	
	public void addMappings(Map<CPUUID, CPUUID> uidMappings);
}
