/*
 * Import-phase check for advanced upgrades that compares the machine type and primary status
 * recorded in the exported archive with those of the machine being upgraded. verify imports the
 * source data from the archive at environment.getTarGzPath(), takes the target type from
 * MigrateUtils and the target's system-domain primary status from the interface, and stores
 * everything in instance fields. The failure message and severity are built from those fields, so
 * they describe the last verify call and must be read after it. All three collaborators have to be
 * injected through their setters first.
 */
package com.velrino.management.upgrade.common.verify.upgradeVerifications;

import com.velrino.infrastructure.logging.TdLog;
import com.velrino.management.objects_constants.ObjectsConstants;
import com.velrino.management.upgrade.VersionIndependentInterface;
import com.velrino.management.upgrade.common.MigrateUtils;
import com.velrino.management.upgrade.common.verify.UpgradeMethod;
import com.velrino.management.upgrade.common.verify.UpgradeVerification;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationAction;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationActionPhase;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationFailureSeverity;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationResult;
import com.velrino.management.upgrade.common.verify.anno.RunVerification;
import com.velrino.management.upgrade.itf.MachineType;
import com.velrino.management.upgrade.itf.MigrateExtraDataSvc;
import com.velrino.management.upgrade.objects.MachineTypeData;
import com.velrino.management.upgrade.objects.UpgradeVerificationEnvironment;

import java.io.File;

@RunVerification(
        phase = UpgradeVerificationActionPhase.IMPORT_ACTION,
        method = UpgradeMethod.ADVANCED
)
public class ValidMachineTypeUpgradeVerification implements UpgradeVerification {
    private VersionIndependentInterface versionIndependentInterface;
    private boolean sourcePrimary = false;
    private boolean targetPrimary = false;
    private MachineType sourceMachineType;
    private MachineType targetMachineType;
    private boolean blockedSmcToSa = false;
    private MigrateUtils migrateUtils;
    private MigrateExtraDataSvc migrateExtraDataSvc;
    /**
     * Holds the data imported by the most recent verify call; the source getters below read from
     * it.
     */
    MachineTypeData sourceData;
    /**
     * Marks that the archive gave no usable source type; this selects the failed-to-run message
     * and lowers severity to WARNING.
     */
    boolean sourceUnknown = false;
    private static final String[] messages = { xorDecode(toCharArrayXor("")), xorDecode(toCharArrayXor("")), xorDecode(toCharArrayXor("")), xorDecode(toCharArrayXor("")), xorDecode(toCharArrayXor("")), xorDecode(toCharArrayXor("")), xorDecode(toCharArrayXor("")), xorDecode(toCharArrayXor("")), xorDecode(toCharArrayXor("")), xorDecode(toCharArrayXor("")), xorDecode(toCharArrayXor("")), xorDecode(toCharArrayXor("")), xorDecode(toCharArrayXor("")) };

    private MachineType getTargetMachineType() {
        return this.migrateUtils.getMachineType();
    }

    /**
     * Depends on sourceData, so it can only be called after verify has imported the archive.
     */
    private MachineType getSourceMachineType() {
        return this.sourceData.getMachineType();
    }

    private boolean isSourceMachinePrimary() {
        return this.sourceData.isPrimary();
    }

    private boolean isTargetMachinePrimary() {
        return this.versionIndependentInterface.isPrimaryManagement(ObjectsConstants.Domains.SYSTEM_DOMAIN);
    }

    @Override
    public UpgradeVerificationResult verify(UpgradeVerificationEnvironment environment) {
        // The imported object is cast to MachineTypeData; any other returned type makes the cast
        // throw ClassCastException.
        this.sourceData = (MachineTypeData)this.migrateExtraDataSvc.importExtraData(new File(environment.getTarGzPath()), null, null, messages[11], 1);
        this.sourceMachineType = this.getSourceMachineType();
        // A null or UNDEFINED source type fails at once, before target type and primary flags are
        // read.
        if (this.sourceMachineType == null || this.sourceMachineType.equals(MachineType.UNDEFINED)) {
            TdLog.info(messages[10]);
            this.sourceUnknown = true;
            return UpgradeVerificationResult.FAIL;
        }
        this.targetMachineType = this.getTargetMachineType();
        this.sourcePrimary = this.isSourceMachinePrimary();
        this.targetPrimary = this.isTargetMachinePrimary();
        // SMC to SA is flagged separately so the failure message uses its own text rather than the
        // expected-versus-found description.
        if (this.sourceMachineType.equals(MachineType.SMC) && this.targetMachineType.equals(MachineType.SA)) {
            this.blockedSmcToSa = true;
            return UpgradeVerificationResult.FAIL;
        } else {
            // && binds tighter than ||, so PASS happens either when an SA source moves to an MDS
            // or SMC target, whatever the primary flags are, or when the types match and the
            // primary flags are equal. For example, SMC primary to SMC secondary fails, while SA
            // secondary to MDS primary passes.
            return this.sourceMachineType.equals(MachineType.SA) && (this.targetMachineType.equals(MachineType.MDS) || this.targetMachineType.equals(MachineType.SMC)) || this.targetMachineType.equals(this.sourceMachineType) && this.sourcePrimary == this.targetPrimary ? UpgradeVerificationResult.PASS : UpgradeVerificationResult.FAIL;
        }
    }

    @Override
    public UpgradeVerificationAction[] getVerifyAction() {
        return new UpgradeVerificationAction[0];
    }

    @Override
    public String getVerificationFailureMessage() {
        StringBuilder sb = new StringBuilder();
        // The branch order follows verify's failure paths: unknown source first, then blocked SMC
        // to SA, and otherwise a description of the source and target.
        if (this.sourceUnknown) {
            sb.append(UpgradeVerificationUtils.failedToRunVerificationReportFormat(messages[0]));
        } else if (this.blockedSmcToSa) {
            sb.append(messages[8]);
        } else {
            sb.append(messages[7]);
            StringBuilder expected = new StringBuilder(messages[3]);
            // Entry 6 or 5 is chosen by sourcePrimary and entry 1 or 4 by targetPrimary; the
            // machine types are appended through their string form, between entries 3, 9 and 2.
            expected.append(this.sourcePrimary ? messages[6] : messages[5]).append(this.sourceMachineType).append(messages[9]).append(this.targetPrimary ? messages[1] : messages[4]).append(this.targetMachineType).append(messages[2]);
            sb.append(expected.toString());
        }
        return sb.toString();
    }

    @Override
    public String getDisplayName() {
        return messages[12];
    }

    @Override
    public UpgradeVerificationFailureSeverity getVerificationFailureSeverity() {
        // Only an unknown source gives WARNING; every other failure reports ERROR.
        return this.sourceUnknown ? UpgradeVerificationFailureSeverity.WARNING : UpgradeVerificationFailureSeverity.ERROR;
    }

    public void setVersionIndependentInterface(VersionIndependentInterface versionIndependentInterface) {
        this.versionIndependentInterface = versionIndependentInterface;
    }

    public void setMigrateUtils(MigrateUtils migrateUtils) {
        this.migrateUtils = migrateUtils;
    }

    public void setMigrateExtraDataSvc(MigrateExtraDataSvc migrateExtraDataSvc) {
        this.migrateExtraDataSvc = migrateExtraDataSvc;
    }

    /**
     * Returns a new char array of the string, XORed with 0x4f only when it is a single character.
     */
    private static char[] toCharArrayXor(String s) {
        char[] ca = s.toCharArray();
        if (ca.length == 1) {
            ca[0] = (char)((ca[0] ^ 0x4f));
        }
        return ca;
    }

    /**
     * Each char is XORed in place with a key that cycles every five positions (index mod 5), then
     * the string is interned.
     */
    private static String xorDecode(char[] ca) {
        for (int i = 0, len = ca.length; len > i; i++) {
            // five-value repeating XOR key
            int key;
            switch (i % 5) {
                case 0:
                    key = 72;
                    break;
                case 1:
                    key = 68;
                    break;
                case 2:
                    key = 96;
                    break;
                case 3:
                    key = 93;
                    break;
                default:
                    key = 79;
                    break;
            }
            ca[i] = (char) (ca[i] ^ key);
        }
        return new String(ca).intern();
    }
}
