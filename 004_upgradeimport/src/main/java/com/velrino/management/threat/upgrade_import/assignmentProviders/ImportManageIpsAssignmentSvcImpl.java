/*
 * Runs the IPS protection-aggregator and Snort-protection steps of an upgrade import whenever the
 * global domain is assigned to, reassigned in, or removed from a local domain. The upgrade
 * framework calls isRelevant first; only the global domain passes. Assignment reads the
 * manage-IPS-updates flag from the current assignment object, or from a newly saved default one,
 * and then assigns IPS aggregators before Snort protections. Reassignment takes the previous and
 * current flag values from the upgrade diff data, falling back to the current assignment. It
 * builds a diff between the previous and new global work sessions only when the utils say one is
 * needed. Removal clears IPS aggregators and then Snort protections. Every collaborator comes
 * through a setter and must be set before any of these calls.
 */
package com.velrino.management.threat.upgrade_import.assignmentProviders;

import com.velrino.blades_common.coresvc.MultiDomainLayersSvc;
import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.coresvc.DomainWorkSessionSvc;
import com.velrino.management.coresvc.ObjectCrudSvc;
import com.velrino.management.coresvc.ObjectDeletionException;
import com.velrino.management.coresvc.ObjectNotFoundException;
import com.velrino.management.coresvc.ValidationException;
import com.velrino.management.coresvc.diff.DiffRequest;
import com.velrino.management.coresvc.diff.DiffResult;
import com.velrino.management.coresvc.ngm_api.ActionCannotBeExecutedException;
import com.velrino.management.coresvc.ngm_api.EntityLockException;
import com.velrino.management.coresvc.ngm_api.UpdateObjectRequest;
import com.velrino.management.diff.CrudDiffHandler;
import com.velrino.management.diff.DleObjectDiffHandler;
import com.velrino.management.dlecommon.ngm_api.AbstractConfigChangeAuditLog;
import com.velrino.management.dlecommon.ngm_api.DomainWorkSession;
import com.velrino.management.is.exceptions.CpmGeneralException;
import com.velrino.management.objects_constants.ObjectsConstants;
import com.velrino.management.threat.services.internal.IpsProtectionsAssignUtils;
import com.velrino.management.threat.services.internal.ThreatPolicySvc;
import com.velrino.management.threat.upgrade_import.IpsDiffDataPerVersion;
import com.velrino.management.threat.upgrade_import.IpsNewUpgradeDiffSvc;
import com.velrino.management.upgrade.itf.AuditLogImportSvc;
import com.velrino.management.upgrade.itf.ImportGlobalDomainAssignmentSvc;
import com.velrino.management.upgrade.objects.UpgradeAssignGlobalDomainParameter;
import com.velrino.objects.audit_logs.AbstractCreateOrUpdateObjectAuditLog;
import com.velrino.objects.threat_rulebase.ThreatBladeAssignment;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

/**
 * Plugs into the upgrade's global-domain assignment steps. Failures are logged and then rethrown
 * as CpmGeneralException, except a failed IPS aggregator removal, which is only logged.
 */
public class ImportManageIpsAssignmentSvcImpl implements ImportGlobalDomainAssignmentSvc {
    private static final CPLogger logger = new CPLogger(ImportManageIpsAssignmentSvcImpl.class);
    /**
     * Collaborators supplied by setter injection; each stays null until its setter runs, and
     * nothing here checks for that.
     */
    private ObjectCrudSvc objectCrudSvc;
    private ThreatPolicySvc threatPolicySvc;
    private IpsProtectionsAssignUtils ipsProtectionsAssignUtils;
    private AuditLogImportSvc auditLogImport;
    private DomainWorkSessionSvc domainWorkSessionSvc;
    private IpsNewUpgradeDiffSvc ipsNewUpgradeDiffSvc;
    private MultiDomainLayersSvc multiDomainLayersSvc;
    // encoded log and error messages, decoded once at class load
    private static final String[] MESSAGES = {decode(toMaskedChars("")),
            decode(toMaskedChars("")),
            decode(toMaskedChars("")),
            decode(toMaskedChars("")),
            decode(toMaskedChars("")),
            decode(toMaskedChars("")),
            decode(toMaskedChars("")),
            decode(toMaskedChars("")),
            decode(toMaskedChars("")),
            decode(toMaskedChars("")),
            decode(toMaskedChars("")),
            decode(toMaskedChars("")),
            decode(toMaskedChars("")),
            decode(toMaskedChars("")),
            decode(toMaskedChars("")),
            decode(toMaskedChars("")),
            decode(toMaskedChars("")),
            decode(toMaskedChars("")),
            decode(toMaskedChars("")),
            decode(toMaskedChars("")),
            decode(toMaskedChars("")),
            decode(toMaskedChars("")),
            decode(toMaskedChars("")),
            decode(toMaskedChars("")),
            decode(toMaskedChars("")),
            decode(toMaskedChars("")),
            decode(toMaskedChars("")),
            decode(toMaskedChars("")),
            decode(toMaskedChars("")),
            decode(toMaskedChars("")), decode(toMaskedChars("")),
            decode(toMaskedChars("")),
            decode(toMaskedChars("")),
            decode(toMaskedChars("")),
            decode(toMaskedChars("")),
            decode(toMaskedChars("")),
            decode(toMaskedChars("")),
            decode(toMaskedChars("")),
            decode(toMaskedChars("")),
            decode(toMaskedChars("")),
            decode(toMaskedChars("")),
            decode(toMaskedChars("")),
            decode(toMaskedChars("")),
            decode(toMaskedChars("")),
            decode(toMaskedChars("")),
            decode(toMaskedChars(""))};


    /**
     * Compares by equals against the global domain constant, so a null global domain in the
     * parameter throws instead of returning false.
     */
    @Override
    public boolean isRelevant(UpgradeAssignGlobalDomainParameter parameter) {
        return parameter.getGlobalDomain().equals(ObjectsConstants.Domains.GLOBAL_DOMAIN);
    }

    /**
     * The flag is resolved once and used for both the IPS step and the Snort step, so both always
     * see the same value.
     */
    @Override
    public void doAssignDuringUpgrade(UpgradeAssignGlobalDomainParameter parameter) {
        TdLog.info(logger, MESSAGES[43], parameter.isFirstWorkSession(), parameter.getType());
        // This starting value is always overwritten by one of the two branches below.
        boolean manageIpsValueToUse = false;
        //get current assignment object
        ThreatBladeAssignment currThreatBladeAssignment = ipsProtectionsAssignUtils.loadCurrentAssignmentProperties(true);
        // A null result means no assignment object exists yet. In that case one is created and
        // saved to the local domain, and its default flag is used.
        if (currThreatBladeAssignment != null) {
            manageIpsValueToUse = currThreatBladeAssignment.isManageIpsProtectionUpdates();
            TdLog.info(MESSAGES[45], manageIpsValueToUse);
        } else {
            TdLog.error(MESSAGES[44]);
            ThreatBladeAssignment tempThreatBladeAssignment = createDefaultAssignmentObject();
            manageIpsValueToUse = tempThreatBladeAssignment.isManageIpsProtectionUpdates();
            TdLog.info(MESSAGES[41], manageIpsValueToUse);
        }
        TdLog.info(logger, MESSAGES[42], manageIpsValueToUse);

        // IPS aggregators are assigned before Snort protections. Because each step throws on
        // failure, a failed IPS step stops the Snort step from running.
        assignIpsAggregators(manageIpsValueToUse, parameter.getGlobalDomain(), parameter.getLocalDomain());
        assignSnortAggregators(manageIpsValueToUse, parameter.getGlobalDomain(), parameter.getLocalDomain());
    }

    /**
     * Saves a new assignment object through the multi-domain layers service, passing null for both
     * leading arguments, and casts the result. Each of the five checked save exceptions is wrapped
     * in a CpmGeneralException that keeps the original as its cause.
     */
    private ThreatBladeAssignment createDefaultAssignmentObject() {
        try {
            return (ThreatBladeAssignment) multiDomainLayersSvc.saveAssignmentDetailsToLocalDomain(null, null, ThreatBladeAssignment.class);
        } catch (ObjectNotFoundException | ActionCannotBeExecutedException | ObjectDeletionException |
                EntityLockException | ValidationException e) {
            TdLog.error(MESSAGES[28], e);
            throw new CpmGeneralException(
                    MESSAGES[29]
                    , null, MESSAGES[27], e);
        }
    }

    /**
     * Any exception from the policy service, checked or unchecked, is turned into a
     * CpmGeneralException. This ends the whole assignment, and the Snort step does not run.
     */
    private void assignIpsAggregators(boolean manageIpsValueToUse, CPUUID globalDomain, CPUUID localDomain) {
        TdLog.info(MESSAGES[23]);
        try {
            threatPolicySvc.assignProtectionAggregators(manageIpsValueToUse, globalDomain, localDomain);
            TdLog.info(logger, MESSAGES[25]);
        } catch (Exception e) {
            TdLog.error(logger, MESSAGES[26]);
            throw new CpmGeneralException(
                    MESSAGES[24]
                    , null, MESSAGES[22]);
        }
    }

    /**
     * Snort counterpart of the IPS step above, with the same flag and domains and the same
     * convert-and-throw handling.
     */
    private void assignSnortAggregators(boolean manageIpsValueToUse, CPUUID globalDomain, CPUUID localDomain) {
        TdLog.info(MESSAGES[8]);
        try {
            threatPolicySvc.assignSnortProtections(manageIpsValueToUse, globalDomain, localDomain);
            TdLog.info(logger, MESSAGES[12]);
        } catch (Exception e) {
            TdLog.error(logger, MESSAGES[10]);
            throw new CpmGeneralException(
                    MESSAGES[11]
                    , null, MESSAGES[9]);
        }
    }

    /**
     * Works out the previous and current manage-IPS values for this local domain and passes both
     * to the IPS and Snort reassign steps, in that order.
     */
    @Override
    public void doReassignDuringUpgrade(UpgradeAssignGlobalDomainParameter parameter ) {
        CPUUID globalDomain = parameter.getGlobalDomain();
        CPUUID localDomain = parameter.getLocalDomain();
        TdLog.info(logger, MESSAGES[34], globalDomain, localDomain);
        //prevManageIps xor currManageIps tells whether the manageIps value changed
        boolean prevManageIpsValue = false; 
        boolean currManageIpsValue = false;

        // The diff parameters are looked up by local domain and the current local work session. A
        // null result means none were recorded for that pair.
        IpsDiffDataPerVersion.IpsAgpParams ipsAgpParams = ipsNewUpgradeDiffSvc.getIpsAgpParams(localDomain, parameter.getCurrLocalWorkSession());
        if (ipsAgpParams == null) {
            TdLog.info(MESSAGES[31], localDomain, parameter.getCurrLocalWorkSession());
            //fall back to the current assignment object
            ThreatBladeAssignment currThreatBladeAssignment = ipsProtectionsAssignUtils.loadCurrentAssignmentProperties(true);
            // Setting both values to the current flag makes prev XOR curr false, so reassignment
            // treats the flag as unchanged. For example, a current value of true gives prev=true,
            // curr=true, and XOR=false.
            if (currThreatBladeAssignment != null) {
                currManageIpsValue = currThreatBladeAssignment.isManageIpsProtectionUpdates();
                prevManageIpsValue = currManageIpsValue;
            } else {
                TdLog.error(MESSAGES[32]);
                // With neither diff data nor an assignment object there is no flag to use, so
                // reassignment stops here before either aggregator step runs.
                throw new CpmGeneralException(
                        MESSAGES[30]
                        , null, MESSAGES[35]);
            }
        } else {
            prevManageIpsValue = ipsAgpParams.isPrevManageIps();
            currManageIpsValue = ipsAgpParams.isCurrManageIps();
        }

        // The first logged value is true exactly when the two flags differ, for example prev=false
        // and curr=true.
        TdLog.info(logger, MESSAGES[33], prevManageIpsValue ^ currManageIpsValue, prevManageIpsValue, currManageIpsValue);

        reassignIpsAggregators(parameter ,globalDomain, localDomain, prevManageIpsValue, currManageIpsValue);
        reassignSnortAggregators(parameter ,globalDomain, localDomain, prevManageIpsValue, currManageIpsValue);

    }

    /**
     * diffResult stays null unless isDiffNeededForReassign approves the prev/curr pair.
     * reassignProtectionAggregators therefore receives null in the no-diff case.
     */
    private void reassignIpsAggregators( UpgradeAssignGlobalDomainParameter parameter , CPUUID globalDomain, CPUUID localDomain, boolean prevManageIpsValue, boolean currManageIpsValue) {
        try {
            DiffResult diffResult = null;
            if(ipsProtectionsAssignUtils.isDiffNeededForReassign(prevManageIpsValue, currManageIpsValue)) {
                TdLog.info(logger, MESSAGES[16]);
                // Compares the global domain's previous work session with its new one, both read
                // from the parameter.
                diffResult = getDiffForProtectionAggregators(parameter.getPrevGlobalWorkSession(), parameter.getNewGlobalWorkSession(), globalDomain);
            }
            TdLog.info(logger, MESSAGES[13]);
            // Runs whether or not a diff was built, with both flag values passed through
            // unchanged.
            threatPolicySvc.reassignProtectionAggregators(diffResult, globalDomain, localDomain, prevManageIpsValue, currManageIpsValue);
            TdLog.info(logger, MESSAGES[14]);

        } catch (Exception e) {
            TdLog.error(logger, MESSAGES[15]);
            // The original exception is kept as the cause, and rethrowing stops the Snort reassign
            // step from running.
            throw new CpmGeneralException(
                    MESSAGES[17]
                    , null, e);
        }
    }

    /**
     * Only the current flag is passed to the Snort reassign call. The domains are read again from
     * the parameter rather than taken from the matching arguments.
     */
    private void reassignSnortAggregators( UpgradeAssignGlobalDomainParameter parameter ,CPUUID globalDomain, CPUUID localDomain, boolean prevManageIpsValue, boolean currManageIpsValue) {
        try {
            TdLog.info(logger, MESSAGES[3]);
            threatPolicySvc.reassignSnortProtections(currManageIpsValue, parameter.getGlobalDomain(), parameter.getLocalDomain());
            TdLog.info(logger, MESSAGES[6]);

        } catch (Exception e) {
            TdLog.error(logger, MESSAGES[4]);
            throw new CpmGeneralException(
                    MESSAGES[5]
                    , null, e);
        }

    }

    /**
     * IPS aggregator cleanup runs first and never throws, so Snort removal is always attempted.
     * Only a Snort failure reaches the caller.
     */
    @Override
    public void doRemoveDuringUpgrade(UpgradeAssignGlobalDomainParameter parameter) {
        removeAssignIpsAggregators();
        removeAssignSnortAggregators(parameter);

    }

    /**
     * Takes no domain arguments; the policy service decides what to update on removal.
     */
    private void removeAssignIpsAggregators() {
        try {
            TdLog.info(logger, MESSAGES[1]);
            threatPolicySvc.updateAggregatorsOnRemoveAssign();
            TdLog.info(logger, MESSAGES[0]);
        } catch (Exception e) {
            // The exception is only logged and is not attached to the log call, so removal
            // continues.
            TdLog.error(logger, MESSAGES[2]);
            // don't throw
        }
    }

    /**
     * Removes Snort protections for the parameter's global domain. Unlike IPS removal, a failure
     * here is rethrown with its cause.
     */
    private void removeAssignSnortAggregators(UpgradeAssignGlobalDomainParameter parameter) {
        try {
            TdLog.info(logger, MESSAGES[18]);
            threatPolicySvc.removeAssignSnortProtections(parameter.getGlobalDomain());
            TdLog.info(logger, MESSAGES[19]);

        } catch (Exception e) {
            TdLog.error(logger, MESSAGES[21]);
            throw new CpmGeneralException(
                    MESSAGES[20]
                    , null, e);
        }

    }

    private boolean isManageIpsChanged() {
        boolean manageIpsChanged = false; //(assume no change)
        List<AbstractConfigChangeAuditLog> auditLogs = auditLogImport.getAuditLogsByClass(ThreatBladeAssignment.class);
        if (CollectionUtils.isNotEmpty(auditLogs))  {
            for (AbstractConfigChangeAuditLog auditLog : auditLogs) {
                //only create or update logs
                if (auditLog instanceof AbstractCreateOrUpdateObjectAuditLog) {
                    for (UpdateObjectRequest.Instruction instruction : ((AbstractCreateOrUpdateObjectAuditLog) auditLog).getInstructions()) {
                        if (instruction.getFieldPath().equals(MESSAGES[7])) {
                            manageIpsChanged = true;
                        }
                    }
                }
            }
        }
        return manageIpsChanged;
    }

    /**
     * Resolves the global domain's work-session object for each session id. Both must exist before
     * a diff request can be built, so a missing one throws instead of returning an empty diff.
     */
    private DiffResult getDiffForProtectionAggregators(CPUUID oldGlobalDomainSessionId, CPUUID desiredGlobalDomainSessionId, CPUUID globalDomain) {
        TdLog.info(logger, MESSAGES[40], oldGlobalDomainSessionId, desiredGlobalDomainSessionId);

        DomainWorkSession oldDomainWorkSession = domainWorkSessionSvc.getDomainWorkSessionByWorkSessionAndDomainId(oldGlobalDomainSessionId, globalDomain);
        DomainWorkSession newDomainWorkSession = domainWorkSessionSvc.getDomainWorkSessionByWorkSessionAndDomainId(desiredGlobalDomainSessionId, globalDomain);

        // The null session or sessions are logged along with the other one to show which lookup
        // failed.
        if (oldDomainWorkSession == null || newDomainWorkSession == null) {
            TdLog.error(logger, MESSAGES[39], oldDomainWorkSession, newDomainWorkSession);
            throw new CpmGeneralException(
                    MESSAGES[37]
                    , null, MESSAGES[38]);
        }

        TdLog.info(logger, MESSAGES[36], oldDomainWorkSession, newDomainWorkSession);
        // Raw list holding two handler pairs: one built from a CrudDiffHandler and one built from
        // a DleObjectDiffHandler.
        List diffHandlerPairList = new ArrayList<>();
        diffHandlerPairList.add(objectCrudSvc.createAuditLogUpgradeDiffHandlerPairByType(new CrudDiffHandler()));
        diffHandlerPairList.add(objectCrudSvc.createAuditLogUpgradeDiffHandlerPairByType(new DleObjectDiffHandler()));
        // The new session's object id is passed first and the old session's second. The handler
        // pairs are passed as the third argument.
        DiffRequest diffRequest = new DiffRequest(newDomainWorkSession.getObjId(), oldDomainWorkSession.getObjId(), diffHandlerPairList);
        return objectCrudSvc.diff(diffRequest);
    }

    /**
     * Injection setters, one for each collaborator field; each only stores the reference.
     */
    public void setObjectCrudSvc(ObjectCrudSvc objectCrudSvc) {
        this.objectCrudSvc = objectCrudSvc;
    }

    public void setThreatPolicySvc(ThreatPolicySvc threatPolicySvc) {
        this.threatPolicySvc = threatPolicySvc;
    }

    public void setIpsProtectionsAssignUtils(IpsProtectionsAssignUtils ipsProtectionsAssignUtils) {
        this.ipsProtectionsAssignUtils = ipsProtectionsAssignUtils;
    }

    public void setAuditLogImport(AuditLogImportSvc auditLogImport) {
        this.auditLogImport = auditLogImport;
    }

    public void setDomainWorkSessionSvc(DomainWorkSessionSvc domainWorkSessionSvc) {
        this.domainWorkSessionSvc = domainWorkSessionSvc;
    }

    public void setIpsNewUpgradeDiffSvc(IpsNewUpgradeDiffSvc ipsNewUpgradeDiffSvc) {
        this.ipsNewUpgradeDiffSvc = ipsNewUpgradeDiffSvc;
    }

    public void setMultiDomainLayersSvc(MultiDomainLayersSvc multiDomainLayersSvc) {
        this.multiDomainLayersSvc = multiDomainLayersSvc;
    }

    /**
     * Turns the string into a fresh char array. Only a one-character array has its single char
     * XORed with 0x69; arrays of any other length, including empty ones, are returned unchanged.
     */
    private static char[] toMaskedChars(String value) {
        char[] chars = value.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x69;
        }
        return chars;
    }

    /**
     * Changes the given array in place. Each char is XORed with one of five keys picked by its
     * index modulo 5, so the keys repeat every five positions. For example, index 7 gives 7 % 5 =
     * 2, which selects 124. Since XOR undoes itself, applying the same keys again restores the
     * input. The result is interned, so equal decoded strings share one instance.
     */
    private static String decode(char[] chars) {
        for (int index = 0; index < chars.length; index++) {
            int key;
            // The default case covers remainder 4, the only value left after cases 0 through 3.
            switch (index % 5) {
                case 0:
                    key = 3;
                    break;
                case 1:
                    key = 127;
                    break;
                case 2:
                    key = 124;
                    break;
                case 3:
                    key = 113;
                    break;
                default:
                    key = 105;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
}
