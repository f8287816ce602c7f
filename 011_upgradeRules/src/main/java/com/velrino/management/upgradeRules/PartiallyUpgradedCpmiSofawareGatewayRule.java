/*
 * A gateway's owner is resolved to its CpmiPv1Customer, and that customer's NGM domain id becomes
 * the only UID the gateway is recorded under. The annotations limit the rule to system domains and
 * order it after CpmiPv1Customer, the type it looks up. apply returns SKIP once the object is
 * recorded.
 */
package com.velrino.management.upgradeRules;

import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.dlecommon.ngm_api.DomainType;
import com.velrino.management.upgrade.anno.Infrastructure;
import com.velrino.management.upgrade.anno.RelevantDomainsForUpgradeRule;
import com.velrino.management.upgrade.anno.RunAfter;
import com.velrino.management.upgrade.itf.UpgradeRule;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.objects.classes.dummy.CpmiSofawareGateway;
import com.velrino.objects.mdsclasses.dummy.CpmiPv1Customer;

import java.util.HashSet;
import java.util.Set;

/**
 * Marks system domain CpmiSofawareGateway objects as partially upgraded objects of their owning domain.
 */
@RelevantDomainsForUpgradeRule(releventDomainsByType = DomainType.SYSTEMDOMAIN)
@RunAfter(types = CpmiPv1Customer.class)
@Infrastructure
public class PartiallyUpgradedCpmiSofawareGatewayRule implements UpgradeRule {

    /**
     * Injected through setPartiallyUpgradedUtils and used on every call to apply.
     */
    PartiallyUpgradedUtils  partiallyUpgradedUtils;

    public UpgradeRuleAction apply(Object object, UpgradeEnvironment upgradeEnvironment) {
        CpmiSofawareGateway cpmiSofawareGateway = (CpmiSofawareGateway) object;
        // The owner id is matched against customers that were already recorded as partially
        // upgraded.
        CpmiPv1Customer cpmiPv1Customer = partiallyUpgradedUtils.findObjectByOrigIdOfPartiallyUpgradedObject(cpmiSofawareGateway.getOwner(), CpmiPv1Customer.class);

        // UID of domain which has our CpmiSofawareGateway as object
        Set<CPUUID> domainUids = new HashSet<>();
        domainUids.add(CPUUID.fromString(cpmiPv1Customer.getNgmDomainId()));

        TdLog.info(logMessage, cpmiSofawareGateway.getObjId());
        // The record uses the fixed CpmiSofawareGateway canonical name rather than the runtime
        // class of the object.
        partiallyUpgradedUtils.updatePartiallyUpgradedObject(cpmiSofawareGateway.getObjId(), CpmiSofawareGateway.class.getCanonicalName(), cpmiSofawareGateway, domainUids);

        return UpgradeRuleAction.SKIP;
    }

    public Class target() {
        return appliesTo();
    }

    @Override
    public Class<?> appliesTo() {
        return CpmiSofawareGateway.class;
    }

    public void setPartiallyUpgradedUtils(PartiallyUpgradedUtils partiallyUpgradedUtils) {
        this.partiallyUpgradedUtils = partiallyUpgradedUtils;
    }

    /**
     * Built once at class load and passed to the log call in apply with the gateway's object id.
     */
    private static final String logMessage = xorToString(stringToChars(""));

    /**
     * Alters the character only when the input is exactly one character long. Other lengths pass
     * through unchanged.
     */
    private static char[] stringToChars(String string) {
        char[] chars = string.toCharArray();
        if (chars.length == 1) chars[0] ^= 0x49;
        return chars;
    }

    /**
     * XORs each character in place with a five-character key that repeats by index modulo 5, then
     * interns the resulting string.
     */
    private static String xorToString(char[] chars) {
        char[] accum = chars;
        int len = accum.length;
        for (int i = 0; i < len; i++) {
            accum[i] ^= "pSm\032I".charAt(i % 5);
        }
        return new String(accum).intern();
    }
}
