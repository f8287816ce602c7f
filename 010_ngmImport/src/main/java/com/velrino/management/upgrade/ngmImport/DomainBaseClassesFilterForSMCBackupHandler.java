/*
 * Variant of the domain filter handler whose system-domain lookups return the SMC-backup class
 * filter instead of the standard one. The domain argument is ignored, and each call builds a new
 * filter, so callers never share an instance.
 */
package com.velrino.management.upgrade.ngmImport;

import com.velrino.management.mgmt_blade.objects.SystemDomain;
import com.velrino.management.upgrade.itf.ObjectFilter;

import java.util.ArrayList;
import java.util.List;

public class DomainBaseClassesFilterForSMCBackupHandler extends DomainBaseClassesFilterHandler {

	@Override
	public List<ObjectFilter> getSystemDomainFilters(SystemDomain domain) {
		List<ObjectFilter> objectFilters = new ArrayList<>();
		objectFilters.add(new SystemDomainClassesForSMCBackupFilter());
		return objectFilters;
	}

	@Override
	public ObjectFilter getSystemDomainFilter(SystemDomain domain) {
		return new SystemDomainClassesForSMCBackupFilter();
	}

	
}
