package com.velrino.management.upgrade.export.internal.tasks;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.infrastructure.utils.runtime.CpAssert;
import com.velrino.management.mgmt_blade.objects.DomainServer;
import com.velrino.management.upgrade.VersionIndependentInterface;
import com.velrino.management.upgrade.itf.ObjectFilter;

import java.util.List;

/**
 *  DomainServerForSMCBackupObjectFilter is a class that filters on exporting domainserver objects based on
 *  their MDS being in the list of MDS ids and their domain being in the list of domains being exported.
 */
public class DomainServerForSMCBackupObjectFilter implements ObjectFilter 
{
    /**
     * Constructor. Holds the lists of domains and MDS ids to filter on.
     * @param domainIds
     * @param mdsIds
     * @param pVersionInterface
     */
    public DomainServerForSMCBackupObjectFilter(List<CPUUID> domainIds, List<CPUUID> mdsIds, VersionIndependentInterface pVersionInterface) {
        this.mdsIds = mdsIds;
        this.domainIds = domainIds;
        this.versionInterface = pVersionInterface;
    }

    /*
     * (non-Javadoc)
     * @see com.velrino.management.upgrade.itf.ObjectFilter#shouldBeExported(java.lang.Object)
     * Uses the lists of MDS ids and domains to filter on exporting domainserver objects
     */
    @Override
    public boolean shouldBeExported(Object dleObj) 
    {
        CpAssert.cpassert(dleObj instanceof DomainServer, assertMessage, new Object[] { dleObj.getClass() });
        DomainServer dmSrv = (DomainServer)dleObj;
        if (mdsIds.contains(dmSrv.getMds()) 
                && domainIds.contains(dmSrv.getDomain())) {
            return true;
        }
        return false;
    }    
    
    /**
     * Always returns false.
     */
    public boolean shouldBeImported(Object obj) 
    {
        return false;
    }
    
    /**
     * Utility to allow other objects access to the list of domainIds that this object is filtering on
     * @param domainIds
     */
    public void setDomainIds(List<CPUUID> domainIds) {
        this.domainIds = domainIds;
    }

    /**
     * Utility allowing other objects to get list of domainIds for filters
     * @return the domain ids this object is filtering on
     */
    public List<CPUUID> getDomainIds() {
        return domainIds;
    }

    // decodes the obfuscated string constants
    private static char[] decodeChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x55;
        }
        return chars;
    }

    private static String decodeString(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 34;
                    break;
                case 1:
                    key = 34;
                    break;
                case 2:
                    key = 20;
                    break;
                case 3:
                    key = 124;
                    break;
                default:
                    key = 85;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    List<CPUUID> mdsIds;    
    List<CPUUID> domainIds;
    private VersionIndependentInterface versionInterface;
    private static final String assertMessage = decodeString(decodeChars(""));
}
