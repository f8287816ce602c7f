package com.velrino.management.upgrade.export.internal.tasks;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.upgrade.VersionIndependentInterface;
import com.velrino.management.upgrade.itf.ObjectFilter;

import java.util.List;

/** 
 * A default class that passes through any given object.
 *
 */
public class DefaultObjectFilter implements ObjectFilter 
{
    /*
     * (non-Javadoc)
     * @see com.velrino.management.upgrade.itf.ObjectFilter#shouldBeExported(java.lang.Object)
     * Return true for any given object
     */
    @Override
    public boolean shouldBeExported(Object dleObj) 
    {
        return true;
    }

    /**
     * Constructor. Holds a list of domains and a version interface; neither is used by the filter.
     * 
     * @param domainIds
     * @param pVersionInterface
     */
    public DefaultObjectFilter(List<CPUUID> domainIds, VersionIndependentInterface pVersionInterface) {
        this.domainIds = domainIds;
        this.versionInterface = pVersionInterface;
    }

    /*
     * (non-Javadoc)
     * @see com.velrino.management.upgrade.itf.ObjectFilter#shouldBeImported(java.lang.Object)
     * Always return false for any given object
     */
    public boolean shouldBeImported(Object obj) 
    {
        return false;
    }
    
    List<CPUUID> domainIds;
    private VersionIndependentInterface versionInterface;

}
