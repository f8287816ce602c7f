/*
 * Adds no code of its own: it reuses ValidLicenseUpgradeVerification as it stands and, through the
 * annotation, registers it for both the export and import phases of the advanced upgrade method.
 */
package com.velrino.management.upgrade.common.verify.upgradeVerifications;

import com.velrino.management.upgrade.common.verify.UpgradeMethod;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationActionPhase;
import com.velrino.management.upgrade.common.verify.anno.RunVerification;

@RunVerification(phase = {UpgradeVerificationActionPhase.EXPORT_ACTION, UpgradeVerificationActionPhase.IMPORT_ACTION}, method = UpgradeMethod.ADVANCED)
public class ValidLicenseUpgradeAdvancedVerification extends ValidLicenseUpgradeVerification {
}
