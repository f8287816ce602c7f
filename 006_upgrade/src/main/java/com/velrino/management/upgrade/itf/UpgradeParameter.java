/*
 * Wraps one class as a value with equality by that class, so two parameters for the same class are
 * equal, hash alike, and can serve as map or set keys.
 */
package com.velrino.management.upgrade.itf;

/**
 * Parameter handed to an {@link UpgradeRuleCondition}: the class about to be upgraded.
 */
public class UpgradeParameter {

    private final Class<?> upgradeClass;

    public UpgradeParameter(Class<?> upgradeClass) {
        this.upgradeClass = upgradeClass;
    }

    public Class<?> getUpgradeClass() {
        return upgradeClass;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof UpgradeParameter)) return false;
        UpgradeParameter that = (UpgradeParameter) o;
        // Two null classes are equal, and a null class hashes to 0.
        return upgradeClass != null ? upgradeClass.equals(that.upgradeClass) : that.upgradeClass == null;
    }

    @Override
    public int hashCode() {
        return upgradeClass != null ? upgradeClass.hashCode() : 0;
    }
}
