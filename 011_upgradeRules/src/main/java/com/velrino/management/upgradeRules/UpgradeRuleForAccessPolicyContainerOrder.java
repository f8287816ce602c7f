/*
 * Declares an upgrade rule for AccessPolicyContainer that exists only to take part in rule
 * ordering, marked by its annotations, while apply passes each container through untouched.
 */
package com.velrino.management.upgradeRules;

import com.velrino.management.access.objects.access_rulebase.AccessPolicyContainer;
import com.velrino.management.upgrade.anno.Infrastructure;
import com.velrino.management.upgrade.anno.RunAfter;
import com.velrino.management.upgrade.itf.UpgradeRule;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.objects.rulebase.Policy;

/**
 * Upgrade rule for access policy containers that runs after {@link Policy} and leaves them unchanged.
 */

@RunAfter(types = {Policy.class})
@Infrastructure
public class UpgradeRuleForAccessPolicyContainerOrder implements UpgradeRule<AccessPolicyContainer> {

    // Neither argument is read, so every input, including null, yields UPGRADE.
    @Override
    public UpgradeRuleAction apply(AccessPolicyContainer access, UpgradeEnvironment ctx) {
        return UpgradeRuleAction.UPGRADE;
    }

    // Delegates to appliesTo, so both report AccessPolicyContainer. Changing appliesTo changes
    // target too.
    public Class target() {
        return appliesTo();
    }

    @Override
    public Class<?> appliesTo() {
        return AccessPolicyContainer.class;
    }

}
