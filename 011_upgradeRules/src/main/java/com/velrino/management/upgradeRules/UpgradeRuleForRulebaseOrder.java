/*
 * An ordering-only rule for OrderedRulebase: apply upgrades every rulebase unchanged. The RunAfter
 * list puts rulebases after basic communities, VPN global, VPN community and directional element
 * objects, tags and field attribute settings, so references to those types already exist when
 * rulebases are handled.
 */
package com.velrino.management.upgradeRules;

import com.velrino.management.access.objects.access.VPNCommunity;
import com.velrino.management.access.objects.access.VpnDirectionalElement;
import com.velrino.management.access.objects.access.VpnGlobal;
import com.velrino.management.upgrade.anno.Infrastructure;
import com.velrino.management.upgrade.anno.RunAfter;
import com.velrino.management.upgrade.itf.UpgradeRule;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.objects.FieldAttributesSettings;
import com.velrino.objects.Tag;
import com.velrino.objects.classes.CpmiBasicCommunityInt;
import com.velrino.objects.rulebase.OrderedRulebase;

@RunAfter(types = {
        CpmiBasicCommunityInt.class,
        VpnGlobal.class,
        VPNCommunity.class,
        VpnDirectionalElement.class,
        Tag.class,
        FieldAttributesSettings.class
})
@Infrastructure
public class UpgradeRuleForRulebaseOrder implements UpgradeRule<OrderedRulebase> {

    // Makes no change; the annotations carry the rule's whole effect.
    @Override
    public UpgradeRuleAction apply(OrderedRulebase rulebase, UpgradeEnvironment environment) {
        return UpgradeRuleAction.UPGRADE;
    }

    // Delegates so both type hooks always return OrderedRulebase.
    public Class target() {
        return appliesTo();
    }

    @Override
    public Class<?> appliesTo() {
        return OrderedRulebase.class;
    }
}
