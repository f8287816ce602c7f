package com.velrino.management.upgrade.export.internal.tasks;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.infrastructure.utils.runtime.CpAssert;
import com.velrino.management.upgrade.itf.ObjectFilter;
import com.velrino.objects.DomainFolder;

import java.util.List;

/**
 * DomainFolderObjectFilter exports the domain folders that are part of the domains being exported.
 *
 */
public class DomainFolderObjectFilter implements ObjectFilter 
{
    /*
     * (non-Javadoc)
     * @see com.velrino.management.upgrade.itf.ObjectFilter#shouldBeExported(java.lang.Object)
     * Exports the folders that belong to one of the domains being exported
     */
    @Override
    public boolean shouldBeExported(Object dleObj) 
    {
        CpAssert.cpassert(dleObj instanceof DomainFolder, assertMessage, new Object[0]);
        DomainFolder df = (DomainFolder) dleObj;
        if (domainIds.contains(df.getDomainOfFolder())) {
            return true;
        }
        return false;
    }

    /**
     * Constructor. Uses the domains being exported as part of the filter.
     * @param domainIds
     */
    public DomainFolderObjectFilter(List<CPUUID> domainIds) {
        this.domainIds = domainIds;
    }

    /*
     * (non-Javadoc)
     * @see com.velrino.management.upgrade.itf.ObjectFilter#shouldBeImported(java.lang.Object)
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
            chars[0] ^= 0x58;
        }
        return chars;
    }

    private static String decodeString(char[] chars)
    {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 30;
                    break;
                case 1:
                    key = 94;
                    break;
                case 2:
                    key = 79;
                    break;
                case 3:
                    key = 8;
                    break;
                default:
                    key = 88;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
    
    private List<CPUUID> domainIds;
    
    private static final String assertMessage = decodeString(decodeChars(""));
}
