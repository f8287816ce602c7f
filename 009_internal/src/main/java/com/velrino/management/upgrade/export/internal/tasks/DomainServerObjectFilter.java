/*
 * Decides which DomainServer objects go into an export. An object passes only when its domain is
 * in the held list of domain ids and its MDS equals the object id of the current MDS reported by
 * the version interface. Import is always refused through this filter. The domain list can be
 * replaced through its setter after construction, and later checks then use the new list.
 */
package com.velrino.management.upgrade.export.internal.tasks;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.infrastructure.utils.runtime.CpAssert;
import com.velrino.management.mgmt_blade.objects.DomainServer;
import com.velrino.management.upgrade.VersionIndependentInterface;
import com.velrino.management.upgrade.itf.ObjectFilter;

import java.util.List;

public class DomainServerObjectFilter implements ObjectFilter {
    List<CPUUID> domainIds;
    private VersionIndependentInterface versionInterface;
    private static final String assertMessage = xorDecode(toXorChars(""));

    public DomainServerObjectFilter(List<CPUUID> domainIds, VersionIndependentInterface versionIndependentInterface) {
        this.domainIds = domainIds;
        this.versionInterface = versionIndependentInterface;
    }

    @Override
    public boolean shouldBeExported(Object objectToCheck) {
        // objectToCheck must be non-null, because getClass is evaluated while the argument array
        // is built, before the assertion itself runs; a non-DomainServer object fails the
        // assertion with its class as the message parameter.
        CpAssert.cpassert(objectToCheck instanceof DomainServer, assertMessage, new Object[]{objectToCheck.getClass()});

        DomainServer domainServer = ((DomainServer) objectToCheck);
        // Both conditions must hold: a server whose domain is listed but whose MDS differs from
        // the current MDS is not exported, and the domain match uses the list's contains, so it
        // relies on CPUUID equality.
        return domainIds.contains(domainServer.getDomain()) && versionInterface.getCurrentMds().getObjId().equals(domainServer.getMds());
    }

    public boolean shouldBeImported(Object objectToCheck) {
        return false;
    }

    public void setDomainIds(List<CPUUID> domainIds) {
        this.domainIds = domainIds;
    }

    public List<CPUUID> getDomainIds() {
        return domainIds;
    }

    /**
     * A one-character input has its single char flipped with a fixed mask; any other length is
     * returned as a plain char array.
     */
    private static char[] toXorChars(String encoded) {
        char[] chars = encoded.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x49;
        }
        return chars;
    }

    /**
     * Rewrites the array in place, XORing each char with one of five keys chosen by its index
     * modulo 5, then interns the resulting string.
     */
    private static String xorDecode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 119;
                    break;
                case 1:
                    key = 92;
                    break;
                case 2:
                    key = 36;
                    break;
                case 3:
                    key = 99;
                    break;
                default:
                    key = 73;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
