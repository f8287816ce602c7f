package com.velrino.management.upgrade.export.internal.tasks;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.infrastructure.utils.runtime.CpAssert;
import com.velrino.management.dlecommon.ngm_api.DleObject;
import com.velrino.management.mgmt_blade.objects.CpNetworkObject;
import com.velrino.management.upgrade.VersionIndependentInterface;
import com.velrino.management.upgrade.itf.ObjectFilter;
import com.velrino.objects.classes.CpmiObjectCkpInt;

import java.util.List;
import java.util.Map;

/** 
 * Filters CpNetworkObjects when calling an export to an SMC export for an internal backup.
 *
 */
public class CpNetworkObjForSMCBackupFilter implements ObjectFilter 
{
    /*
     * (non-Javadoc)
     * @see com.velrino.management.upgrade.itf.ObjectFilter#shouldBeExported(java.lang.Object)
     *    Exports all MDS objects, and any other network object whose domain is in the list of
     *    domains to be included in the export.
     */
    @Override
    public boolean shouldBeExported(Object dleObj) 
    {
        // dleObj is a CpNetworkObject
        CpAssert.cpassert(dleObj instanceof CpNetworkObject, assertMessage, new Object[0]);
        CpNetworkObject nwObj = (CpNetworkObject) dleObj;
        // export all MDS objects
        if (nwObj.isMds()) {
            return true;
        }
        CpmiObjectCkpInt cpmiObj = (CpmiObjectCkpInt) dleObjects.get(nwObj.getObjId());
        if (cpmiObj == null) {
            return false;
        } else if (domainIds.contains(cpmiObj.getDomainId())) {
            return true;
        }
        return false;
    }
    
    /**
     * Constructor. Populates the class with references to the list of domains to be exported,
     * the list of network objects and objects of type DleObject. Also takes a version interface.
     * 
     * @param domainIds
     * @param networkObjects
     * @param dleObjects
     * @param pVersionInterface
     */
    public CpNetworkObjForSMCBackupFilter(List<CPUUID> domainIds, Map<CPUUID, CpNetworkObject> networkObjects, Map<CPUUID, DleObject> dleObjects, VersionIndependentInterface pVersionInterface) {
        this.domainIds = domainIds;
        this.networkObjects = networkObjects;
        this.dleObjects = dleObjects;   
        this.versionInterface = pVersionInterface;
    }

    /**
     * Always returns false.
     */
    public boolean shouldBeImported(Object obj) 
    {
        return false;
    }

    // decodes the obfuscated string constants
    private static char[] decodeChars(String s)
    {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x1b;
        }
        return chars;
    }

    private static String decodeString(char[] chars)
    {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 14;
                    break;
                case 1:
                    key = 10;
                    break;
                case 2:
                    key = 16;
                    break;
                case 3:
                    key = 73;
                    break;
                default:
                    key = 27;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
    
    private List<CPUUID> domainIds;
    private Map<CPUUID, CpNetworkObject> networkObjects;
    private Map<CPUUID, DleObject> dleObjects;
    private VersionIndependentInterface versionInterface;
    
    private static final String assertMessage = decodeString(decodeChars(""));
}
