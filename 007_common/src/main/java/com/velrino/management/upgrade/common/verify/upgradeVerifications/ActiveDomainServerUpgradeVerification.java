/*
 * MDS export-phase check that each global and local domain has exactly one active MDS. verify
 * walks every domain from VersionIndependentInterface and records the names of domains with no
 * active MDS and of domains with more than one. It fails if either list is non-empty.
 * getVerificationFailureMessage builds its report from those same lists, so it reflects what
 * verify recorded. setVersionIndependentInterface must be called before verify.
 */
package com.velrino.management.upgrade.common.verify.upgradeVerifications;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.management.dlecommon.ngm_api.DomainType;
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

import org.apache.commons.collections.CollectionUtils;

@RunVerification(phase = {UpgradeVerificationActionPhase.EXPORT_ACTION},
        setup = {UpgradeVerificationSetup.MDS})
public class ActiveDomainServerUpgradeVerification implements UpgradeVerification {
    private VersionIndependentInterface versionIndependentInterface;
    // Filled by verify and read by getVerificationFailureMessage; nothing in this class clears it,
    // so names persist across verify calls on the same instance.
    private List<String> unassignedDomains = new ArrayList<>();
    private List<String> multiActiveDomains = new ArrayList<>();

    private static final String[] messages = {decodeString(xorToChars("")),
            decodeString(xorToChars("")),
            decodeString(xorToChars("")),
            decodeString(xorToChars("")),
            decodeString(xorToChars("")),
            decodeString(xorToChars(""))};

	@Override
    public UpgradeVerificationResult verify(UpgradeVerificationEnvironment upgradeVerificationEnvironment) {
        // The raw cast treats every returned element as DomainBase; domains that are neither
        // global nor local are skipped by the type test below.
        for (DomainBase domain : (List<DomainBase>) (List) versionIndependentInterface.getAllDomains()) {
            if (DomainType.GLOBALDOMAIN.equals(domain.getDomainType()) ||
                    DomainType.LOCALDOMAIN.equals(domain.getDomainType())) {
                List<CPUUID> activeDomainMDS = versionIndependentInterface.getActiveMDSsForDomain(domain.getObjId());
                // An empty list means the domain has no active MDS, so it is logged and recorded
                // as unassigned.
                if (CollectionUtils.isEmpty(activeDomainMDS)) {
                    TdLog.info(messages[3], domain.getName(), domain.getObjId());
                    unassignedDomains.add(domain.getName());
                }
                // For example, three active MDSs give a size of 3 and put the domain in
                // multiActiveDomains, while exactly one active MDS passes both tests.
                if (activeDomainMDS.size() > 1) {
                    TdLog.warn(messages[4], domain.getName(), domain.getObjId(), activeDomainMDS);
                    multiActiveDomains.add(domain.getName());
                }
            }
        }

        if (unassignedDomains.isEmpty() && multiActiveDomains.isEmpty()) {
            return UpgradeVerificationResult.PASS;
        } else {
            return UpgradeVerificationResult.FAIL;
        }
    }

    @Override
    public UpgradeVerificationAction[] getVerifyAction() {
        // An empty array means this check offers no follow-up actions.
        return new UpgradeVerificationAction[0];
    }


    @Override
    public String getVerificationFailureMessage() {
        // Starts from the header text and appends one section per non-empty list, so a section
        // appears only for the kind of problem verify found.
        StringBuilder failMessage = new StringBuilder(messages[1]);

        if (!unassignedDomains.isEmpty()) {
            failMessage.append(UpgradeVerificationUtils.addStringInReportFormat(messages[0], unassignedDomains));
        }
        if (!multiActiveDomains.isEmpty()) {
            failMessage.append(UpgradeVerificationUtils.addStringInReportFormat(messages[2], multiActiveDomains));
        }

        return failMessage.toString();
    }

    @Override
    public String getDisplayName() {
        return messages[5];
    }

    @Override
    public UpgradeVerificationFailureSeverity getVerificationFailureSeverity() {
        // Failures are reported as errors, unlike the warning and info severities used by the
        // related checks.
        return UpgradeVerificationFailureSeverity.ERROR;
    }

    public void setVersionIndependentInterface(VersionIndependentInterface versionIndependentInterface) {
        this.versionIndependentInterface = versionIndependentInterface;
    }

    private static char[] xorToChars(String str) {
        char[] chars = str.toCharArray();
        if (chars.length == 1){
            // XORs the character with 68 only when the input is a single character.
            chars[0] ^= 68;
        }
        return chars;
    }

    private static String decodeString(char[] xorChars) {

        char[] chars = xorChars;
        for (int i = 0, e = chars.length; i < e; i++) {
            // As in the other checks, the key cycles with period five over the character index.
            chars[i] ^= i % 5 == 0? 106 : (i % 5 == 1? 23 : (i % 5 == 2? 27 : (i % 5 == 3? 48 : 68)));
        }
        String string = new String(chars);
        return string.intern();

    }
}
