/*
 * Chooses object filters for a domain by its runtime type: a system domain gets a system-domain
 * class filter, and any other domain gets an empty list or the accept-all default filter.
 * Subclasses change the system-domain result by overriding the two getSystemDomain methods, which
 * the dispatching methods call.
 */
package com.velrino.management.upgrade.ngmImport;

import com.velrino.management.mgmt_blade.objects.DomainBase;
import com.velrino.management.mgmt_blade.objects.SystemDomain;
import com.velrino.management.upgrade.itf.ObjectFilter;

import java.util.ArrayList;
import java.util.List;

public class DomainBaseClassesFilterHandler {
	public List<ObjectFilter> getSystemDomainFilters(SystemDomain domain) {
		List<ObjectFilter> objectFilters = new ArrayList<>();
		objectFilters.add(new SystemDomainClassesFilter());
		return objectFilters;
	}
	
	
	public List<ObjectFilter> getDomainFilters(DomainBase domain)
	{
		if (domain instanceof SystemDomain)
		{
			return getSystemDomainFilters((SystemDomain)domain);
		}
		
		return new ArrayList<>();
	}
	
	public ObjectFilter getSystemDomainFilter(SystemDomain domain)
	{
		return new SystemDomainClassesFilter();
	}
	
	public ObjectFilter getDomainFilter(DomainBase domain)
	{
		if (domain instanceof SystemDomain)
		{
			return getSystemDomainFilter((SystemDomain)domain);
		}
		
		// Non-system domains, including null, fall through to the accept-all filter.
		return new DefaultDomainClassesFilter();
	}
}
