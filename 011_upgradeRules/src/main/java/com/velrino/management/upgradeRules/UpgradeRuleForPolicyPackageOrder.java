/*
 * A rule that only sets ordering: apply returns UPGRADE for every PolicyPackage unchanged. The
 * annotations place policy packages after access policy containers, network object groups, hosts,
 * gateways, OSE devices, Sofaware gateways and dynamic global network objects, and before SSL
 * inspection rulebases. target and appliesTo both name PolicyPackage, so the rule is bound to that
 * type.
 */
package com.velrino.management.upgradeRules;

import com.velrino.blades_common.objects.DynamicGlobalNetworkObject;
import com.velrino.management.access.objects.access_rulebase.AccessPolicyContainer;
import com.velrino.management.policy_package.objects.policy_package.PolicyPackage;
import com.velrino.management.upgrade.anno.Infrastructure;
import com.velrino.management.upgrade.anno.RunAfter;
import com.velrino.management.upgrade.anno.RunBefore;
import com.velrino.management.upgrade.itf.UpgradeRule;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.objects.classes.CpmiGatewayCkpInt;
import com.velrino.objects.classes.CpmiHostCkpInt;
import com.velrino.objects.classes.CpmiNetworkObjectGroupInt;
import com.velrino.objects.classes.CpmiOseDeviceInt;
import com.velrino.objects.classes.CpmiSofawareGatewayInt;
import com.velrino.objects.ssl_inspection_rulebase.CpmiSslInspectionRulebaseInt;

@RunAfter(types = {
        AccessPolicyContainer.class,
        CpmiNetworkObjectGroupInt.class,
        CpmiHostCkpInt.class,
        CpmiGatewayCkpInt.class,
        CpmiOseDeviceInt.class,
        CpmiSofawareGatewayInt.class,
        DynamicGlobalNetworkObject.class
})
@RunBefore(types = CpmiSslInspectionRulebaseInt.class)
@Infrastructure
public class UpgradeRuleForPolicyPackageOrder implements UpgradeRule<PolicyPackage> {

    // Leaves the package as it is; the rule exists for its RunAfter and RunBefore constraints.
    @Override
    public UpgradeRuleAction apply(PolicyPackage pp, UpgradeEnvironment environment) {
        return UpgradeRuleAction.UPGRADE;
    }

    // Delegates so target and appliesTo cannot drift apart.
    public Class target() {
        return appliesTo();
    }

    @Override
    public Class<?> appliesTo() {
        return PolicyPackage.class;
    }
}
