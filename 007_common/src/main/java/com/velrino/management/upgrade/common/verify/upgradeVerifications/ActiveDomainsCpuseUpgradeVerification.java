/*
 * Export-phase variant of ActiveDomainsUpgradedUpgradeVerification for MLM setups upgraded by the
 * CPUSE method. It adds no code of its own, and its RunDependsOn annotation names
 * PrimaryUpgradedCpuseUpgradeVerification.
 */
package com.velrino.management.upgrade.common.verify.upgradeVerifications;

import com.velrino.management.upgrade.common.verify.UpgradeMethod;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationActionPhase;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationSetup;
import com.velrino.management.upgrade.common.verify.anno.RunDependsOn;
import com.velrino.management.upgrade.common.verify.anno.RunVerification;

@RunVerification(phase = {UpgradeVerificationActionPhase.EXPORT_ACTION},
		setup = {UpgradeVerificationSetup.MLM}, method = {UpgradeMethod.CPUSE} )
@RunDependsOn(types = {PrimaryUpgradedCpuseUpgradeVerification.class})
public class ActiveDomainsCpuseUpgradeVerification extends ActiveDomainsUpgradedUpgradeVerification {

}
