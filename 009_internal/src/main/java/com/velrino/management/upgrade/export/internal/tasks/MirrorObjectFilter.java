/*
 * Exports a mirror object only when its original domain id is in the requested domain id list. The
 * list is the only state and is not copied, so the caller's later changes to it affect filtering.
 * Imports are always rejected.
 */
package com.velrino.management.upgrade.export.internal.tasks;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.infrastructure.utils.runtime.CpAssert;
import com.velrino.management.dlecommon.ngm_api.MirrorObject;
import com.velrino.management.upgrade.itf.ObjectFilter;

import java.util.List;

public class MirrorObjectFilter implements ObjectFilter {
    /**
     * Package-private and not final, so code in the same package can reach it directly.
     */
    List<CPUUID> domainIds;
    private static final String assertMessage = decodeString(toXorChars(""));

    public MirrorObjectFilter(List<CPUUID> domainIds) {
        this.domainIds = domainIds;
    }

    @Override
    public boolean shouldBeExported(Object object) {
        // Unlike the other filters, no argument class is passed for the assertion message.
        CpAssert.cpassert(object instanceof MirrorObject, assertMessage);
        MirrorObject mirrorObject = (MirrorObject)object;
        // The test uses the original domain id, not any current domain of the mirror.
        if(domainIds.contains(mirrorObject.getOriginalDomainId())){
            return true;
        }
        return false;
    }

    public boolean shouldBeImported(Object object) {
        return false;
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
                    key = 106;
                    break;
                case 1:
                    key = 59;
                    break;
                case 2:
                    key = 114;
                    break;
                case 3:
                    key = 63;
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
