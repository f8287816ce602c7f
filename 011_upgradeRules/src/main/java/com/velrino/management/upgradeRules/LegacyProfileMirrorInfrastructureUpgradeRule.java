/*
 * Upgrade rule for LegacyProfileMirror entities that returns SKIP or UPGRADE per entity, based
 * only on whether DomainMigrateSvcEx reports a domain under migration; the service must be
 * injected before apply runs.
 */
package com.velrino.management.upgradeRules;

import com.velrino.management.dleserver.coresvc.internal.mirror.LegacyProfileMirror;
import com.velrino.management.upgrade.anno.Infrastructure;
import com.velrino.management.upgrade.base.itf.DomainMigrateSvcEx;
import com.velrino.management.upgrade.itf.UpgradeRule;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;

@Infrastructure
public class LegacyProfileMirrorInfrastructureUpgradeRule implements UpgradeRule {
    /**
     * Null until setDomainMigrateSvcEx is called; apply dereferences it for every entity.
     */
    private DomainMigrateSvcEx domainMigrateSvc;

    /**
     * Skips the upgrade of LegacyProfileMirror entities while a domain is being migrated.
     */
    @Override
    public UpgradeRuleAction apply(Object obj, UpgradeEnvironment upgradeEnv) {
        // Any non-null domain counts, whatever domain the entity belongs to.
        if (domainMigrateSvc.getDomainDuringMigrate() != null) {
            // we are during Domain Change so we should skip over LegacyProfileMirror
            return UpgradeRuleAction.SKIP;
        }
        return UpgradeRuleAction.UPGRADE;
    }

    /**
     * Delegates to appliesTo so both report LegacyProfileMirror.
     */
    public Class target() {
        return appliesTo();
    }

    @Override
    public Class<?> appliesTo() {
        return LegacyProfileMirror.class;
    }

    public void setDomainMigrateSvcEx(DomainMigrateSvcEx domainMigrateSvcEx) {
        this.domainMigrateSvc = domainMigrateSvcEx;
    }
}
