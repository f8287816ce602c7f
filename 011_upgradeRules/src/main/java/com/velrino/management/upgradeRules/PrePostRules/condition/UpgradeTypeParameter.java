/*
 * Carries a class together with the set of types it is checked against, for type-based rule
 * conditions. Equality and hash extend the superclass's with the set and treat two null sets as
 * equal.
 */
package com.velrino.management.upgradeRules.PrePostRules.condition;

import com.velrino.management.upgrade.itf.UpgradeParameter;

import java.util.Set;

public class UpgradeTypeParameter extends UpgradeParameter {

    public Set<Class<?>> getTypes() {
        return types;
    }

    private Set<Class<?>> types;

    public UpgradeTypeParameter(Set<Class<?>> types, Class<?> aClass) {
        super(aClass);
        // The set is kept as given and not copied, so later changes the caller makes to it show
        // through getTypes and alter equals and hashCode.
        this.types = types;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof UpgradeTypeParameter)) return false;
        if (!super.equals(o)) return false;

        UpgradeTypeParameter that = (UpgradeTypeParameter) o;

        return types != null ? types.equals(that.types) : that.types == null;

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (types != null ? types.hashCode() : 0);
        return result;
    }
}
