/*
 * Runs the inherited IP-change reporting in the export phase, but only when the upgrade method is
 * CPUSE; it adds no behaviour of its own.
 */
package com.velrino.management.upgrade.common.verify.upgradeVerifications.info;

import com.velrino.management.upgrade.common.verify.UpgradeMethod;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationActionPhase;
import com.velrino.management.upgrade.common.verify.anno.RunVerification;

@RunVerification(phase = UpgradeVerificationActionPhase.EXPORT_ACTION, method = UpgradeMethod.CPUSE)
public class IpChangesCpuseUpgradeVerification extends IpChangesUpgradeVerification {
}
