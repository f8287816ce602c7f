package com.velrino.management.upgrade.export.internal.tasks;

import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.infrastructure.utils.runtime.CpAssert;
import com.velrino.management.coresvc.ObjectNotFoundException;
import com.velrino.management.coresvc.ngm_api.SerializationContext;
import com.velrino.management.dlecommon.ngm_api.DleObject;
import com.velrino.management.upgrade.VersionIndependentInterface;
import com.velrino.management.upgrade.itf.ObjectFilter;
import com.velrino.objects.mdsclasses.dummy.CpmiPv1Customer;
import com.velrino.objects.mdsclasses.dummy.CpmiPv1ExternalCaWithCert;

import java.util.List;

/**
 * Filters objects of type CpmiPv1ExternalCaWithCert. An object is exported when its owning
 * customer belongs to one of the domains being exported.
 *
 */
public class CpmiPv1ExternalCaWithCertObjectFilter implements ObjectFilter 
{
    /* (non-Javadoc)
     * @see com.velrino.management.upgrade.itf.ObjectFilter#shouldBeExported(java.lang.Object)
     */
    @Override
    public boolean shouldBeExported(Object serializedDleObj) 
    {
        CpAssert.cpassert(serializedDleObj instanceof Object[], messages[1], new Object[] { serializedDleObj.getClass() });
        Object[] packedDleObjAndType = (Object[]) serializedDleObj;
        
        CpAssert.cpassert(packedDleObjAndType[0] instanceof String, messages[0], new Object[0]);
        DleObject dleObj = SerializationContext.fromSetString((String) packedDleObjAndType[0]);
        
        CpmiPv1ExternalCaWithCert pv1Obj = (CpmiPv1ExternalCaWithCert) dleObj;
        try {
            // get object owner
            CpmiPv1Customer customer = (CpmiPv1Customer) versionInterface.getObject(pv1Obj.getOwner());
            if (!domainIds.contains(CPUUID.fromString(customer.getNgmDomainId())) ) {
                return false;
            }
            return true;
        } catch (ObjectNotFoundException objNotFound) {
            // the owner was not found: log it and do not export the object
            TdLog.info(messages[2], new Object[] { pv1Obj.getOwner() });
            return false;
        }
    }
    
    /**
     * Constructor. Populates the class with references to the list of domains to be exported
     * and a version interface used to look up the owner of each object.
     * 
     * @param domainIds
     * @param pVersionInterface
     */
    public CpmiPv1ExternalCaWithCertObjectFilter(List<CPUUID> domainIds, VersionIndependentInterface pVersionInterface) {
        this.domainIds = domainIds;
        this.versionInterface = pVersionInterface;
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
            chars[0] ^= 0x20;
        }
        return chars;
    }

    private static String decodeString(char[] chars)
    {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 82;
                    break;
                case 1:
                    key = 28;
                    break;
                case 2:
                    key = 96;
                    break;
                case 3:
                    key = 114;
                    break;
                default:
                    key = 32;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
    
    private List<CPUUID> domainIds;
    private VersionIndependentInterface versionInterface;
    
    private static final String[] messages = new String[] {
            decodeString(decodeChars("")), //$NON-NLS-1$
            decodeString(decodeChars("")), //$NON-NLS-1$
            decodeString(decodeChars("")), //$NON-NLS-1$
    };
}
