/*
 * Handles external CA objects that carry a certificate during domain migration. A clone-domain
 * operation skips the object, and so does a server that is neither multi-domain nor a log server.
 * Every other object is upgraded, and when the migration names differing source and target
 * domains, each occurrence of the source domain name in the object's name is first replaced with
 * the target name. domainMigrateSvc is read on every call, so both setters must run before apply.
 */
package com.velrino.management.upgradeRules;

import com.velrino.infrastructure.logging.TdLog;
import com.velrino.management.coresvc.ServerConfiguration;
import com.velrino.management.upgrade.anno.Infrastructure;
import com.velrino.management.upgrade.itf.DomainMigrateSvc;
import com.velrino.management.upgrade.itf.UpgradeRule;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.objects.mdsclasses.dummy.CpmiPv1ExternalCaWithCert;

@Infrastructure
public class CpmiPv1ExternalCaWithCertRule implements UpgradeRule {

    private DomainMigrateSvc domainMigrateSvc;
    private ServerConfiguration serverConfiguration;

    private static final String[] messages = new String[]{
            decodeString(stringToChars("")),
            decodeString(stringToChars("")),
            decodeString(stringToChars(""))};

    public UpgradeRuleAction apply(Object o, UpgradeEnvironment upgradeEnvironment) {
        // Checked before the server type, so a clone skips even on a multi-domain server, and
        // serverConfiguration is not read in that case.
        if(domainMigrateSvc.isCloneDomain()) {
            TdLog.info(messages[1]);
            return UpgradeRuleAction.SKIP;
        }
        if(!serverConfiguration.isMultiDomain() && !serverConfiguration.isLogServer()) {
            TdLog.warn(messages[0]);
            return UpgradeRuleAction.SKIP;
        }
        String domainNameMigrateTo = domainMigrateSvc.getDomainNameMigrateTo();
        String domainNameMigrateFrom = domainMigrateSvc.getDomainNameMigrateFrom();
        // Both names must be present and differ; equal names, or either one null, leave the name
        // unchanged while still returning UPGRADE.
        if(domainNameMigrateFrom != null && domainNameMigrateTo != null && !domainNameMigrateFrom.equals(domainNameMigrateTo)) {
            CpmiPv1ExternalCaWithCert extCa = (CpmiPv1ExternalCaWithCert) o;
            TdLog.info(messages[2], extCa.getName());
            // String.replace swaps every literal occurrence, not just a prefix: with From "D1" and
            // To "D2", "D1_ca_D1" becomes "D2_ca_D2" and "D10" becomes "D20", while a name without
            // "D1" is unchanged.
            extCa.setName(extCa.getName().replace(domainNameMigrateFrom,domainNameMigrateTo));
        }
        return UpgradeRuleAction.UPGRADE;
    }

    public void setDomainMigrateSvc(DomainMigrateSvc domainMigrateSvc) {
        this.domainMigrateSvc = domainMigrateSvc;
    }

    public void setServerConfiguration(ServerConfiguration serverConfiguration) {
        this.serverConfiguration = serverConfiguration;
    }

    public Class target() {
        return this.appliesTo();
    }

    @Override
    public Class<?> appliesTo() {
        return CpmiPv1ExternalCaWithCert.class;
    }

    private static char[] stringToChars(String str) {
        char[] chars = str.toCharArray();
        if (chars.length == 1) {
            // Only one-character inputs are pre-XORed; with decodeString's index-0 key of 101 the
            // combined key is 14 ^ 101 = 107.
            chars[0] ^= 14;
        }
        return chars;
    }

    // XOR-decodes the obfuscated string constants with a repeating five-value key
    private static String decodeString(char[] chars) {
        // Positions 1 and 3 share key 17, and index 5 starts the cycle again at 101.
        for (int xOrKey, counter = 0; counter < chars.length; counter++) {
            switch (counter % 5) {
                case 0:
                    xOrKey = 101;
                    break;
                case 1:
                    xOrKey = 17;
                    break;
                case 2:
                    xOrKey = 117;
                    break;
                case 3:
                    xOrKey = 17;
                    break;
                default:
                    xOrKey = 14;
            }
            chars[counter] = (char) (chars[counter] ^ xOrKey);
        }
        return new String(chars).intern();
    }

}
