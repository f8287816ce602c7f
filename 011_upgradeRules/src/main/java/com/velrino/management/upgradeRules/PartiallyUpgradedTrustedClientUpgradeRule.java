/*
 * Records a TrustedClient as partially upgraded, with the folder ids from its customerClients list
 * and the domain each one belongs to. The all-locals folder id is passed over. Every other id is
 * removed from the list returned by getCustomerClients, copied to a new list and resolved to a
 * domain. The rule is declared with @RunAfter on PartiallyUpgradedMirrorUpgradeRule, whose
 * folder-mirror records it reads through partiallyUpgradedUtils. apply always returns UPGRADE.
 */
package com.velrino.management.upgradeRules;

import com.velrino.infrastructure.jackson_context.JacksonContext;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.api.objects.profile_settings.BaseMgmtApiProfileSettings;
import com.velrino.management.is.exceptions.CpmGeneralException;
import com.velrino.management.object_store.itf.ObjectStoreSession;
import com.velrino.management.objects_constants.ObjectsConstants;
import com.velrino.management.upgrade.anno.Infrastructure;
import com.velrino.management.upgrade.anno.RunAfter;
import com.velrino.management.upgrade.itf.UpgradeRule;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.objects.Folder;
import com.velrino.objects.FolderMirror;
import com.velrino.objects.mdsclasses.dummy.TrustedClient;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

@Infrastructure
@RunAfter(types = {PartiallyUpgradedMirrorUpgradeRule.class, BaseMgmtApiProfileSettings.class})
public class PartiallyUpgradedTrustedClientUpgradeRule implements UpgradeRule {

    private ObjectStoreSession objectStoreSession;

    private PartiallyUpgradedUtils partiallyUpgradedUtils;

    // Example: customerClients [ALL_LOCALS, F1, F2], where F1 has a FolderMirror record with
    // domain D1 and F2 is itself a domain id. The list is left as [ALL_LOCALS], and the record
    // stores [F1, F2] with domains {D1, F2}.
    public UpgradeRuleAction apply(Object o, UpgradeEnvironment upgradeEnvironment) {
        TrustedClient trustedClient = (TrustedClient)o;
        List<CPUUID> customerClients = trustedClient.getCustomerClients();
        // A null or empty list means there is nothing to record, so the client is upgraded
        // unchanged.
        if (customerClients == null || customerClients.isEmpty()) {
            return UpgradeRuleAction.UPGRADE;
        }
        Set<CPUUID> relevantDomains = new HashSet<>();
        List<CPUUID> customerClientsWithoutAdmin = new ArrayList<>();
        Iterator<CPUUID> iterator = customerClients.iterator();
        while (iterator.hasNext()) {
            CPUUID folderId = iterator.next();
            // The all-locals id stays in the list, because continue skips the iterator.remove at
            // the end of the loop.
            if (folderId.equals(ObjectsConstants.Folders.ALL_LOCALS_IN_SYSTEM_OBJID)) {
                continue;
            }
            try {
                // The JSON string is not kept; the call matters only when serialization fails,
                // which is logged and aborts the rule with CpmGeneralException.
                JacksonContext.getObjectMapper().writeValueAsString(folderId);
            } catch (JsonProcessingException ex) {
                TdLog.error(encodedStrings[2], folderId, ex);
                throw new CpmGeneralException(encodedStrings[1], null, encodedStrings[0]);
            }

            // The domain is taken in this order: first the relevant domains of the folder's
            // FolderMirror record, then the id itself if it is a domain id in the environment's
            // map, and last the folder read from the store.
            Set<CPUUID> relevantDomainTmp = partiallyUpgradedUtils.findPartiallyUpgradedMirrorObjectRelevantDomains(folderId,
                    FolderMirror.class);
            CPUUID relevantDomain;
            if (relevantDomainTmp == null || relevantDomainTmp.isEmpty()) {
                if (upgradeEnvironment.getDomainNameToIdMap().containsValue(folderId)) {
                    relevantDomain = folderId;
                    TdLog.info(encodedStrings[3], folderId);
                } else {
                    Folder folder = objectStoreSession.readFolderById(folderId);
                    if (folder instanceof FolderMirror) {
                        // A folder mirror belongs to the domain of its original, not to the domain
                        // the mirror is stored in.
                        relevantDomain  = ((FolderMirror)folder).getOriginalDomainId();
                    } else {
                        relevantDomain = folder.getDomainId();
                    }
                }
            } else {
                // Only the first domain returned by the record's set is used, even when the set
                // holds more than one.
                relevantDomain = relevantDomainTmp.iterator().next();
            }

            if (!relevantDomains.contains(relevantDomain)) {
                relevantDomains.add(relevantDomain);
            }
            // Collects every handled folder id in list order, duplicates included; this list
            // becomes the stored object.
            customerClientsWithoutAdmin.add(folderId);
            iterator.remove();
        }
        // This set is empty only when every entry was the all-locals id, and in that case no
        // record is written.
        if (relevantDomains.isEmpty()) {
            return UpgradeRuleAction.UPGRADE;
        }
        // The record is keyed by the trusted client's objId and runtime class name.
        partiallyUpgradedUtils.updatePartiallyUpgradedObject(
                trustedClient.getObjId(), trustedClient.getClass().getCanonicalName(),
                customerClientsWithoutAdmin, relevantDomains);

        return UpgradeRuleAction.UPGRADE;
    }

    public Class target() {
        return appliesTo();
    }

    @Override
    public Class<?> appliesTo() {
        return TrustedClient.class;
    }

    public void setObjectStoreSession(ObjectStoreSession objectStoreSession) {
        this.objectStoreSession = objectStoreSession;
    }

    public void setPartiallyUpgradedUtils(PartiallyUpgradedUtils partiallyUpgradedUtils) {
        this.partiallyUpgradedUtils = partiallyUpgradedUtils;
    }

    // Text arguments for the log calls and the exception in apply; each entry is computed once
    // when the class loads.
    private static final String[] encodedStrings = {
            decodeString(toXoredChars("")),
            decodeString(toXoredChars("")),
            decodeString(toXoredChars("")),
            decodeString(toXoredChars(""))
};
    static private char[] toXoredChars(String enc) {
        char[] xoredStringChars = enc.toCharArray();
        if (xoredStringChars.length == 1) {
            xoredStringChars[0] ^=  'n';
        }
        return xoredStringChars;
    }
    static private String decodeString(char[] xoredStringChars) {
        char[] decodedStringChars = xoredStringChars;
        for (int i = 0, n = decodedStringChars.length; i < n; i++) {
            // XORs each char in place with a value chosen by its index modulo 5, then interns the
            // resulting string.
            decodedStringChars[i] ^= ((i % 5) == 0 ? 101 : ((i % 5) == 1 ? 44 : ((i % 5) == 2 ? 82 : ((i % 5) == 3 ? 103 : 110))));
        }
        return new String(decodedStringChars).intern();
    }
}
