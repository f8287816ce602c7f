/*
 * Recreates in a local domain, during an upgrade, the parent access rules listed in the parameter,
 * and reattaches their inline layers. doAssignDuringUpgrade acts only in the first work session
 * and casts its parameter to the policy variant. For each resolved parent rule it maps the old ids
 * through replaceObjIdManagerSvc, builds a fresh AccessCtrlRule from the mapped ids, resolves it
 * into the layer domain and then attaches the mapped inline layer under it. All three services
 * arrive through setters and must be set before that call. Reassign and remove do nothing.
 */
package com.velrino.management.upgradeRules.assignmentProviders;

import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.access.objects.access_rulebase.AccessCtrlRule;
import com.velrino.management.coresvc.ObjectCrudSvc;
import com.velrino.management.coresvc.ObjectNotFoundException;
import com.velrino.management.coresvc.RulebaseCrudSvc;
import com.velrino.management.coresvc.RulebaseInvalidOperationException;
import com.velrino.management.coresvc.ValidationException;
import com.velrino.management.coresvc.ngm_api.ActionCannotBeExecutedException;
import com.velrino.management.coresvc.ngm_api.EntityLockException;
import com.velrino.management.is.exceptions.CpmGeneralException;
import com.velrino.management.objects_constants.ObjectsConstants;
import com.velrino.management.upgrade.itf.ImportGlobalDomainAssignmentSvc;
import com.velrino.management.upgrade.itf.ReplaceObjIdManagerSvc;
import com.velrino.management.upgrade.objects.ResolvedParentRuleStructure;
import com.velrino.management.upgrade.objects.UpgradeAssignGlobalDomainParameter;
import com.velrino.management.upgrade.objects.UpgradeAssignPolicyParameter;

public class ImportAccessPolicyAssignmentSvcImpl implements ImportGlobalDomainAssignmentSvc {

    private RulebaseCrudSvc rulebaseCrudSvc;
    private ObjectCrudSvc objectCrudSvc;
    private ReplaceObjIdManagerSvc replaceObjIdManagerSvc;

    private static final CPLogger logger = new CPLogger(ImportAccessPolicyAssignmentSvcImpl.class);
    /**
     * Log and error texts used below by index; each entry is built once at class load by passing
     * its literal through toXorChars and then decodeString.
     */
    private static final String[] encodedStrings = new String[] {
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
            decodeString(toXorChars(""))
    };

    /**
     * Only a parameter whose global domain equals ObjectsConstants.Domains.GLOBAL_DOMAIN is
     * handled; a null global domain throws here instead of returning false.
     */
    @Override
    public boolean isRelevant(UpgradeAssignGlobalDomainParameter parameter) {
        return parameter.getGlobalDomain().equals(ObjectsConstants.Domains.GLOBAL_DOMAIN);
    }

    @Override
    public void doAssignDuringUpgrade(UpgradeAssignGlobalDomainParameter parameter) {
        // In later work sessions the method only logs and returns, so repeated calls there create
        // no rules.
        if (!parameter.isFirstWorkSession()) {
            TdLog.info(logger,encodedStrings[2]);
            return;
        }
        TdLog.info(logger,encodedStrings[10] );

        // The caller must pass an UpgradeAssignPolicyParameter; any other subtype fails here with
        // a ClassCastException.
        UpgradeAssignPolicyParameter upgradeAssignPolicyParameter = (UpgradeAssignPolicyParameter) parameter;

        for (ResolvedParentRuleStructure resolvedParentRuleStructure : upgradeAssignPolicyParameter.getResolvedParentRulesList()) {

            CPUUID layerDomain = resolvedParentRuleStructure.getDomainPlaceHolder();
            // Every id below is translated in the parameter's local domain, which is the same on
            // each pass through the loop.
            CPUUID actualLocalDomainOfPolicy = ((parameter).getLocalDomain());

            CPUUID oldLocalDomainIdOfPolicy = resolvedParentRuleStructure.getPolicyId();
            // Each source id is swapped for the id that the replacement service returns for the
            // local domain, so the new rule refers to ids in that domain.
            CPUUID newLocalDomainIdOfPolicy = replaceObjIdManagerSvc.getReplacedObjId(actualLocalDomainOfPolicy, oldLocalDomainIdOfPolicy);

            AccessCtrlRule oldParentRule = (AccessCtrlRule) resolvedParentRuleStructure.getParentRule();

            CPUUID parentRuleId = replaceObjIdManagerSvc.getReplacedObjId(actualLocalDomainOfPolicy, oldParentRule.getObjId());

            CPUUID oldParentRuleOwner = oldParentRule.getOwner();
            CPUUID objOwner = replaceObjIdManagerSvc.getReplacedObjId(actualLocalDomainOfPolicy, oldParentRuleOwner);

            CPUUID oldParentRulePolicy = oldParentRule.getParent();
            CPUUID parentRulePolicy = replaceObjIdManagerSvc.getReplacedObjId(actualLocalDomainOfPolicy, oldParentRulePolicy);

            CPUUID newLocalDomainIdOfInlineLayer = replaceObjIdManagerSvc.getReplacedObjId(actualLocalDomainOfPolicy, oldParentRule.getInlineLayer());
            CPUUID oldFolderObjId = oldParentRule.getFolder();
            CPUUID folderObjId = replaceObjIdManagerSvc.getReplacedObjId(actualLocalDomainOfPolicy, oldFolderObjId);

            // The new rule takes its id, folder, owner and parent from the mapped ids, and its
            // name, position and action settings straight from the old rule. Its inline layer is
            // not set here, because the layer is attached by a separate call below.
            AccessCtrlRule parentRuleInLocalDomain = (AccessCtrlRule) objectCrudSvc.create(AccessCtrlRule.class.getName());
            parentRuleInLocalDomain.setObjId(parentRuleId);
            parentRuleInLocalDomain.setName(oldParentRule.getName());
            parentRuleInLocalDomain.setFolder(folderObjId);
            parentRuleInLocalDomain.setOwner(objOwner);
            parentRuleInLocalDomain.setParent(parentRulePolicy);
            parentRuleInLocalDomain.setPosition(oldParentRule.getPosition());
            parentRuleInLocalDomain.setActionSettings(oldParentRule.getActionSettings());

            try {
                TdLog.info(logger, encodedStrings[7], new Object[]{layerDomain, newLocalDomainIdOfPolicy});
                // Resolve is called before attaching, and both calls use parentRuleId, so the
                // layer is attached under the rule that was just resolved.
                rulebaseCrudSvc.resolve(layerDomain,parentRuleInLocalDomain,newLocalDomainIdOfPolicy);
                TdLog.info(logger, encodedStrings[3], new Object[]{newLocalDomainIdOfInlineLayer, parentRuleId});
                rulebaseCrudSvc.attachChildRulebase(encodedStrings[1], objOwner, parentRuleId, null, newLocalDomainIdOfInlineLayer);

            } catch (ObjectNotFoundException | ValidationException | EntityLockException | ActionCannotBeExecutedException e) {
                // Any of these failures ends the whole loop with a CpmGeneralException, and rules
                // resolved on earlier passes stay in place.
                TdLog.error(encodedStrings[0],new Object[]{parentRuleId,e});
                throw  new CpmGeneralException(encodedStrings[4], encodedStrings[5]);
            }
            catch (RulebaseInvalidOperationException e) {
                // An invalid rulebase operation is logged with the layer and rule ids and rethrown
                // with its own pair of messages.
                TdLog.error(logger, encodedStrings[6], new Object[]{newLocalDomainIdOfInlineLayer, parentRuleId, e});
                throw  new CpmGeneralException( encodedStrings[9], encodedStrings[8]);
            }
        }
    }

    /**
     * Does nothing, so a reassign leaves the local domain unchanged.
     */
    @Override
    public void doReassignDuringUpgrade(UpgradeAssignGlobalDomainParameter parameter) {

    }

    @Override
    public void doRemoveDuringUpgrade(UpgradeAssignGlobalDomainParameter parameter) {

    }

    /**
     * If left unset, doAssignDuringUpgrade throws a NullPointerException at the first resolve
     * call.
     */
    public void setRulebaseCrudSvc(RulebaseCrudSvc rulebaseCrudSvc) {
        this.rulebaseCrudSvc = rulebaseCrudSvc;
    }

    public void setObjectCrudSvc(ObjectCrudSvc objectCrudSvc) {
        this.objectCrudSvc = objectCrudSvc;
    }

    public void setReplaceObjIdManagerSvc(ReplaceObjIdManagerSvc replaceObjIdManagerSvc) {
        this.replaceObjIdManagerSvc = replaceObjIdManagerSvc;
    }

    // ---- Decode  ----
    private     static char[] toXorChars(String b)  { char[] b2 = b.toCharArray()  ; if (b2.length == 1) {b2[0] = (char)(((int)b2[0])^0x42); } return b2; }
    /**
     * toXorChars changes only a one-character literal, XORing it with a fixed mask; decodeString
     * then XORs each character with one of five masks chosen by its position modulo 5 and interns
     * the result.
     */
    private     static String decodeString(char[] b) { int l = b.length; for (int j=0; l > j; j++) {int aa = 0; switch (j%5) {case 0: aa = (25); break; case 1: aa = (23); break; case 2: aa = (50); break; case 3: aa = (88); break; default:aa = (66); }b[j] = (char)((int)((int)(b[j]) ^ aa));} return (new String(b)).intern(); }

}
