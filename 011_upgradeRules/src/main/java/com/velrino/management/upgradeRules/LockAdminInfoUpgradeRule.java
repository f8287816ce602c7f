package com.velrino.management.upgradeRules;

import com.velrino.management.upgrade.anno.Infrastructure;
import com.velrino.management.upgrade.itf.UpgradeRule;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.objects.LockAdminInfo;

@Infrastructure
public class LockAdminInfoUpgradeRule implements UpgradeRule {
    public UpgradeRuleAction apply(Object obj, UpgradeEnvironment env) {
        return UpgradeRuleAction.SKIP;
    }

    public Class target() {
        return appliesTo();
    }

    public Class<?> appliesTo() {
        return LockAdminInfo.class;
    }

}
