/*
 * Hands Sofaware gateway objects to the inherited system-domain upgrade handling by returning
 * CpmiSofawareGateway from appliesTo.
 */
package com.velrino.management.upgradeRules;

import com.velrino.management.upgrade.anno.Infrastructure;
import com.velrino.objects.classes.dummy.CpmiSofawareGateway;

@Infrastructure
public class UpgradeRuleForCpmiSofawareGateway extends UpgradeCpmiObjectsInSystemDomainMds {

    @Override
    public Class<?> appliesTo() {
        return CpmiSofawareGateway.class;
    }

}
