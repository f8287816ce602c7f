/*
 * Exports a global domain assignment only when the domain it is assigned to appears in the
 * requested domain id list. The check is a single list membership test, so it costs time linear in
 * the list size for each object. Imports are always rejected.
 */
package com.velrino.management.upgrade.export.internal.tasks;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.infrastructure.utils.runtime.CpAssert;
import com.velrino.management.mgmt_blade.objects.GlobalDomainAssignment;
import com.velrino.management.upgrade.itf.ObjectFilter;

import java.util.List;

public class GlobalDomainAssignmentObjectFilter implements ObjectFilter {
    private static final String assertMessage = decodeString(toXorChars(""));
    private final List<CPUUID> domainIds;

    public GlobalDomainAssignmentObjectFilter(List<CPUUID> domainIds) {
        this.domainIds = domainIds;
    }

    @Override
    public boolean shouldBeExported(Object object) {
        // Asserts that the argument is a GlobalDomainAssignment and passes the actual class for
        // the message; the cast on the next line depends on this.
        CpAssert.cpassert(object instanceof GlobalDomainAssignment, assertMessage, new Object[]{object.getClass()});
        GlobalDomainAssignment globalDomainAssignment = (GlobalDomainAssignment)object;
        // Uses List.contains, so the match relies on CPUUID equality. An empty id list rejects
        // every assignment.
        return this.domainIds.contains(globalDomainAssignment.getAssignedDomain());
    }

    public boolean shouldBeImported(Object object) {
        return false;
    }

    // Decodes an obfuscated string literal
    private static char[] toXorChars(String value) {
        char[] chars = value.toCharArray();
        // A one-character input gets this extra XOR before decodeString also transforms it.
        if (chars.length == 1) {
            chars[0] ^= 5;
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
                    key = 38;
                    break;
                case 1:
                    key = 27;
                    break;
                case 2:
                    key = 101;
                    break;
                case 3:
                    key = 52;
                    break;
                default:
                    key = 5;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
