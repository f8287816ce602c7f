/*
 * Decides, for each MirrorObject met during upgrade, whether it is upgraded or skipped, and for
 * some mirrors records a PartiallyUpgradedObject. In the global domain every mirror is upgraded
 * after its original object id is remapped through ReplaceObjIdManagerSvc. Elsewhere the checks
 * run in a fixed order: skipped system folders, legacy admin/profile mirrors, mirrors whose
 * original domain is in the set built by init, and mirrors that already have a record. Any other
 * mirror gets a new record, keyed by its original obj id and domain, before the mirror itself is
 * skipped. The services are set through setters, and init reads serverConfiguration, so
 * setServerConfiguration must come before init, and init before apply.
 */
package com.velrino.management.upgradeRules;

import com.velrino.infrastructure.jackson_context.JacksonContext;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.coresvc.ObjectCrudSvc;
import com.velrino.management.coresvc.ObjectNotFoundException;
import com.velrino.management.coresvc.ServerConfiguration;
import com.velrino.management.coresvc.ValidationException;
import com.velrino.management.coresvc.ngm_api.ActionCannotBeExecutedException;
import com.velrino.management.coresvc.ngm_api.EntityLockException;
import com.velrino.management.dlecommon.ngm_api.MirrorObject;
import com.velrino.management.dleserver.coresvc.internal.mirror.LegacyAdminMirror;
import com.velrino.management.dleserver.coresvc.internal.mirror.LegacyProfileMirror;
import com.velrino.management.is.exceptions.CpmGeneralException;
import com.velrino.management.object_store.itf.ObjectStoreSession;
import com.velrino.management.objects_constants.ObjectsConstants;
import com.velrino.management.upgrade.anno.Infrastructure;
import com.velrino.management.upgrade.anno.RunBefore;
import com.velrino.management.upgrade.base.itf.DomainMigrateSvcEx;
import com.velrino.management.upgrade.itf.DomainMigrateSvc;
import com.velrino.management.upgrade.itf.ReplaceObjIdManagerSvc;
import com.velrino.management.upgrade.itf.UpgradeRule;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.objects.PartiallyUpgradedObject;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.objects.Folder;
import com.velrino.objects.classes.dummy.CpmiIntranetCommunity;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.HashSet;
import java.util.Set;

/**
 * This rule handles mirror objects in the partially upgraded objects upgrade process. During the upgrade,
 * this rule will keep mirror objects (except skipped Folders and legacy admin/profile mirrors) as
 * {@link PartiallyUpgradedObject}s.
 */
@RunBefore(types = CpmiIntranetCommunity.class)
@Infrastructure
public class PartiallyUpgradedMirrorUpgradeRule implements UpgradeRule {

    private ObjectCrudSvc objectCrudSvc;

    private ObjectStoreSession objectStoreSession;

    private DomainSystemFolderUpgradeRuleUtils domainSystemFolderUpgradeRuleUtils;

    private ServerConfiguration serverConfiguration;

    /**
     * Original-domain ids whose mirrors apply skips without creating a record; it is filled only
     * by init, so it stays empty until init runs.
     */
    private HashSet<CPUUID> upgradeDomainIds = new HashSet<>();

    private DomainMigrateSvc domainMigrateSvc;

    private DomainMigrateSvcEx domainMigrateSvcEx;

    private ReplaceObjIdManagerSvc replaceObjIdManagerSvc;

    /**
     * Calling init more than once is harmless, because the set ignores ids that are already
     * present.
     */
    public void init() {
        upgradeDomainIds.add(ObjectsConstants.Domains.CHECK_POINT_DATA_DOMAIN);
        upgradeDomainIds.add(ObjectsConstants.Domains.APPI_DOMAIN);
        upgradeDomainIds.add(ObjectsConstants.Domains.IPS_DOMAIN);
        upgradeDomainIds.add(ObjectsConstants.Domains.LOG_DOMAIN);
        // On a multi-domain server the global domain is left out, so mirrors of global objects
        // fall through in apply and get a partially upgraded record instead of being skipped.
        if (!this.serverConfiguration.isMultiDomain()) {
            upgradeDomainIds.add(ObjectsConstants.Domains.GLOBAL_DOMAIN);
        }
    }

    /**
     * Returns UPGRADE or SKIP; the record-creating path also returns SKIP, but only after the new
     * record has been stored.
     */
    public UpgradeRuleAction apply(Object o, UpgradeEnvironment environment) {
        // In the global domain the object is cast to MirrorObject before any other check, so an
        // object that is not a MirrorObject would throw ClassCastException here; no record is
        // created on this path.
        if (ObjectsConstants.Domains.GLOBAL_DOMAIN.equals(environment.getCurrDomain())) {
            MirrorObject mirrorObject = (MirrorObject) o;
            replaceOriginalObjIdIfNeeded(mirrorObject);

            return UpgradeRuleAction.UPGRADE;
        }
        // Only Folder instances are passed to shouldSkipFolders; a folder it does not flag
        // continues to the mirror checks below.
        if (Folder.class.isAssignableFrom(o.getClass())) {
            Folder folder = (Folder) o;
            if (domainSystemFolderUpgradeRuleUtils.shouldSkipFolders(folder)) {
                return UpgradeRuleAction.SKIP;
            }
        }
        // Legacy admin and profile mirrors are upgraded directly and never get a partially
        // upgraded record.
        if (o instanceof LegacyAdminMirror ||  o instanceof LegacyProfileMirror) {
            return UpgradeRuleAction.UPGRADE;
        }
        MirrorObject mirrorObject = (MirrorObject) o;
        if (upgradeDomainIds.contains(mirrorObject.getOriginalDomainId())) {
            return UpgradeRuleAction.SKIP;
        }
        // Looks up a record by the mirror's original obj id and original domain id, so a second
        // mirror of the same original in the same domain finds the first record and is skipped
        // without a duplicate.
        PartiallyUpgradedObject existingPartiallyUpgradedMirrorObject = objectStoreSession.
                findSingleResultWithTwoParamsNamedQuery(PartiallyUpgradedObject.class, encodedStrings[10],
                        encodedStrings[1], mirrorObject.getOriginalObjId(), encodedStrings[2], mirrorObject.getOriginalDomainId());
        if (existingPartiallyUpgradedMirrorObject != null) {
            // we already created a PartiallyUpgradedObject for this MirrorObject
            return UpgradeRuleAction.SKIP;
        }
        // The new record is filled in below and is only written by the update call at the end of
        // apply.
        PartiallyUpgradedObject partiallyUpgradedMirrorObject =
                (PartiallyUpgradedObject) objectCrudSvc.create(PartiallyUpgradedObject.class.getName());
        partiallyUpgradedMirrorObject.setFolder(objectStoreSession.readFolderIdByPath(encodedStrings[5]));
        partiallyUpgradedMirrorObject.setOriginalObjId(mirrorObject.getOriginalObjId());
        // Stores the runtime class of the mirror, which can be a subclass, rather than the
        // MirrorObject type this rule targets.
        partiallyUpgradedMirrorObject.setOriginalObjClass(o.getClass().getCanonicalName());

        HashSet<CPUUID> relevantDomains = new HashSet<>();
        // During a domain migration, a mirror whose original domain is not the source domain is
        // skipped unless the migration clones the domain. Every mirror that passes has its
        // original domain rewritten on the mirror itself to the target domain. Example: when
        // migrating A to B without cloning, a mirror from C is skipped, while a mirror from A is
        // recorded with relevant domain B.
        if (domainMigrateSvcEx.getDomainDuringMigrate() != null) {
            if (!mirrorObject.getOriginalDomainId().equals(domainMigrateSvc.getDomainIdMigrateFrom())) {
                if (!domainMigrateSvc.isCloneDomain()) {
                    return UpgradeRuleAction.SKIP;
                }
            }
            mirrorObject.setOriginalDomainId(domainMigrateSvc.getDomainIdMigrateTo());
        }
        // The set holds exactly one id, the mirror's original domain after any migration rewrite.
        relevantDomains.add(mirrorObject.getOriginalDomainId());
        partiallyUpgradedMirrorObject.setRelevantDomains(relevantDomains);

        try {
            // Only the mirror's own objId is serialized to JSON, not the whole mirror; a
            // serialization failure is logged and aborts apply with CpmGeneralException.
            partiallyUpgradedMirrorObject.setSerializedObject(JacksonContext.getObjectMapper()
                    .writeValueAsString(mirrorObject.getObjId()));
        } catch (JsonProcessingException e) {
            TdLog.error(encodedStrings[0], mirrorObject.getName(), e);
            throw new CpmGeneralException(encodedStrings[6], null, encodedStrings[8]);
        }
        try {
            TdLog.info(encodedStrings[9], mirrorObject.getObjId());
            objectCrudSvc.update(partiallyUpgradedMirrorObject);
        } catch (ObjectNotFoundException | ValidationException | EntityLockException | ActionCannotBeExecutedException e) {
            TdLog.error(encodedStrings[7], mirrorObject.getName(), e);
            throw new CpmGeneralException(encodedStrings[4], null, encodedStrings[3]);
        }
        // The mirror itself is skipped; only its partially upgraded record goes on.
        return UpgradeRuleAction.SKIP;
    }

    // Replaces the original objId of the mirror with the objId that replaced it, if such a replacement was registered
    private void replaceOriginalObjIdIfNeeded(MirrorObject mirrorObject) {
        CPUUID origDomainId = mirrorObject.getOriginalDomainId();
        CPUUID origObjId = mirrorObject.getOriginalObjId();
        // Both ids form the lookup key, so a mirror missing either one is left unchanged; only the
        // original-id reference changes, never the mirror's own objId.
        if (origDomainId != null && origObjId != null) {
            if (replaceObjIdManagerSvc.isObjIdReplaced(origDomainId, origObjId)) {
                CPUUID replacedObjId = replaceObjIdManagerSvc.getReplacedObjId(origDomainId, origObjId);
                TdLog.info(encodedStrings[11], origObjId, mirrorObject.getObjId(), replacedObjId);
                mirrorObject.setOriginalObjId(replacedObjId);
            }
        }
    }

    /**
     * Delegates to appliesTo, so both methods report MirrorObject.
     */
    public Class target() {
        return appliesTo();
    }

    @Override
    public Class<?> appliesTo() {
        return MirrorObject.class;
    }

    /**
     * Setter injection; init and apply use these services without null checks, so each must be set
     * first.
     */
    public void setObjectCrudSvc(ObjectCrudSvc objectCrudSvc) {
        this.objectCrudSvc = objectCrudSvc;
    }

    public void setObjectStoreSession(ObjectStoreSession objectStoreSession) {
        this.objectStoreSession = objectStoreSession;
    }

    public void setDomainSystemFolderUpgradeRuleUtils(DomainSystemFolderUpgradeRuleUtils domainSystemFolderUpgradeRuleUtils) {
        this.domainSystemFolderUpgradeRuleUtils = domainSystemFolderUpgradeRuleUtils;
    }

    public void setServerConfiguration(ServerConfiguration serverConfiguration) {
        this.serverConfiguration = serverConfiguration;
    }

    public void setDomainMigrateSvc(DomainMigrateSvc domainMigrateSvc) {
        this.domainMigrateSvc = domainMigrateSvc;
    }

    public void setDomainMigrateSvcEx(DomainMigrateSvcEx domainMigrateSvcEx) {
        this.domainMigrateSvcEx = domainMigrateSvcEx;
    }

    public void setReplaceObjIdManagerSvc(ReplaceObjIdManagerSvc replaceObjIdManagerSvc) {
        this.replaceObjIdManagerSvc = replaceObjIdManagerSvc;
    }

    /**
     * Text arguments for the store lookups, the log calls and the exceptions in this class; each
     * entry is computed once when the class loads.
     */
    private static final String[] encodedStrings = {
            decodeString(toXoredChars("")),
            decodeString(toXoredChars("")),
            decodeString(toXoredChars("")),
            decodeString(toXoredChars("")),
            decodeString(toXoredChars("")),
            decodeString(toXoredChars("")),
            decodeString(toXoredChars("")),
            decodeString(toXoredChars("")),
            decodeString(toXoredChars("")),
            decodeString(toXoredChars("")),
            decodeString(toXoredChars("")),
            decodeString(toXoredChars(""))
};
/**
 * Only a one-character array is changed here, by flipping its single char; longer arrays are
 * returned as they are.
 */
static private char[] toXoredChars(String enc) {
    char[] xoredStringChars = enc.toCharArray();
    if (xoredStringChars.length == 1) {
        xoredStringChars[0] ^=  ' ';
    }
    return xoredStringChars;
}
static private String decodeString(char[] xoredStringChars) {
    char[] decodedStringChars = xoredStringChars;
    for (int i = 0, n = decodedStringChars.length; i < n; i++) {
        // XORs each char in place with a value chosen by its index modulo 5, so the array passed
        // in is changed; the resulting string is interned.
        decodedStringChars[i] ^= ((i % 5) == 0 ? 13 : ((i % 5) == 1 ? 116 : ((i % 5) == 2 ? 99 : ((i % 5) == 3 ? 67 : 32))));
    }
    return new String(decodedStringChars).intern();
}
}
