/*
 * When a domain outside a fixed set is being imported to SMC Backup, the rule goes through each
 * domain in that set and looks up the partially upgraded records for DomainServer objects tied to
 * it. Each record's JSON payload becomes a DomainServer, which is given the folder mapped to its
 * own domain, updated, and then has its record deleted. apply wraps each domain's work between
 * startDomainUpgradeProcess and finishDomainUpgradeProcess, followed by the batch and rulebase
 * validations. fixDomainServerForDomain switches the object store session to the system domain and
 * opens an admin session, and its finally block undoes both. All services come in through setters
 * and must be set before apply runs.
 */
package com.velrino.management.upgradeRules.PrePostRules;

import com.velrino.infrastructure.jackson_context.JacksonContext;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.coresvc.ObjectCrudSvc;
import com.velrino.management.coresvc.ObjectDeletionException;
import com.velrino.management.coresvc.ObjectNotFoundException;
import com.velrino.management.coresvc.SystemSessionManager;
import com.velrino.management.coresvc.ValidationException;
import com.velrino.management.coresvc.ngm_api.ActionCannotBeExecutedException;
import com.velrino.management.coresvc.ngm_api.EntityLockException;
import com.velrino.management.coresvc.ngm_api.ValidationsSvc;
import com.velrino.management.dle.queries.CpuuidQueryParam;
import com.velrino.management.dle.queries.DleQueryParamBase;
import com.velrino.management.dle.queries.StringQueryParam;
import com.velrino.management.mgmt_blade.objects.DomainServer;
import com.velrino.management.object_store.itf.ObjectStoreSession;
import com.velrino.management.objects_constants.ObjectsConstants;
import com.velrino.management.upgrade.anno.RunPost;
import com.velrino.management.upgrade.itf.DomainMigrateSvc;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.itf.UpgradeRulePrePost;
import com.velrino.management.upgrade.objects.PartiallyUpgradedObject;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * On the post domain phase of an import to SMC Backup, places the partially upgraded domain servers
 * of the special domains into the folder mapped to their domain and deletes the partially upgraded objects.
 */

@RunPost(phase = RunPost.RunPostPhase.POST_DOMAIN)
public class SMCBackupDomainServerUpgradeRule implements UpgradeRulePrePost {

    /**
     * Set by the setters below and null until then; apply calls domainMigrateSvc first, so an
     * unset service fails there.
     */
    private ValidationsSvc validationsSvc;
    private ObjectStoreSession objectStoreSession;
    private ObjectCrudSvc objectCrudSvc;
    private SystemSessionManager systemSessionManager;
    private DomainMigrateSvc domainMigrateSvc;

    /**
     * Domains whose domain servers are fixed; the rule runs only while upgrading a domain outside this set
     */
    private Set<CPUUID> relevantDomains = new HashSet<CPUUID>() {{
        // These four domains are the ones apply walks, one fix pass per domain, in HashSet
        // iteration order.
        add(ObjectsConstants.Domains.IPS_DOMAIN);
        add(ObjectsConstants.Domains.SYSTEM_DOMAIN);
        add(ObjectsConstants.Domains.APPI_DOMAIN);
        add(ObjectsConstants.Domains.LOG_DOMAIN);
    }};


    /**
     * Maps each domain to the path of the folder its domain servers are placed in
     */
    private Map<CPUUID, String> folderNamesByDomain = new HashMap<CPUUID, String>() {{
        // Keyed by the domain read from the deserialized server rather than by the domain being
        // fixed, so GLOBAL_DOMAIN gets an entry even though it is not in relevantDomains; a domain
        // missing from this map gives a null path.
        put(ObjectsConstants.Domains.IPS_DOMAIN, "");
        put(ObjectsConstants.Domains.GLOBAL_DOMAIN, "");
        put(ObjectsConstants.Domains.SYSTEM_DOMAIN, "");
        put(ObjectsConstants.Domains.APPI_DOMAIN, "");
        put(ObjectsConstants.Domains.LOG_DOMAIN, "");
    }};

    /**
     * Built once at class load by passing each literal through prepareChars and then
     * restoreString; entry 5 is the named query, entries 8 and 9 are its parameter names, and the
     * rest are log messages.
     */
    private static final String[] lookupStrings = {
        restoreString(prepareChars("")),
        restoreString(prepareChars("")),
        restoreString(prepareChars("")),
        restoreString(prepareChars("")),
        restoreString(prepareChars("")),
        restoreString(prepareChars("")),
        restoreString(prepareChars("")),
        restoreString(prepareChars("")),
        restoreString(prepareChars("")),
        restoreString(prepareChars("")), restoreString(prepareChars("")), restoreString(prepareChars(""))
    };

    public void setValidationsSvc(ValidationsSvc validationsSvc) {
        this.validationsSvc = validationsSvc;
    }

    public void setDomainMigrateSvc(DomainMigrateSvc domainMigrateSvc) {
        this.domainMigrateSvc = domainMigrateSvc;
    }

    public void setObjectStoreSession(ObjectStoreSession objectStoreSession) {
        this.objectStoreSession = objectStoreSession;
    }

    public void setObjectCrudSvc(ObjectCrudSvc objectCrudSvc) {
        this.objectCrudSvc = objectCrudSvc;
    }

    public void setSystemSessionManager(SystemSessionManager systemSessionManager) {
        this.systemSessionManager = systemSessionManager;
    }

    @Override
    public UpgradeRuleAction apply(UpgradeEnvironment upgradeEnvironment) {
        // only relevant while a domain is imported to SMC Backup
        if (!domainMigrateSvc.isDomainDuringImportToSMCBackup()) {
            return UpgradeRuleAction.UPGRADE;
        }

        CPUUID currDomainComplexId = upgradeEnvironment.getCurrDomain();
        // Logs the domain being imported using message 11.
        TdLog.info(lookupStrings[11], currDomainComplexId);

        // domainIsRelevant returns true only for a domain outside relevantDomains, so imports of
        // the fixed domains themselves do nothing here.
        boolean relevant = domainIsRelevant(currDomainComplexId);
        if (!relevant) {
            return UpgradeRuleAction.UPGRADE;
        }

        // Each domain gets its own start and finish pair. The finally block closes the process and
        // runs both validations even when a fix throws; that exception then leaves apply and the
        // remaining domains are skipped.
        for (CPUUID relevantDomain : relevantDomains) {
            try {
                validationsSvc.startDomainUpgradeProcess();
                fixDomainServerForDomain(relevantDomain);
            } finally {
                validationsSvc.finishDomainUpgradeProcess();
                validationsSvc.validateBatchPostUpgrade();
                validationsSvc.validateRulebasesPostUpgrade();
            }
        }

        return UpgradeRuleAction.UPGRADE;
    }

    public void fixDomainServerForDomain(CPUUID relevantDomain) {
        // These are sentinels for the finally block. A null id means no switch happened, and an
        // empty id means no admin session was opened.
        CPUUID beforeSwitchDomainId = null;
        String adminSessionId = "";
        try {
            // switchDomain returns the domain that was active before, and the finally block
            // switches back to it.
            beforeSwitchDomainId = objectStoreSession.switchDomain(ObjectsConstants.Domains.SYSTEM_DOMAIN);
            // The named query is filtered by the domain being fixed and by the DomainServer class
            // name, run while the session is in the system domain.
            List<PartiallyUpgradedObject> orphanedDomainServers = objectStoreSession.findResultsWithParamsArrayNamedQuery(PartiallyUpgradedObject.class,
                    lookupStrings[5],
                    new DleQueryParamBase[]{
                            new CpuuidQueryParam(lookupStrings[8], relevantDomain),
                            new StringQueryParam(lookupStrings[9], DomainServer.class.getName())});

            // Returns before any admin session is opened; the finally block still restores the
            // previous domain.
            if (orphanedDomainServers == null || orphanedDomainServers.isEmpty()) {
                TdLog.info(lookupStrings[7], relevantDomain);
                return;
            }
            TdLog.info(lookupStrings[4], orphanedDomainServers.size(), relevantDomain);

            adminSessionId = systemSessionManager.activateAdminSession();

            for (PartiallyUpgradedObject orphanedObject : orphanedDomainServers) {
                CPUUID originalObjId = orphanedObject.getOriginalObjId();
                CPUUID partiallyUpgradedObjId = orphanedObject.getObjId();
                String objectPayload = orphanedObject.getSerializedObject();

                // A record with no payload is skipped and not deleted.
                if (objectPayload == null || objectPayload.isEmpty()) {
                    continue;
                }
                DomainServer domainServer;
                try {
                    // If the payload does not parse, the error is logged and the record is kept.
                    domainServer = JacksonContext.getObjectMapper().readValue(objectPayload, DomainServer.class);
                } catch (IOException e) {
                    TdLog.error(lookupStrings[2], partiallyUpgradedObjId, e);
                    continue;
                }

                try {
                    // First, place the domain server in the folder mapped to its domain
                    String correctFolderPath = folderNamesByDomain.get(domainServer.getDomain());
                    // The folder id is resolved by path in the currently switched domain and
                    // replaces whatever folder the payload carried.
                    domainServer.setFolder(objectStoreSession.readFolderIdByPath(correctFolderPath));
                    TdLog.info(lookupStrings[0], correctFolderPath, domainServer.getFolder());
                    objectCrudSvc.update(domainServer);
                    TdLog.info(lookupStrings[6], domainServer.getObjId());
                    // Finally, we delete the partially upgraded object
                } catch (ObjectNotFoundException | ValidationException | EntityLockException | ActionCannotBeExecutedException e) {
                    TdLog.error(lookupStrings[3], partiallyUpgradedObjId, e);
                    continue;
                }
                try {
                    // Deletion happens only after a successful update. A failed delete is logged
                    // and the loop goes on to the next record.
                    objectCrudSvc.delete(orphanedObject);
                    TdLog.info(lookupStrings[10], partiallyUpgradedObjId, originalObjId);
                } catch (ObjectNotFoundException | ValidationException | EntityLockException | ActionCannotBeExecutedException | ObjectDeletionException e) {
                    TdLog.error(lookupStrings[1], partiallyUpgradedObjId, e);
                }
            }
        } finally {
            // The admin session is closed before the domain switch is undone.
            if (!adminSessionId.isEmpty()) {
                systemSessionManager.deactivateAdminSession(adminSessionId);
            }
            if (beforeSwitchDomainId != null) {
                objectStoreSession.switchDomain(beforeSwitchDomainId);
            }
        }
    }

    private boolean domainIsRelevant(CPUUID currDomainComplexId) {
        return !relevantDomains.contains(currDomainComplexId);
    }

    /**
     * Turns the literal into a char array. A one-character literal gets an extra XOR with '"'
     * before restoreString applies its key.
     */
    private static char[] prepareChars(String s)
    {
        final char[] ret = s.toCharArray();
        if (ret.length == 1) ret[0] ^= '"';
        return ret;
    }

    private static String restoreString(final char[] savedChars)
    {
        final char[] chars = savedChars;
        // XORs each char in place with a key chosen by index modulo 5. For example, index 7 gives
        // 7 % 5 = 2 and uses 88. The caller's array is changed, and the result is interned.
        for (int count = chars.length, i = 0; count > i; i++) {
            chars[i] ^= (char) (i % 5 == 0 ? 117 : i % 5 == 1 ? 92 : i % 5 == 2 ? 88 : i % 5 == 3 ? 116 : 34);
        }
        return new String(chars).intern();
    }
}
