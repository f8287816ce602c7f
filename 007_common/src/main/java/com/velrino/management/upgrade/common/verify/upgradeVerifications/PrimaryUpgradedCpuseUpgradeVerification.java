/*
 * Applies the checks inherited from PrimaryUpgradedUpgradeVerification during the export action on
 * a standby HA member using the CPUSE method, for the SMC, MDS, MLM, EP and SMC_BACKUP setups. The
 * class adds no code; its annotation holds all its settings.
 */
package com.velrino.management.upgrade.common.verify.upgradeVerifications;

import com.velrino.management.upgrade.common.verify.UpgradeMethod;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationActionPhase;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationHaState;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationSetup;
import com.velrino.management.upgrade.common.verify.anno.RunVerification;

@RunVerification(
        phase = UpgradeVerificationActionPhase.EXPORT_ACTION,
        haState = UpgradeVerificationHaState.STANDBY,
        method = UpgradeMethod.CPUSE,
        setup = {
                UpgradeVerificationSetup.SMC,
                UpgradeVerificationSetup.MDS,
                UpgradeVerificationSetup.MLM,
                UpgradeVerificationSetup.EP,
                UpgradeVerificationSetup.SMC_BACKUP
        }
)

public class PrimaryUpgradedCpuseUpgradeVerification extends PrimaryUpgradedUpgradeVerification {
}
