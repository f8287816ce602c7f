/*
 * Exports any DleObject whose own domain id appears in the requested domain id list. The list can
 * be replaced through setDomainIds between calls, and the next shouldBeExported call uses the new
 * list. Imports are always rejected.
 */
package com.velrino.management.upgrade.export.internal.tasks;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.infrastructure.utils.runtime.CpAssert;
import com.velrino.management.dlecommon.ngm_api.DleObject;
import com.velrino.management.upgrade.VersionIndependentInterface;
import com.velrino.management.upgrade.itf.ObjectFilter;

import java.util.List;

public class ObjectRelevantDomainIdFilter implements ObjectFilter {
    /**
     * Package-private and mutable. The getter returns this same reference, and the setter replaces
     * it without copying.
     */
    List<CPUUID> domainIds;
    private VersionIndependentInterface versionInterface;
    private static final String assertMessage = decodeString(toXorChars(""));

    public ObjectRelevantDomainIdFilter(List<CPUUID> domainIds,VersionIndependentInterface versionInterface){
        this.domainIds = domainIds;
        this.versionInterface = versionInterface;
    }

    @Override
    public boolean shouldBeExported(Object object) {
        // Asserts that the argument is a DleObject and passes its actual class into the message
        // before the cast.
        CpAssert.cpassert(object instanceof DleObject, assertMessage, new Object[]{object.getClass()});
        DleObject dleObject = (DleObject)object;
        // Membership relies on CPUUID equality. An empty list rejects every object.
        if(domainIds.contains(dleObject.getDomainId())){
            return true;
        }
        return false;
    }

    public boolean shouldBeImported(Object object) {
        return false;
    }

    /**
     * Replacing the list affects only later calls. A call already in progress keeps the list it
     * read.
     */
    public void setDomainIds(List<CPUUID> domainIds) {
        this.domainIds = domainIds;
    }

    public List<CPUUID> getDomainIds() {
        return domainIds;
    }

    // Decodes an obfuscated string literal
    private static char[] toXorChars(String value) {
        // A one-character input gets this extra XOR before decodeString also transforms it.
        char[] chars = value.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0xf;
        }
        return chars;
    }

    /**
     * XORs each character in place with a key chosen by its index modulo 5, then interns the
     * result.
     */
    private static String decodeString(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 3;
                    break;
                case 1:
                    key = 100;
                    break;
                case 2:
                    key = 99;
                    break;
                case 3:
                    key = 5;
                    break;
                default:
                    key = 15;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
