/*
 * Reuses the inherited license check unchanged and registers it, through the annotation, for the
 * export phase of the CPUSE method only. The empty constructor adds no behavior.
 */
package com.velrino.management.upgrade.common.verify.upgradeVerifications;

import com.velrino.management.upgrade.common.verify.UpgradeMethod;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationActionPhase;
import com.velrino.management.upgrade.common.verify.anno.RunVerification;

@RunVerification(phase = UpgradeVerificationActionPhase.EXPORT_ACTION, method = UpgradeMethod.CPUSE)
public class ValidLicenseUpgradeCpuseVerification extends ValidLicenseUpgradeVerification {
    public ValidLicenseUpgradeCpuseVerification() {
    }
}
