/*
 * Base for checks that read one registry value through the injected interface and pass or fail by
 * a subclass predicate. verify ignores its env argument: getPath gives the path segments and
 * verifyValue decides. The failure message and severity are not defined here, so concrete
 * subclasses must provide them.
 */
package com.velrino.management.upgrade.common.verify.upgradeVerifications.infrastructure;

import com.velrino.management.upgrade.VersionIndependentInterface;
import com.velrino.management.upgrade.common.verify.UpgradeVerification;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationAction;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationResult;
import com.velrino.management.upgrade.objects.UpgradeVerificationEnvironment;

public abstract class RegistryKeyQueryUpgradeVerification implements UpgradeVerification {

    /**
     * Must be set through setVersionIndependentInterface before verify is called, or verify throws
     * NullPointerException.
     */
    private VersionIndependentInterface versionIndependentInterface;

    public RegistryKeyQueryUpgradeVerification() {
    }

    public void setVersionIndependentInterface(VersionIndependentInterface versionIndependentInterface) {
        this.versionIndependentInterface = versionIndependentInterface;
    }

    @Override
    public UpgradeVerificationResult verify(UpgradeVerificationEnvironment env) {
        String registryKeyValue = this.versionIndependentInterface.getValueFromRegistryByPath(this.getPath());
        // The raw value, which may be null, goes straight to verifyValue; false maps to FAIL and
        // true to PASS.
        return !this.verifyValue(registryKeyValue) ? UpgradeVerificationResult.FAIL : UpgradeVerificationResult.PASS;
    }

    protected abstract boolean verifyValue(String value);

    protected abstract String[] getPath();

    @Override
    public UpgradeVerificationAction[] getVerifyAction() {
        return new UpgradeVerificationAction[0];
    }
}
