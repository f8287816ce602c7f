package com.velrino.management.upgrade.export.internal.tasks;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.infrastructure.utils.runtime.CpAssert;
import com.velrino.management.coresvc.ngm_api.SerializationContext;
import com.velrino.management.dlecommon.ngm_api.DleObject;
import com.velrino.management.mgmt_blade.objects.CpNetworkObject;
import com.velrino.management.upgrade.VersionIndependentInterface;
import com.velrino.management.upgrade.itf.ObjectFilter;
import com.velrino.objects.classes.CpmiObjectCkpInt;
import com.velrino.objects.mdsclasses.dummy.CpmiMds;

import java.util.List;
import java.util.Map;

/**
 * Filters objects of type CpmiMds to allow for internal or domain specific backups.
 *
 */
public class CpmiMdsObjectFilter implements ObjectFilter 
{
    /**
     * Run a check on whether object should be exported based on being a cpmiMds and in the list of domains to export
     */
    @Override
    public boolean shouldBeExported(Object serializedDleObj) 
    {
        CpAssert.cpassert(serializedDleObj instanceof Object[], messages[2], new Object[] { serializedDleObj.getClass() });
        Object[] packedDleObjAndType = (Object[]) serializedDleObj;
        
        CpAssert.cpassert(packedDleObjAndType[0] instanceof String, messages[1], new Object[0]);
        DleObject dleObj = SerializationContext.fromSetString((String) packedDleObjAndType[0]);
        
        // check if object is specific type CpmiMds
        CpAssert.cpassert(CpmiMds.class.isAssignableFrom(dleObj.getClass()), messages[0], new Object[] { dleObj.getClass(), dleObj.getObjId() });
        CpmiMds mdsObj = (CpmiMds) dleObj;
             
        CpNetworkObject nwObj = networkObjects.get(dleObj.getObjId());
        if (nwObj != null) {
            // export all if MDS
            if (nwObj.isMds()) {
                return true;
            }
            CpmiObjectCkpInt cpmiObj = (CpmiObjectCkpInt) dleObjects.get(nwObj.getObjId());
            if (cpmiObj == null) {
                return false;
            } else if (domainIds.contains(cpmiObj.getDomainId())) {
                return true;
            }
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
    public CpmiMdsObjectFilter(List<CPUUID> domainIds, Map<CPUUID, CpNetworkObject> networkObjects, Map<CPUUID, DleObject> dleObjects, VersionIndependentInterface pVersionInterface) {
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
            chars[0] ^= 0x3b;
        }
        return chars;
    }

    private static String decodeString(char[] chars)
    {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 80;
                    break;
                case 1:
                    key = 26;
                    break;
                case 2:
                    key = 90;
                    break;
                case 3:
                    key = 71;
                    break;
                default:
                    key = 59;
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
    
    private static final String[] messages = new String[] {
            decodeString(decodeChars("")), //$NON-NLS-1$
            decodeString(decodeChars("")), //$NON-NLS-1$
            decodeString(decodeChars("")), //$NON-NLS-1$
    };
}
