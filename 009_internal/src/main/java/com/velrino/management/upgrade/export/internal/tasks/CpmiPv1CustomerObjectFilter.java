package com.velrino.management.upgrade.export.internal.tasks;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.infrastructure.utils.runtime.CpAssert;
import com.velrino.management.coresvc.ngm_api.SerializationContext;
import com.velrino.management.dlecommon.ngm_api.DleObject;
import com.velrino.management.upgrade.itf.ObjectFilter;
import com.velrino.objects.mdsclasses.dummy.CpmiPv1Customer;

import java.util.List;

/**
 * Filters objects of type CpmiPv1Customer to allow for internal or domain specific backups.
 *
 */
public class CpmiPv1CustomerObjectFilter implements ObjectFilter 
{
    /*
     * (non-Javadoc)
     * @see com.velrino.management.upgrade.itf.ObjectFilter#shouldBeExported(java.lang.Object)
     * Run a check on whether object should be exported based on being a cpmiPv1Customer and in the list of domains to export
     */
    @Override
    public boolean shouldBeExported(Object serializedDleObj) 
    {
        CpAssert.cpassert(serializedDleObj instanceof Object[], messages[1], new Object[] { serializedDleObj.getClass() });
        Object[] packedDleObjAndType = (Object[]) serializedDleObj;
        
        CpAssert.cpassert(packedDleObjAndType[0] instanceof String, messages[0], new Object[0]);
        DleObject dleObj = SerializationContext.fromSetString((String) packedDleObjAndType[0]);
        
        CpmiPv1Customer pv1Obj = (CpmiPv1Customer) dleObj;
        if (domainIds.contains(CPUUID.fromString(pv1Obj.getNgmDomainId())) ) {
            return true;
        }
        return false;
    }
    
    /**
     * Constructor. Populates the class with references to the list of domains to be exported.
     * 
     * @param domainIds
     */
    public CpmiPv1CustomerObjectFilter(List<CPUUID> domainIds) {
        this.domainIds = domainIds;
    }

    /*
     * (non-Javadoc)
     * @see com.velrino.management.upgrade.itf.ObjectFilter#shouldBeImported(java.lang.Object)
     * Always returns false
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
            chars[0] ^= 0x76;
        }
        return chars;
    }

    private static String decodeString(char[] chars)
    {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 53;
                    break;
                case 1:
                    key = 119;
                    break;
                case 2:
                    key = 43;
                    break;
                case 3:
                    key = 15;
                    break;
                default:
                    key = 118;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
    
    private List<CPUUID> domainIds;
    
    private static final String[] messages = new String[] {
            decodeString(decodeChars("")), //$NON-NLS-1$
            decodeString(decodeChars("")), //$NON-NLS-1$
    };
}
