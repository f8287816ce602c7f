/*
 * Checks, in the export phase on MDS setups, for local domains on the current server that are not
 * among the environment's active CMAs and whose never-synced registry value is true or absent.
 * verify() fills unsyncedDomainIds and failedToRun, and the severity and message getters read that
 * state afterwards, so they only mean something once verify has run. The version-independent
 * interface must be set through its setter before verify, because verify uses it first. All report
 * and log text comes from the static messages table, built once at class load.
 */
package com.velrino.management.upgrade.common.verify.upgradeVerifications;

import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.coresvc.ngm_api.DomainNotFoundException;
import com.velrino.management.dlecommon.ngm_api.DomainType;
import com.velrino.management.is.cpprod.CpprodUtils;
import com.velrino.management.mgmt_blade.objects.DomainBase;
import com.velrino.management.upgrade.VersionIndependentInterface;
import com.velrino.management.upgrade.common.verify.UpgradeVerification;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationAction;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationActionPhase;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationFailureSeverity;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationResult;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationSetup;
import com.velrino.management.upgrade.common.verify.anno.RunVerification;
import com.velrino.management.upgrade.objects.UpgradeVerificationEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunVerification(phase = UpgradeVerificationActionPhase.EXPORT_ACTION, setup = {UpgradeVerificationSetup.MDS})
public class StandbyDomainNeverSyncedUpgradeVerification implements UpgradeVerification {
    private VersionIndependentInterface versionIndependentInterface;
    // Only ever appended to, so calling verify twice on one instance keeps the ids found by the
    // first call.
    List<CPUUID> unsyncedDomainIds = new ArrayList<>();
    // Set only when the domain list cannot be fetched; it switches severity to WARNING and the
    // message to the failed-to-run form.
    boolean failedToRun = false;
    // Built once by decodeString(decodeChars(...)); index 7 is the display name, 6 the
    // failed-to-run detail, 2 to 5 the failure report pieces, 0 and 1 the log texts.
    private static final String[] messages = new String[]{
            /* 0 */ decodeString(decodeChars("")),
            /* 1 */ decodeString(decodeChars("")),
            /* 2 */ decodeString(decodeChars("")),
            /* 3 */ decodeString(decodeChars("")),
            /* 4 */ decodeString(decodeChars("")),
            /* 5 */ decodeString(decodeChars("")),
            /* 6 */ decodeString(decodeChars("")),
            /* 7 */ decodeString(decodeChars("")),};

    @Override
    public String getDisplayName() {
        return messages[7];
    }

    @Override
    public UpgradeVerificationFailureSeverity getVerificationFailureSeverity() {
        // A run that could not complete is reported as a warning, and a real finding as an error.
        if(failedToRun){
            return UpgradeVerificationFailureSeverity.WARNING;
        }
        return UpgradeVerificationFailureSeverity.ERROR;
    }

    @Override
    public String getVerificationFailureMessage() {
        StringBuilder sb;
        if (failedToRun) {
            // The failed-to-run form carries no domain list, because verify returned before
            // collecting any.
            sb = new StringBuilder(UpgradeVerificationUtils.failedToRunVerificationReportFormat(messages[6]));
        }
        else {
            // Report is header, then a heading from messages[3] with one line per unsynced id
            // prefixed by messages[5], then messages[4] as trailer.
            sb = new StringBuilder(messages[2]);
            String localDomainsListPresentMessage = UpgradeVerificationUtils.addObjectsWithStringInReportFormat(messages[3], unsyncedDomainIds.toArray(), messages[5]);
            sb.append(localDomainsListPresentMessage);
            sb.append(messages[4]);
        }
        return sb.toString();
    }

    @Override
    public UpgradeVerificationAction[] getVerifyAction() {
        // No corrective actions are offered; an empty array is returned rather than null.
        return new UpgradeVerificationAction[0];
    }

    @Override
    public UpgradeVerificationResult verify(UpgradeVerificationEnvironment environment) {
        // Multi-domain log servers are skipped without touching unsyncedDomainIds or failedToRun.
        if(versionIndependentInterface.isMultiDomainLogServer()){
            return UpgradeVerificationResult.SKIP;
        }

        // A local domain whose id appears here counts as active and is never checked against the
        // registry.
        List<CPUUID> cmaList = environment.getActiveCmas(true);
        List<DomainBase> domains = null;
        try {
            domains = versionIndependentInterface.getDomainsOnCurrentMds();
        } catch (DomainNotFoundException e) {
            failedToRun=true;
            TdLog.error(messages[1]);
            return UpgradeVerificationResult.FAIL;
        }
        for (DomainBase domain : domains) {
            // Calling equals on the constant means a domain with a null type is simply skipped.
            if (!DomainType.LOCALDOMAIN.equals(domain.getDomainType())) {
                continue;
            }
            CPUUID domainId = domain.getObjId();
            //Check if domain is not in cma list
            if (!cmaList.contains(domainId)) {
                Boolean isDomainNeverSynced = versionIndependentInterface.getValueFromRegistryForDomainDependsOnValueReturned(domainId, CpprodUtils.Question.NEVER_SYNCED);
                //Check if domain is standby:
                if (isDomainNeverSynced == null || isDomainNeverSynced == Boolean.TRUE) {
                    TdLog.warn(messages[0], (Object) domain.getObjId());
                    unsyncedDomainIds.add(domain.getObjId());
                }
            }
        }
        // PASS needs the list empty, including ids kept from any earlier call.
        if(unsyncedDomainIds.isEmpty()){
            return UpgradeVerificationResult.PASS;
        }
        else{
            return UpgradeVerificationResult.FAIL;
        }
    }

    // Must be called before verify, which dereferences this field on its first line.
    public void setVersionIndependentInterface(VersionIndependentInterface versionIndependentInterface){
        this.versionIndependentInterface = versionIndependentInterface;
    }

    // Only a one-character input is changed here, its single char XORed with a fixed key;
    // toCharArray gives a fresh array, so decodeString can change it in place.
    private static char[] decodeChars(String s) {
            char[] a = s.toCharArray();
            if (a.length == 1) {
                    a[0] ^= 31;
            }
            return a;
    }
    
    // XORs each char in place with a key picked by its position modulo 5, cycling through five
    // keys, then returns the interned string; a one-character input is therefore XORed twice.
    private static String decodeString(char[] a) {
            char x = 31;
            int sz = a.length;
            for (int i = 0; i < sz; i++) {
                    switch (i % 5) {
                case 0:
                    x = 113;
                    break;
                case 1:
                    x = 25;
                    break;
                case 2:
                    x = 96;
                    break;
                case 3:
                    x = 118;
                    break;
                default:
                    x = 31;
                    break;
                }
                    a[i] ^= x;
            }
            return new String(a).intern();
    }
}
