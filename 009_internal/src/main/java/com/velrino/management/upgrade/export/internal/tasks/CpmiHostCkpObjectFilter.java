package com.velrino.management.upgrade.export.internal.tasks;

import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.infrastructure.utils.runtime.CpAssert;
import com.velrino.management.coresvc.ObjectNotFoundException;
import com.velrino.management.coresvc.ngm_api.SerializationContext;
import com.velrino.management.dlecommon.ngm_api.DleObject;
import com.velrino.management.mgmt_blade.objects.CpNetworkObject;
import com.velrino.management.mgmt_blade.objects.DomainBase;
import com.velrino.management.upgrade.VersionIndependentInterface;
import com.velrino.management.upgrade.itf.ObjectFilter;
import com.velrino.objects.classes.CpmiObjectCkpInt;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

// Filters CpmiHostCkp objects. An object is exported when it is placed in the system folder
// of one of the exported domains, or is named after the domain server and the domain, and
// in both cases belongs to the current MDS.
public class CpmiHostCkpObjectFilter implements ObjectFilter {
    private static final String[] messages = new String[] {
            decodeString(decodeChars("")), //$NON-NLS-1$
            decodeString(decodeChars("")), //$NON-NLS-1$
            decodeString(decodeChars("")), //$NON-NLS-1$
            decodeString(decodeChars("")), //$NON-NLS-1$
            decodeString(decodeChars("")), //$NON-NLS-1$
            decodeString(decodeChars("")), //$NON-NLS-1$
    };

    private static final String label = decodeString(decodeChars(""));    
    
    private static final CPLogger logger = new CPLogger(CpmiHostCkpObjectFilter.class);
    
    /**
     * Constructor. Populates the class with references to the list of domains to be exported
     * and a version interface used to look up the current MDS, domain folders and domain servers.
     * 
     * @param domainIds
     * @param pVersionInterface
     * @param includeAllDomains
     */
    public CpmiHostCkpObjectFilter(List<CPUUID> domainIds, VersionIndependentInterface pVersionInterface, boolean includeAllDomains) {
        this.domainIds = domainIds;
        this.includeAllDomains = includeAllDomains;
        this.versionInterface = pVersionInterface;
    }

    /*
     * (non-Javadoc)
     * @see com.velrino.management.upgrade.itf.ObjectFilter#shouldBeExported(java.lang.Object)
     *    Exports a CpmiHostCkp object if it is in a domain system folder or carries a domain host name,
     *    and belongs to the current MDS.
     */
    @Override
    public boolean shouldBeExported(Object serializedDleObj) 
    {
        CpAssert.cpassert(serializedDleObj instanceof Object[], messages[5], new Object[] { serializedDleObj.getClass() });
        Object[] packedDleObjAndType = (Object[]) serializedDleObj;
        
        CpAssert.cpassert(packedDleObjAndType[0] instanceof String, messages[3], new Object[0]);
        DleObject dleObj = SerializationContext.fromSetString((String) packedDleObjAndType[0]);
        
        // if all domains are being included, objects of the listed domains are exported without further checks
        if (includeAllDomains && domainIds.contains(dleObj.getDomainId())) {
            TdLog.info(messages[4]);
            return true;
        }
        
        // confirm it's a CpmiObjectCkpInt
        CpAssert.cpassert(CpmiObjectCkpInt.class.isAssignableFrom(dleObj.getClass()), messages[2], new Object[] { dleObj.getClass(), dleObj.getObjId() });
        CpmiObjectCkpInt cpmiObj = (CpmiObjectCkpInt) dleObj;
        
        currentMds = versionInterface.getCurrentMds();
        if (folderIds == null) {
            initFoldersAndCpmiHostCkpNames();
        }
        // it must be in a domain folder or carry a domain host name, and belong to the current MDS
        if ((folderIds.contains(dleObj.getFolder()) || hostNames.contains(((CpmiObjectCkpInt) dleObj).getName())) 
                && (currentMds.getLegacyObject().equals(cpmiObj.getMds()))) {
            return true;
        }
        return false;
    }
    
    public boolean shouldBeImported(Object obj) 
    {
        return false;
    }
    
    private void initFoldersAndCpmiHostCkpNames() {
        folderIds = new HashSet<CPUUID>(domainIds.size());
        hostNames = new HashSet<String>(domainIds.size());
        for (CPUUID domainId : domainIds) {

            // collect the system folder of each domain
            folderIds.add(versionInterface.getDomainSystemFolder(domainId).getObjId());
            try {
                DomainBase ldapDb = (DomainBase) versionInterface.getObject(domainId);
                
                // use the domain server name and domain name to build the host name
                String serverName = versionInterface.getDomainServerByMdsAndDomain(domainId, currentMds.getObjId()).getLegacyServerName();
                String hostName = serverName+messages[0]+ldapDb.getName();
                hostNames.add(hostName);
            } catch (ObjectNotFoundException e) {
                // log the error and continue to try to get any other object
                TdLog.error(logger, e, messages[1], new Object[] { domainId });
            }
        }        
    }

    // decodes the obfuscated string constants
    private static char[] decodeChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x50;
        }
        return chars;
    }

    private static String decodeString(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 2;
                    break;
                case 1:
                    key = 103;
                    break;
                case 2:
                    key = 3;
                    break;
                case 3:
                    key = 98;
                    break;
                default:
                    key = 80;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    // folderIds are used to select the CpmiHosts that are placed in the system folder of a domain
    private Set<CPUUID> folderIds;
    private List<CPUUID> domainIds;
    boolean includeAllDomains; /* exports objects of the listed domains without further checks */
    private VersionIndependentInterface versionInterface;
    
    // hostNames are used to select the CpmiHosts that are named after a domain server and its domain
    private Set<String> hostNames; 
    
    CpNetworkObject currentMds;
}
