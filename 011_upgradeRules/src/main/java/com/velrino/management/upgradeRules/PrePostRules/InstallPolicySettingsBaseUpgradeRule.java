/*
 * Post-domain upgrade step that, on multi-domain servers, adds to each install-policy-settings
 * object the gateways or policy packages that belong to the domain now being upgraded. It finds
 * partially-upgraded records for the current domain and the InstallPolicySettingsBase class, reads
 * each record's serialized set of original ids, and maps each id through replaceObjIdManagerSvc to
 * its current id in the system domain. Targets owned by the current domain are added to the
 * settings object, which is saved only if something was added. The current domain is then dropped
 * from the record, and the record is deleted once no domains remain or updated otherwise. All
 * dependencies arrive through setters and must be set before applyAction runs.
 */
package com.velrino.management.upgradeRules.PrePostRules;

import com.velrino.blades_common.objects.InstallPolicySettingsBase;
import com.velrino.infrastructure.jackson_context.JacksonContext;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.coresvc.CpprodUtilsSvc;
import com.velrino.management.coresvc.ObjectCrudSvc;
import com.velrino.management.coresvc.ObjectDeletionException;
import com.velrino.management.coresvc.ObjectNotFoundException;
import com.velrino.management.coresvc.ServerConfiguration;
import com.velrino.management.coresvc.ValidationException;
import com.velrino.management.coresvc.ngm_api.ActionCannotBeExecutedException;
import com.velrino.management.coresvc.ngm_api.EntityLockException;
import com.velrino.management.dle.queries.CpuuidQueryParam;
import com.velrino.management.dle.queries.DleQueryParamBase;
import com.velrino.management.dle.queries.StringQueryParam;
import com.velrino.management.dlecommon.ngm_api.DleObject;
import com.velrino.management.dlecommon.ngm_api.DomainType;
import com.velrino.management.is.exceptions.CpmGeneralException;
import com.velrino.management.mgmt_blade.objects.DomainServer;
import com.velrino.management.object_store.itf.ObjectStoreSession;
import com.velrino.management.objects_constants.ObjectsConstants;
import com.velrino.management.policy_package.objects.policy_package.PolicyPackageMirror;
import com.velrino.management.upgrade.anno.RelevantDomainsForUpgradeRule;
import com.velrino.management.upgrade.anno.RunAfter;
import com.velrino.management.upgrade.anno.RunPost;
import com.velrino.management.upgrade.itf.ReplaceObjIdManagerSvc;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.ngmImport.UpgradeSystemPostDomainRule;
import com.velrino.management.upgrade.objects.PartiallyUpgradedObject;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.objects.classes.CpmiObjectCkpInt;
import com.velrino.objects.classes.dummy.CpmiSofawareGateway;
import com.velrino.objects.mdsclasses.dummy.CpmiPv1Customer;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunPost(phase = RunPost.RunPostPhase.POST_DOMAIN)
@RunAfter(types = {ForceMirrorUpdateRule.class, CpmiObjectsForSystemDomainUpgradeRule.class})
@RelevantDomainsForUpgradeRule(releventDomainsByType = DomainType.LOCALDOMAIN)
public class InstallPolicySettingsBaseUpgradeRule extends UpgradeSystemPostDomainRule {

    // Supplies the named query that lists the partially-upgraded records for a domain.
    private ObjectStoreSession objectStoreSession;
    // Read only for the multi-domain check in applyAction.
    private ServerConfiguration serverConfiguration;
    private CpprodUtilsSvc cpprodUtilsSvc;
    // Maps an original object id to the id it was replaced with in the system domain.
    private ReplaceObjIdManagerSvc replaceObjIdManagerSvc;



    // Returns UPGRADE on every path; the checks only decide whether the fix runs, so a skipped
    // domain still counts as upgraded.
    @Override
    public UpgradeRuleAction applyAction(UpgradeEnvironment upgradeEnvironment) {
        // A server that is not multi-domain has nothing to re-link.
        if (!serverConfiguration.isMultiDomain()) {
            return UpgradeRuleAction.UPGRADE;
        }

        // A CLM server only logs and moves on; the constant is the receiver of equals, so a null
        // server type goes on to the fix.
        if (DomainServer.ServerType.CLM.equals(upgradeEnvironment.getCurrServerType())) {
            TdLog.info(messages[0]);
            return UpgradeRuleAction.UPGRADE;
        }
        fixRelevantInstallPolicySettingsBaseForDomain(upgradeEnvironment.getCurrDomain());

        return UpgradeRuleAction.UPGRADE;
    }

    // The work is per record: one missing target, unknown target class or missing policy package
    // skips only that id. A missing gateway owner, unreadable serialized data or a failed save
    // aborts the whole step with CpmGeneralException.
    private void fixRelevantInstallPolicySettingsBaseForDomain(CPUUID currDomain) {
        TdLog.info(messages[18], currDomain);
        List<PartiallyUpgradedObject> partiallyUpgradedObjects =
                objectStoreSession.findResultsWithParamsArrayNamedQuery(
                        PartiallyUpgradedObject.class,
                        true,
                        messages[8],
                        new DleQueryParamBase[] {new CpuuidQueryParam(messages[7], currDomain), new StringQueryParam(messages[15], InstallPolicySettingsBase.class.getName())});

        // With no matching records the method returns without writing anything.
        if (partiallyUpgradedObjects == null || partiallyUpgradedObjects.isEmpty()) {
            TdLog.info(messages[6]);
            return;
        }

        for (PartiallyUpgradedObject partiallyUpgradedObject : partiallyUpgradedObjects) {
            // A record whose relevant domains no longer contain this domain is neither updated nor
            // deleted here.
            if (!partiallyUpgradedObject.getRelevantDomains().contains(currDomain)) {
                //Only not yet upgraded domains should reference this later
                continue;
            }
            InstallPolicySettingsBase installPolicySettingsBase;
            try {
                installPolicySettingsBase = (InstallPolicySettingsBase) objectCrudSvc.getObject(partiallyUpgradedObject.getOriginalObjId(),
                        ObjectCrudSvc.ObjectInfo.BASIC_ONLY);

            } catch (ObjectNotFoundException e) {
                TdLog.error(messages[19], partiallyUpgradedObject.getOriginalObjId(), e);
                //Shouldn't happen, this means we have a partiallyUpgraded whose matching actual obj was deleted
                //Let's delete the partially upgraded
                try {
                    // The orphan record is deleted so later domains do not find it again; a failed
                    // delete is only logged and the loop goes on.
                    objectCrudSvc.delete(partiallyUpgradedObject);
                } catch (ObjectNotFoundException | ObjectDeletionException | ValidationException | EntityLockException |
                         ActionCannotBeExecutedException ex) {
                    TdLog.error(messages[2], partiallyUpgradedObject.getObjId(), ex);
                }
                continue;
            }


            //Shouldn't happen as well
            if (partiallyUpgradedObject.getSerializedObject() == null || partiallyUpgradedObject.getSerializedObject().isEmpty()) {
                // A record with no serialized ids is skipped without removing this domain, so it
                // stays relevant and is seen again on a later run for the same domain.
                continue;
            }


            Set<CPUUID> setFromMicro;
            try {
                // A parse failure is treated as fatal, unlike a missing object, and stops the step
                // for all remaining records.
                setFromMicro = JacksonContext.getObjectMapper().readValue(partiallyUpgradedObject.getSerializedObject(), HashSet.class);
            } catch (IOException e) {
                TdLog.error(messages[17], partiallyUpgradedObject.getObjId(), e);
                //shouldn't happen
                throw new CpmGeneralException(messages[10], null, messages[16] + partiallyUpgradedObject.getObjId());

            }

            // Ensures the settings object is written only when at least one target was added.
            boolean needToUpdate = false;
            for (CPUUID origCpuuid : setFromMicro) {
                // Ids in the record are ones held before the upgrade; lookups below must use the
                // replaced id, or they would miss objects that were given new ids.
                CPUUID currCpuuid = replaceObjIdManagerSvc.getReplacedObjId(ObjectsConstants.Domains.SYSTEM_DOMAIN, origCpuuid);
                // The mode is read from the same settings object on every pass, so one record
                // takes the same branch for all of its ids.
                if (InstallPolicySettingsBase.InstallationTargetsMode.BY_GATEWAY.equals(installPolicySettingsBase.getInstallationTargetsMode())) {
                    DleObject targetObject;
                    try {
                        // A target that no longer exists is skipped, and the record still has this
                        // domain removed below.
                        targetObject = objectCrudSvc.getObject(currCpuuid, ObjectCrudSvc.ObjectInfo.BASIC_ONLY);
                    } catch (ObjectNotFoundException e) {
                        continue;
                    }
                    CPUUID ownerCpuuid;
                    // CpmiSofawareGateway is tested before the general CpmiObjectCkpInt check, and
                    // any other class is logged and skipped.
                    if (targetObject instanceof CpmiSofawareGateway) {
                        ownerCpuuid = ((CpmiSofawareGateway) targetObject).getOwner();
                    }
                    else if (CpmiObjectCkpInt.class.isAssignableFrom(targetObject.getClass())) {
                        ownerCpuuid = ((CpmiObjectCkpInt) targetObject).getOwner();
                    }
                    else {
                        TdLog.info(messages[14], targetObject.getClass(), currCpuuid);
                        continue;
                    }


                    CpmiPv1Customer domain;
                    try {
                        // The owner must exist and must be a CpmiPv1Customer; a missing owner
                        // stops the upgrade.
                        domain = (CpmiPv1Customer) objectCrudSvc.getObject(ownerCpuuid, ObjectCrudSvc.ObjectInfo.BASIC_ONLY);
                    } catch (ObjectNotFoundException e) {
                        TdLog.error(messages[1], ownerCpuuid, e);
                        throw new CpmGeneralException(messages[3], null, messages[11] + ownerCpuuid);
                    }

                    // The owner's NGM domain id is parsed and compared with the current domain.
                    // For example, a gateway owned by a customer whose NGM domain id equals
                    // currDomain has its current id added to the gateways list; a gateway of
                    // another customer is left for that domain's run.
                    if (currDomain.equals(CPUUID.fromString(domain.getNgmDomainId()))) {
                        TdLog.info(messages[4], currCpuuid, installPolicySettingsBase.getName());
                        installPolicySettingsBase.getGateways().add(currCpuuid);
                        needToUpdate = true;
                    }
                }
                //BY POLICY PACKAGE
                else try {
                    // Any mode other than BY_GATEWAY is handled as policy packages; the mirror's
                    // original domain decides the match, and a missing mirror is silently skipped.
                    PolicyPackageMirror policyPackageMirror = (PolicyPackageMirror) objectCrudSvc.getObject(currCpuuid, ObjectCrudSvc.ObjectInfo.BASIC_ONLY);
                    if (currDomain.equals(policyPackageMirror.getOriginalDomainId())) {
                        TdLog.info(messages[9], currCpuuid, installPolicySettingsBase.getName());

                        installPolicySettingsBase.getPolicyPackages().add(currCpuuid);
                        needToUpdate = true;
                    }

                } catch (ObjectNotFoundException e) {
                    //Shouldn't happen
                }

            }

            //Should now update base object and set partiallyUpgraded as upgrade processed
            try {
                //Should update the current object that relates to this installPolicySettingsBase
                if (needToUpdate) {
                    TdLog.info(messages[5], installPolicySettingsBase.getName());
                    // Saved before the record changes, so a failed save leaves this domain on the
                    // record.
                    objectCrudSvc.update(installPolicySettingsBase);
                }
                // For example, a record relevant to domains A and B is updated with only B left
                // after A's run, and deleted after B's run empties the set.
                partiallyUpgradedObject.getRelevantDomains().remove(currDomain);
                if (partiallyUpgradedObject.getRelevantDomains().isEmpty()) {
                    objectCrudSvc.delete(partiallyUpgradedObject);
                }
                else {
                    objectCrudSvc.update(partiallyUpgradedObject);
                }
            } catch (ObjectNotFoundException | ValidationException | EntityLockException | ActionCannotBeExecutedException |
                     ObjectDeletionException e) {
                // Any failure while saving the settings object or the record aborts the upgrade
                // step.
                TdLog.error(messages[12], partiallyUpgradedObject.getObjId(), e);
                throw new CpmGeneralException(messages[13], null, messages[20] + partiallyUpgradedObject.getObjId());
            }
        }
    }//fixRelevantInstallPolicySettingsBaseForDomain


    public void setObjectStoreSession(ObjectStoreSession objectStoreSession) {
        this.objectStoreSession = objectStoreSession;
    }

    // objectCrudSvc is not declared in this class, so this sets the field inherited from
    // UpgradeSystemPostDomainRule.
    public void setObjectCrudSvc(ObjectCrudSvc objectCrudSvc) {
        this.objectCrudSvc = objectCrudSvc;
    }

    public void setServerConfiguration(ServerConfiguration serverConfiguration) {
        this.serverConfiguration = serverConfiguration;
    }

    public void setCpprodUtilsSvc(CpprodUtilsSvc cpprodUtilsSvc) { this.cpprodUtilsSvc = cpprodUtilsSvc; }

    public void setReplaceObjIdManagerSvc(ReplaceObjIdManagerSvc replaceObjIdManagerSvc) {
        this.replaceObjIdManagerSvc = replaceObjIdManagerSvc;
    }

    // Texts used by index for log templates, the query name, query parameter names and exception
    // details; built once when the class initializes.
    private static final String[] messages = {
            xorDecode(toXorChars("")) /*0*/,
            xorDecode(toXorChars("")) /*1*/,
            xorDecode(toXorChars("")) /*2*/,
            xorDecode(toXorChars("")) /*3*/,
            xorDecode(toXorChars("")) /*4*/,
            xorDecode(toXorChars("")) /*5*/,
            xorDecode(toXorChars("")) /*6*/,
            xorDecode(toXorChars("")) /*7*/,
            xorDecode(toXorChars("")) /*8*/,
            xorDecode(toXorChars("")) /*9*/,
            xorDecode(toXorChars("")) /*10*/,
            xorDecode(toXorChars("")) /*11*/,
            xorDecode(toXorChars("")) /*12*/,
            xorDecode(toXorChars("")) /*13*/,
            xorDecode(toXorChars("")) /*14*/,
            xorDecode(toXorChars("")) /*15*/,
            xorDecode(toXorChars("")) /*16*/,
            xorDecode(toXorChars("")) /*17*/,
            xorDecode(toXorChars("")) /*18*/,
            xorDecode(toXorChars("")) /*19*/,
            xorDecode(toXorChars("")) /*20*/
    };

    // Turns the text into a fresh char array; only a one-character text is XORed with 75 here,
    // while empty and longer texts pass through unchanged.
    private static char[] toXorChars(String raw) {
        char[] chars = raw.toCharArray();
        if (chars.length == 1) {
            chars[0] = (char)(chars[0] ^ 75);
        }
        return chars;
    }

    // XORs each char in place with a key chosen by its position modulo 5: 84, 12, 39, 1, then 75.
    // For example, position 7 gives 7 % 5 = 2 and uses 39. Working in place is harmless because
    // toXorChars always hands over a new array.
    private static String xorDecode(char[] chars) {
        for (int i = 0, n = chars.length; i < n; ++i) {
            switch (i % 5) {
            case 0: {
                chars[i] = (char)(chars[i] ^ 84);
                break;
            }
            case 1: {
                chars[i] = (char)(chars[i] ^ 12);
                break;
            }
            case 2: {
                chars[i] = (char)(chars[i] ^ 39);
                break;
            }
            case 3: {
                chars[i] = (char)(chars[i] ^ 1);
                break;
            }
            default: {
                chars[i] = (char)(chars[i] ^ 75);
            }
            }
        }
        // Interning makes equal texts share one String instance.
        return new String(chars).intern();
    }
}
