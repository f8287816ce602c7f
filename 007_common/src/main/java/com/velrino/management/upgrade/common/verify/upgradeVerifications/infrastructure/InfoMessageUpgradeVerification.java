/*
 * Base for informational verifications: verify returns PASS, no follow-up actions are offered and
 * severity is INFO. Subclasses supply the message and display name, and may override verify to
 * return SKIP, as MultiSiteUpgradeVerification does.
 */
package com.velrino.management.upgrade.common.verify.upgradeVerifications.infrastructure;

import com.velrino.management.upgrade.common.verify.UpgradeVerification;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationAction;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationFailureSeverity;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationResult;
import com.velrino.management.upgrade.objects.UpgradeVerificationEnvironment;

public abstract class InfoMessageUpgradeVerification implements UpgradeVerification {

    public InfoMessageUpgradeVerification() {
    }

    @Override
    public UpgradeVerificationResult verify(UpgradeVerificationEnvironment env) {
        return UpgradeVerificationResult.PASS;
    }

    @Override
    public UpgradeVerificationAction[] getVerifyAction() {
        // A new empty array on each call rather than null, so callers can iterate the result
        // without a check.
        return new UpgradeVerificationAction[0];
    }

    @Override
    public UpgradeVerificationFailureSeverity getVerificationFailureSeverity() {
        return UpgradeVerificationFailureSeverity.INFO;
    }
}
