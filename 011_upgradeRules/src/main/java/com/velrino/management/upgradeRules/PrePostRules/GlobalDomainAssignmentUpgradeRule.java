/*
 * Applies the global-domain assignments recorded for the current domain once a revision has been
 * upgraded, as marked by the POST_REVISION phase on the class. apply loads an
 * UpgradeAssignGlobalDomainData object through migrateExtraDataSvc, which maps each import service
 * to its parameter. For each entry it moves the local domain to the clone target if needed, fills
 * in the previous global and current local work sessions, and runs the assign, reassign or remove
 * action on that service. It then settles on a global work session, falling back to a peer-domain
 * lookup, and queries the peer version for it. It skips all of this when there are no parameters
 * or when working on an SMC backup.
 */
package com.velrino.management.upgradeRules.PrePostRules;

import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.coresvc.GlobalDomainAssignmentSvc;
import com.velrino.management.coresvc.ObjectCrudSvc;
import com.velrino.management.is.exceptions.CpmGeneralException;
import com.velrino.management.upgrade.anno.RunPost;
import com.velrino.management.upgrade.itf.DomainMigrateSvc;
import com.velrino.management.upgrade.itf.ImportGlobalDomainAssignmentSvc;
import com.velrino.management.upgrade.itf.MigrateExtraDataSvc;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.itf.UpgradeRulePrePost;
import com.velrino.management.upgrade.objects.UpgradeAssignGlobalDomainData;
import com.velrino.management.upgrade.objects.UpgradeAssignGlobalDomainParameter;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.management.upgrade.objects.UpgradeEnvironmentForRevision;

import java.util.Map;

@RunPost(phase = RunPost.RunPostPhase.POST_REVISION)
public class GlobalDomainAssignmentUpgradeRule implements UpgradeRulePrePost {

    private MigrateExtraDataSvc migrateExtraDataSvc;
    private GlobalDomainAssignmentSvc globalDomainAssignmentSvc;
    private ObjectCrudSvc objectCrudSvc;
    private DomainMigrateSvc domainMigrateSvc;

    private static final CPLogger logger = new CPLogger(GlobalDomainAssignmentUpgradeRule.class);

    /**
     * Looked up by index: entry 0 names the extra-data item passed to importExtraData, entries 1,
     * 2, 14 and 15 build the two exceptions, and the rest are log text.
     */
    private static final String[] messages = {
            /*  0 */ deobfuscate(obfuscate("")),
            /*  1 */ deobfuscate(obfuscate("")),
            /*  2 */ deobfuscate(obfuscate("")),
            /*  3 */ deobfuscate(obfuscate("")),
            /*  4 */ deobfuscate(obfuscate("")),
            /*  5 */ deobfuscate(obfuscate("")),
            /*  6 */ deobfuscate(obfuscate("")),
            /*  7 */ deobfuscate(obfuscate("")),
            /*  8 */ deobfuscate(obfuscate("")),
            /*  9 */ deobfuscate(obfuscate("")),
            /* 10 */ deobfuscate(obfuscate("")),
            /* 11 */ deobfuscate(obfuscate("")),
            /* 12 */ deobfuscate(obfuscate("")),
            /* 13 */ deobfuscate(obfuscate("")),
            /* 14 */ deobfuscate(obfuscate("")),
            /* 15 */ deobfuscate(obfuscate("")),
            /* 16 */ deobfuscate(obfuscate("")),
            /* 17 */ deobfuscate(obfuscate("")),
            /* 18 */ deobfuscate(obfuscate("")),
            /* 19 */ deobfuscate(obfuscate("")),
            /* 20 */ deobfuscate(obfuscate("")),
    };

    /**
     * Setter injection: migrateExtraDataSvc, domainMigrateSvc and globalDomainAssignmentSvc must
     * be set before apply, or apply fails with a NullPointerException where it first uses them.
     */
    public void setMigrateExtraDataSvc(MigrateExtraDataSvc migrateExtraDataSvc) {
        this.migrateExtraDataSvc = migrateExtraDataSvc;
    }

    public void setObjectCrudSvc(ObjectCrudSvc objectCrudSvc) {
        this.objectCrudSvc = objectCrudSvc;
    }

    public void setGlobalDomainAssignmentSvc(GlobalDomainAssignmentSvc globalDomainAssignmentSvc) {
        this.globalDomainAssignmentSvc = globalDomainAssignmentSvc;
    }

    public void setDomainMigrateSvc(DomainMigrateSvc domainMigrateSvc) {
        this.domainMigrateSvc = domainMigrateSvc;
    }

    @Override
    public UpgradeRuleAction apply(UpgradeEnvironment upgradeEnvironment) {

        // Throws CpmGeneralException when no extra data was exported, so a missing file stops the
        // rule instead of being skipped.
        UpgradeAssignGlobalDomainData assignGlobalDomainData = getUpgradeAssignGlobalDomainParameters(upgradeEnvironment);

        // A null or empty map means no assignment changed in this revision, so the upgrade
        // continues untouched.
        if (assignGlobalDomainData.getParameters() == null ||
                assignGlobalDomainData.getParameters().isEmpty()) {
            // No items to handle
            TdLog.info(logger, messages[10], upgradeEnvironment.getCurrDomain(), upgradeEnvironment.getCurrWorkSession());
            return UpgradeRuleAction.UPGRADE;
        }

        TdLog.info(logger, messages[6], upgradeEnvironment.getMachineHaState().isSmcBackup());
        // This check follows the empty check, so an SMC backup with no parameters logs entry 10,
        // not entry 4.
        if (domainMigrateSvc.isDomainDuringImportToSMCBackup() || upgradeEnvironment.getMachineHaState().isSmcBackup()) {
            // Nothing to do on an SMC backup or while a domain is imported to it
            TdLog.info(logger, messages[4]);
            return UpgradeRuleAction.UPGRADE;
        }

        CPUUID globalDomainId = null;
        CPUUID globalWorkSessionId = null;
        // Each later entry overwrites globalDomainId and globalWorkSessionId, so the values left
        // after the loop come from whichever entry the map yields last.
        for (ImportGlobalDomainAssignmentSvc svc : assignGlobalDomainData.getParameters().keySet()) {
            UpgradeAssignGlobalDomainParameter param = assignGlobalDomainData.getParameters().get(svc);

            // When a domain is cloned, the local domain moves from the source domain to the target domain
            TdLog.info(logger, messages[8], domainMigrateSvc.getDomainIdMigrateFrom(), domainMigrateSvc.getDomainIdMigrateTo());
            TdLog.info(logger, messages[16], domainMigrateSvc.isCloneDomain(), param.getLocalDomain());
            // Only a local domain equal to the clone source is moved. With a clone from A to B, a
            // local domain A becomes B and a local domain C is unchanged. The parameter object in
            // the map is changed in place.
            if (domainMigrateSvc.isCloneDomain() && domainMigrateSvc.getDomainIdMigrateFrom() != null
                    && domainMigrateSvc.getDomainIdMigrateFrom().equals(param.getLocalDomain())) {
                TdLog.info(logger, messages[18]);
                param.setLocalDomain(domainMigrateSvc.getDomainIdMigrateTo());
            }
            TdLog.info(logger, messages[20], param.getLocalDomain());

            // All parameters are expected to refer to the same global domain
            if (globalDomainId != null && !globalDomainId.equals(param.getGlobalDomain())) {
                TdLog.error(logger, messages[9], svc.getClass().getName());
            }
            globalDomainId = param.getGlobalDomain();
            // This is set even when null, so a later entry without a new session clears one set by
            // an earlier entry.
            globalWorkSessionId = param.getNewGlobalWorkSession();

            TdLog.info(logger, messages[19], globalDomainId, globalWorkSessionId, param.toString());

            // Null when the current revision has no environment or no earlier session for this
            // global domain.
            param.setPrevGlobalWorkSession(getPeerDomainPrevWorkSession(upgradeEnvironment, globalDomainId));

            // Explicitly pass the current work session
            param.setCurrLocalWorkSession(upgradeEnvironment.getCurrWorkSession());

            // Types other than the three listed fall through to default and do nothing.
            if (svc.isRelevant(param)) {
                TdLog.info(logger, messages[17], param.getType(), svc.getClass().getName());
                switch (param.getType()) {
                    case ASSIGN:
                        svc.doAssignDuringUpgrade(param);
                        break;
                    case REASSIGN:
                        svc.doReassignDuringUpgrade(param);
                        break;
                    case REMOVE:
                        svc.doRemoveDuringUpgrade(param);
                        break;
                    default:
                        break;
                }
            } else {
                // This TdLog.info overload takes no logger argument.
                TdLog.info(messages[12], svc.getClass().getName(), param);
            }
        }

        // Reached only when the last entry had a null global domain, since the map was not empty.
        if (globalDomainId == null) {
            TdLog.info(logger, messages[11]);
            TdLog.info(logger, messages[13]);
            return UpgradeRuleAction.UPGRADE;
        }

        if (globalWorkSessionId == null) {
            // No new global work session => get session id of peer domain
            TdLog.info(logger, messages[5]);
            // Asks for the session the peer domain holds for this global domain; if none is found
            // the upgrade is aborted.
            globalWorkSessionId = globalDomainAssignmentSvc.getPeerDomainSessionId(upgradeEnvironment.getCurrDomain(), globalDomainId);
            if (globalWorkSessionId == null) {
                TdLog.error(logger, messages[7]);
                throw new CpmGeneralException(
                        messages[14],
                        null,
                        messages[15]
                );
            }
        }

        // The return value is discarded; the call is made only for what it does inside the
        // service.
        globalDomainAssignmentSvc.getPeerDomainVersionPerSessionId(globalDomainId, globalWorkSessionId);
        return UpgradeRuleAction.UPGRADE;
    }

    /**
     * Reads the revision environment for the current domain and work session and returns the
     * previous work session stored for the given peer domain, or null if the revision or map is
     * missing or has no entry.
     */
    private CPUUID getPeerDomainPrevWorkSession(UpgradeEnvironment upgradeEnvironment, CPUUID peerDomainUid) {

        UpgradeEnvironmentForRevision revision = upgradeEnvironment.getUpgradeEnvironmentForDomainAndRevision(
                upgradeEnvironment.getCurrDomain(), upgradeEnvironment.getCurrWorkSession());
        if (revision == null) {
            TdLog.error(logger, messages[3], upgradeEnvironment.getCurrDomain(), upgradeEnvironment.getCurrWorkSession());
            return null;
        }
        Map<CPUUID, CPUUID> peerDomainToPrevWorkSession = revision.getPeerDomainToPrevWorkSession();
        if (peerDomainToPrevWorkSession != null) {
            return peerDomainToPrevWorkSession.get(peerDomainUid);
        }
        return null;
    }

    /**
     * Fetches the exported assignment data for the current path and domain; the cast throws
     * ClassCastException if importExtraData returns another type.
     */
    private UpgradeAssignGlobalDomainData getUpgradeAssignGlobalDomainParameters(UpgradeEnvironment origUE) {

        Object obj = migrateExtraDataSvc.importExtraData(
                origUE.getCurrentPath(),
                origUE.getCurrDomain(),
                messages[0]);
        if(obj != null) {
            return (UpgradeAssignGlobalDomainData)obj;
        }
        throw new CpmGeneralException(
                messages[1],
                null,
                messages[2]
        );
    }

    /**
     * Changes the array in place, XORing each char with one of five fixed chars picked by index
     * modulo 5 (indices 0, 5, 10 use the first), and returns the interned result.
     */
    private static String deobfuscate(char[] a) {
        for (int i = 0; i < a.length; i++) {
            switch (i % 5) {
                case 0:
                    a[i] ^= 's';
                    break;
                case 1:
                    a[i] ^= 'h';
                    break;
                case 2:
                    a[i] ^= '3';
                    break;
                case 3:
                    a[i] ^= ',';
                    break;
                default:
                    a[i] ^= 'e';
            }
        }
        return new String(a).intern();
    }

    /**
     * Only a one-char string has its char XORed with 0x65; any other length is returned as its
     * plain char array.
     */
    private static char[] obfuscate(String s) {
        char[] a = s.toCharArray();
        if (a.length == 1)
            a[0] ^= 0x65;
        return a;
    }
}
