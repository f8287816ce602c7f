/*
 * Exports a global domain assignment template only when the assignment it points to is assigned to
 * one of the requested domains. For each template, shouldBeExported loads that assignment through
 * versionInterface and tests its assigned domain against domainIds. If the lookup throws
 * ObjectNotFoundException, it logs the assignment and template ids and rejects the template.
 * Imports are always rejected.
 */
package com.velrino.management.upgrade.export.internal.tasks;

import com.velrino.blades_common.objects.GlobalDomainAssignmentTemplate;
import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.infrastructure.utils.runtime.CpAssert;
import com.velrino.management.coresvc.ObjectNotFoundException;
import com.velrino.management.mgmt_blade.objects.GlobalDomainAssignment;
import com.velrino.management.upgrade.VersionIndependentInterface;
import com.velrino.management.upgrade.itf.ObjectFilter;

import java.util.List;

public class GlobalDomainAssignmentTemplateObjectFilter implements ObjectFilter {
    /**
     * Entry 0 is the assertion text for a wrong argument type, and entry 1 the error text logged
     * when the referenced assignment cannot be found.
     */
    private static final String[] messages = {decodeString(toXorChars("")), decodeString(toXorChars(""))};
	private CPLogger logger = new CPLogger(GlobalDomainAssignmentTemplateObjectFilter.class);

	private final List<CPUUID> domainIds;
    private final VersionIndependentInterface versionInterface;

    public GlobalDomainAssignmentTemplateObjectFilter(List<CPUUID> domainIds,VersionIndependentInterface versionInterface) {
        this.domainIds = domainIds;
        this.versionInterface = versionInterface;
    }

    @Override
    public boolean shouldBeExported(Object object) {
        CpAssert.cpassert(object instanceof GlobalDomainAssignmentTemplate, messages[0], new Object[]{object.getClass()});
        GlobalDomainAssignmentTemplate globalDomainAssignmentTemplate = (GlobalDomainAssignmentTemplate)object;
        GlobalDomainAssignment globalDomainAssignment = null;
        try {
            // The assignment is looked up again for every template, with no caching, so repeated
            // assignment ids cost repeated lookups.
            globalDomainAssignment = (GlobalDomainAssignment) versionInterface.getObject(globalDomainAssignmentTemplate.getAssignmentId());
            return domainIds.contains(globalDomainAssignment.getAssignedDomain());
        } catch (ObjectNotFoundException e) {
            // The log carries both the missing assignment id and the template's own id, so the
            // orphaned template can be traced.
            TdLog.error(logger, e, messages[1], globalDomainAssignmentTemplate.getAssignmentId(), globalDomainAssignmentTemplate.getObjId());
            return false;
        }
    }

    public boolean shouldBeImported(Object object) {
        return false;
    }

    // Decodes an obfuscated string literal
    private static char[] toXorChars(String value) {
        // A one-character input gets this extra XOR before decodeString also transforms it.
        char[] chars = value.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x50;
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
                    key = 118;
                    break;
                case 1:
                    key = 13;
                    break;
                case 2:
                    key = 100;
                    break;
                case 3:
                    key = 63;
                    break;
                default:
                    key = 80;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
