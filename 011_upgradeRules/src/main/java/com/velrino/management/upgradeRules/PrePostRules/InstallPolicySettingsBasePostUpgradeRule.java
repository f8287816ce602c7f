package com.velrino.management.upgradeRules.PrePostRules;

import com.velrino.blades_common.objects.InstallPolicySettingsBase;
import com.velrino.infrastructure.jackson_context.JacksonContext;
import com.velrino.infrastructure.logging.CPLogger;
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
import com.velrino.management.dle.queries.CpuuidSetQueryParam;
import com.velrino.management.dle.queries.DleQueryParamBase;
import com.velrino.management.dle.queries.StringQueryParam;
import com.velrino.management.dlecommon.ngm_api.DleObject;
import com.velrino.management.is.exceptions.CpmGeneralException;
import com.velrino.management.mgmt_blade.objects.DomainServer;
import com.velrino.management.object_store.itf.ObjectStoreSession;
import com.velrino.management.objects_constants.ObjectsConstants;
import com.velrino.management.policy_package.objects.policy_package.PolicyPackageMirror;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 *
 * This rule finds objects of type PartiallyUpgradedObject of InstallPolicySettingsBase objects whose relevant domains
 * include active non-CLM domains. For each such object- it adds the replaced gateway or policy package ids that belong
 * to those domains, and deletes it once no relevant domains remain.
 */
@RunPost(phase = RunPost.RunPostPhase.POST_UPGRADE)
@RunAfter(types = {CpmiObjectsForSystemDomainPostUpgradeRule.class})
public class InstallPolicySettingsBasePostUpgradeRule extends UpgradeSystemPostDomainRule {

    private static final CPLogger logger = new CPLogger(InstallPolicySettingsBasePostUpgradeRule.class);

    private ObjectStoreSession objectStoreSession;

    private ServerConfiguration serverConfiguration;

    private CpprodUtilsSvc cpprodUtilsSvc;

    private ReplaceObjIdManagerSvc replaceObjIdManagerSvc;

    @Override
    public UpgradeRuleAction applyAction(UpgradeEnvironment upgradeEnvironment)  {
        if (!serverConfiguration.isMultiDomain()) {
            return UpgradeRuleAction.UPGRADE;
        }

       Map<CPUUID, DomainServer.ServerType> activeDomains = upgradeEnvironment.getActiveDomains();
        Set<CPUUID> activeDomainIds = new HashSet<>(activeDomains.keySet());
        if(activeDomainIds == null || activeDomainIds.isEmpty()){
            return UpgradeRuleAction.UPGRADE;
        }
        for (Iterator<CPUUID> iter = activeDomainIds.iterator();iter.hasNext();){
            CPUUID cpuuid = iter.next();
            if(DomainServer.ServerType.CLM.equals(activeDomains.get(cpuuid))){
                TdLog.info(logger,messages[20],cpuuid);
                iter.remove();
            }
        }
        if(activeDomainIds.isEmpty()){
            return UpgradeRuleAction.UPGRADE;
        }
        fixRelevantInstallPolicySettingsBaseForDomains(activeDomainIds);
        return UpgradeRuleAction.UPGRADE;
    }


    private void fixRelevantInstallPolicySettingsBaseForDomains(Set<CPUUID> activeDomainIds) {

        TdLog.info(messages[4],activeDomainIds);
        List<PartiallyUpgradedObject> partiallyUpgradedObjects = objectStoreSession.
                findResultsWithParamsArrayNamedQuery(PartiallyUpgradedObject.class,true,messages[5],
                new DleQueryParamBase[]{new CpuuidSetQueryParam(messages[16], activeDomainIds), new StringQueryParam(messages[12], InstallPolicySettingsBase.class.getName())});

        if(partiallyUpgradedObjects == null || partiallyUpgradedObjects.isEmpty()){
            TdLog.info(logger, messages[2]);
            return ;
        }

        for (PartiallyUpgradedObject partiallyUpgradedObject : partiallyUpgradedObjects) {
            InstallPolicySettingsBase installPolicySettingsBase;
            try {
                installPolicySettingsBase = (InstallPolicySettingsBase) objectCrudSvc.getObject(partiallyUpgradedObject.getOriginalObjId(), ObjectCrudSvc.ObjectInfo.BASIC_ONLY);
            } catch (ObjectNotFoundException e) {
                TdLog.error(messages[0],partiallyUpgradedObject.getOriginalObjId(),e);
                try {
                    objectCrudSvc.delete(partiallyUpgradedObject);
                } catch (ObjectNotFoundException | ObjectDeletionException | ValidationException | EntityLockException | ActionCannotBeExecutedException e1) {
                    TdLog.error(messages[14],partiallyUpgradedObject.getObjId(),e1);
                }
                continue;
            }

            Set<CPUUID> relevantIds;
            String serializedObject = partiallyUpgradedObject.getSerializedObject();
            if (serializedObject == null || serializedObject.isEmpty()) {
                continue;
            }
            try {
                relevantIds = JacksonContext.getObjectMapper().readValue(serializedObject, HashSet.class);
            } catch (IOException e) {
                TdLog.error(messages[13], partiallyUpgradedObject.getObjId(), e);
                throw new CpmGeneralException(messages[8],null, messages[11] + partiallyUpgradedObject.getObjId());
            }
            boolean shouldUpdateInstallPolicySettingsBase = false;
            for (CPUUID relevantId : relevantIds) {
                CPUUID newObjectid = replaceObjIdManagerSvc.getReplacedObjId(ObjectsConstants.Domains.SYSTEM_DOMAIN,relevantId);
                if(InstallPolicySettingsBase.InstallationTargetsMode.BY_GATEWAY.equals(installPolicySettingsBase.getInstallationTargetsMode())) {
                    try {
                        DleObject object = objectCrudSvc.getObject(newObjectid, ObjectCrudSvc.ObjectInfo.BASIC_ONLY);
                        CPUUID objectDomainId;
                        if((Object) object instanceof CpmiSofawareGateway) {
                            objectDomainId = ((CpmiSofawareGateway) (Object) object).getOwner();
                        }
                        else{
                            if(CpmiObjectCkpInt.class.isAssignableFrom(object.getClass())) {
                                objectDomainId = ((CpmiObjectCkpInt) object).getOwner();
                            } else {
                                TdLog.info(messages[6], object.getClass(), newObjectid);
                                continue;
                            }
                        }
                        CpmiPv1Customer customer;
                        try {
                            customer = (CpmiPv1Customer) objectCrudSvc.getObject(objectDomainId, ObjectCrudSvc.ObjectInfo.BASIC_ONLY);
                        } catch (ObjectNotFoundException e) {
                            TdLog.error(messages[10], objectDomainId, e);
                            throw new CpmGeneralException(messages[1],null, messages[15] + objectDomainId);
                        }

                        if (activeDomainIds.contains(CPUUID.fromString(customer.getNgmDomainId()))) {
                            TdLog.info(messages[3], newObjectid, installPolicySettingsBase.getName());
                            installPolicySettingsBase.getGateways().add(newObjectid);
                            shouldUpdateInstallPolicySettingsBase = true;
                        }
                    } catch (ObjectNotFoundException e) {
                        //Do nothing
                    }
                }
                else {
                    try {
                        PolicyPackageMirror policyPackage = (PolicyPackageMirror) (Object) objectCrudSvc.getObject(newObjectid, ObjectCrudSvc.ObjectInfo.BASIC_ONLY);
                        if (activeDomainIds.contains(policyPackage.getOriginalDomainId())) {
                            TdLog.info(messages[17], newObjectid, installPolicySettingsBase.getName());
                            installPolicySettingsBase.getPolicyPackages().add(newObjectid);
                            shouldUpdateInstallPolicySettingsBase = true;
                        }
                    } catch (ObjectNotFoundException ignored) {

                    }
                }
            }
            try{
                if(shouldUpdateInstallPolicySettingsBase) {
                    TdLog.info(messages[18],installPolicySettingsBase.getName());
                    objectCrudSvc.update(installPolicySettingsBase);
                }
                partiallyUpgradedObject.getRelevantDomains().removeAll(activeDomainIds);
                if(partiallyUpgradedObject.getRelevantDomains().isEmpty()){
                    objectCrudSvc.delete(partiallyUpgradedObject);
                }
                else{
                    objectCrudSvc.update(partiallyUpgradedObject);
                }
            } catch (ObjectNotFoundException | ValidationException | EntityLockException | ActionCannotBeExecutedException | ObjectDeletionException e) {
                TdLog.error(messages[7],partiallyUpgradedObject.getObjId(), e);
                throw new CpmGeneralException(messages[19],null,
                        messages[9]+partiallyUpgradedObject.getObjId());
            }
        }
    }



    public void setObjectStoreSession(ObjectStoreSession objectStoreSession) {
        this.objectStoreSession = objectStoreSession;
    }

    public void setObjectCrudSvc(ObjectCrudSvc objectCrudSvc) {
        this.objectCrudSvc = objectCrudSvc;
    }

    public void setServerConfiguration(ServerConfiguration serverConfiguration) {
        this.serverConfiguration = serverConfiguration;
    }

    public void setCpprodUtilsSvc(CpprodUtilsSvc cpprodUtilsSvc) {
        this.cpprodUtilsSvc = cpprodUtilsSvc;
    }

    public void setReplaceObjIdManagerSvc(ReplaceObjIdManagerSvc replaceObjIdManagerSvc) {
        this.replaceObjIdManagerSvc = replaceObjIdManagerSvc;
    }

    private static final String[] messages = {
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars(""))};

    private static char[] toXorChars(String string) {
        char[] charArray = string.toCharArray();
        if (charArray.length == 1) charArray[0] ^= 6;
        return charArray;
    }

    private static String decodeString(char[] array) {
        for (int i = 0, limit = array.length; i < limit; ++i) {
            array[i] ^= (i % 5 == 0) ? '$' : ((i % 5 == 1) ? ')' : ((i % 5 == 2) ? '=' : ((i % 5 == 3) ? 'p' : '\u0006')));
        }
        return new String(array).intern();
    }
}
