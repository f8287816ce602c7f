/*
 * Registers CpmiIdentityProvider as an infrastructure upgrade rule that upgrades each object of
 * that type as is, ordered after the gateway, cluster, host and virtual-system types listed in
 * RunAfter.
 */
package com.velrino.management.upgradeRules;

import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.management.identity_awareness.objects.CpmiIdentityProvider;
import com.velrino.management.upgrade.anno.Infrastructure;
import com.velrino.management.upgrade.anno.RunAfter;
import com.velrino.management.upgrade.itf.UpgradeRule;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.objects.classes.dummy.CpmiClusterMember;
import com.velrino.objects.classes.dummy.CpmiGatewayCkp;
import com.velrino.objects.classes.dummy.CpmiGatewayCluster;
import com.velrino.objects.classes.dummy.CpmiGatewayPlain;
import com.velrino.objects.classes.dummy.CpmiHostCkp;
import com.velrino.objects.classes.dummy.CpmiVsClusterNetobj;
import com.velrino.objects.classes.dummy.CpmiVsNetobj;
import com.velrino.objects.classes.dummy.CpmiVsxClusterNetobj;
import com.velrino.objects.classes.dummy.CpmiVsxNetobj;

/**
 * All nine listed types must be processed before identity providers are upgraded.
 */
@RunAfter(types={CpmiGatewayCkp.class,CpmiGatewayCluster.class,CpmiClusterMember.class,CpmiGatewayPlain.class, CpmiHostCkp.class,
		CpmiVsNetobj.class,CpmiVsxNetobj.class, CpmiVsClusterNetobj.class, CpmiVsxClusterNetobj.class})
@Infrastructure
public class CpmiIdentityProviderUpgradeRule implements UpgradeRule {
    private static final CPLogger logger = new CPLogger(CpmiIdentityProviderUpgradeRule.class);

    // Never inspects the object or the environment; every identity provider gets UPGRADE.
    public UpgradeRuleAction apply(Object o, UpgradeEnvironment upgradeEnvironment) {
        return UpgradeRuleAction.UPGRADE;
    }

    // Raw-typed view of appliesTo that returns the same CpmiIdentityProvider class.
    public Class target() {
        return appliesTo();
    }

    @Override
    public Class<?> appliesTo() {
        return CpmiIdentityProvider.class;
    }
}
