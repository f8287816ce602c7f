/*
 * Selects which folders go into an export. A folder passes only if it is in the system domain,
 * sits under one of two temporary root paths, and the rest of its path names a requested domain.
 * On its first call, shouldBeExported turns the requested domain ids into domain names by scanning
 * every domain from versionInterface, then caches that list. Each folder's trimmed path is checked
 * against the cached names. Imports are always rejected.
 */
package com.velrino.management.upgrade.export.internal.tasks;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.infrastructure.utils.runtime.CpAssert;
import com.velrino.management.mgmt_blade.objects.DomainBase;
import com.velrino.management.objects_constants.ObjectsConstants;
import com.velrino.management.upgrade.VersionIndependentInterface;
import com.velrino.management.upgrade.itf.ObjectFilter;
import com.velrino.objects.Folder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FolderObjectFilter implements ObjectFilter {
    /**
     * Entry 0 is the generated temporary root path, entry 1 the older temporary root path, and
     * entry 2 the assertion text used when the argument is not a Folder.
     */
    private static final String[] messages = {decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars(""))};
    private final List<CPUUID> domainIds;
    private VersionIndependentInterface versionInterface;
    /**
     * Null until the first shouldBeExported call, then built once and reused, so a later change to
     * the domains returned by versionInterface is not picked up.
     */
    private List<String> domainNamesToExport;

    public FolderObjectFilter(List<CPUUID> domainIds, VersionIndependentInterface versionInterface) {
        this.domainIds = domainIds;
        this.versionInterface = versionInterface;
    }

    @Override
    public boolean shouldBeExported(Object object) {
        CpAssert.cpassert(object instanceof Folder, messages[2], new Object[]{object.getClass()});
        Folder folder = (Folder)object;
        // The name list is filled here rather than in the constructor, so versionInterface is
        // first queried only when a folder is actually tested.
        if (this.domainNamesToExport == null) {
            this.initDomainNamesToExport();
        }

        String fullPath = folder.getFullPath();
        String oldObjectsTempDomainRootPtah = messages[1];
        String generatedTempDomainRootPath = messages[0];
        // Both parts must hold: the folder is in the system domain, and its path is strictly
        // longer than one of the two prefixes, so a path equal to a prefix is rejected.
        if (folder.getDomainId().equals(ObjectsConstants.Domains.SYSTEM_DOMAIN) && (fullPath.startsWith(oldObjectsTempDomainRootPtah) && fullPath.length() > oldObjectsTempDomainRootPtah.length() || fullPath.startsWith(generatedTempDomainRootPath) && fullPath.length() > generatedTempDomainRootPath.length())) {
            // Removes the matched prefix and the final character. For example, with a 5-character
            // prefix and a 12-character path, substring(5, 11) keeps 6 characters. If both
            // prefixes match, the older one wins because it is tested first.
            String normalizedFullPath = fullPath.startsWith(oldObjectsTempDomainRootPtah) ? fullPath.substring(oldObjectsTempDomainRootPtah.length(), fullPath.length() - 1) : fullPath.substring(generatedTempDomainRootPath.length(), fullPath.length() - 1);
            if (this.domainNamesToExport.contains(normalizedFullPath)) {
                return true;
            }
        }

        return false;
    }

    public boolean shouldBeImported(Object object) {
        return false;
    }

    private void initDomainNamesToExport() {
        // The capacity matches the number of requested ids, but a name is added only for a domain
        // whose id is in domainIds. A requested id with no matching domain adds nothing.
        this.domainNamesToExport = new ArrayList(this.domainIds.size());
        Iterator iterator = this.versionInterface.getAllDomains().iterator();

        while(true) {
            DomainBase domain;
            // The inner do-while skips domains that were not requested, and the method returns
            // once the iterator is exhausted.
            do {
                if (!iterator.hasNext()) {
                    return;
                }

                domain = (DomainBase)iterator.next();
            } while(!this.domainIds.contains(domain.getObjId()));

            this.domainNamesToExport.add(domain.getName());
        }
    }

    // Decodes an obfuscated string literal
    private static char[] toXorChars(String value) {
        char[] chars = value.toCharArray();
        // A one-character input gets this extra XOR before decodeString also transforms it.
        if (chars.length == 1) {
            chars[0] ^= 0x1e;
        }
        return chars;
    }

    /**
     * XORs each character in place with a key chosen by its index modulo 5, then interns the
     * resulting string.
     */
    private static String decodeString(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 46;
                    break;
                case 1:
                    key = 2;
                    break;
                case 2:
                    key = 108;
                    break;
                case 3:
                    key = 68;
                    break;
                default:
                    key = 30;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
