/*
 * A registry check that passes only when the value read equals the subclass's success value
 * exactly.
 */
package com.velrino.management.upgrade.common.verify.upgradeVerifications.infrastructure;

import org.apache.commons.lang.StringUtils;

public abstract class RegistryKeySetUpgradeVerification extends RegistryKeyQueryUpgradeVerification {

    public RegistryKeySetUpgradeVerification() {
    }

    @Override
    protected boolean verifyValue(String value) {
        // A null or empty value fails before equals runs. The comparison is exact and
        // case-sensitive: a success value "1" matches "1" but not "01".
        return StringUtils.isNotEmpty(value) && value.equals(this.getSuccessValue());
    }

    protected abstract String getSuccessValue();
}
