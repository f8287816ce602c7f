/*
 * Records upgrade changes for threat blade assignment objects. When the upgrade framework applies
 * the rule to an incoming assignment, it logs the item, loads the currently stored assignment
 * properties and passes both to the diff service, which records the change. It then marks the item
 * for upgrade. All three collaborators come in through setters and must be set before apply runs.
 * The static helpers build the log tag once, when the class loads.
 */
package com.velrino.management.threat.upgrade_import;

import com.velrino.infrastructure.logging.TdLog;
import com.velrino.management.threat.services.internal.IpsProtectionsAssignUtils;
import com.velrino.management.threat.services.internal.ThreatPolicySvc;
import com.velrino.management.upgrade.anno.Infrastructure;
import com.velrino.management.upgrade.itf.UpgradeRule;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.objects.threat_rulebase.ThreatBladeAssignment;

@Infrastructure
public class ThreatBladeAssignmentUpgradeRule implements UpgradeRule<ThreatBladeAssignment> {
    /**
     * Diff service that receives the pair of current and incoming assignments. It is shared in the
     * same way with ThreatOverrideUpgradeRule.
     */
    private IpsNewUpgradeDiffSvc ipsNewUpgradeDiffSvc;
    private ThreatPolicySvc threatPolicySvc;
    private IpsProtectionsAssignUtils ipsProtectionsAssignUtils;
    private static final String logTag = fromXorChars(toXorChars(""));

    public void setIpsNewUpgradeDiffSvc(IpsNewUpgradeDiffSvc ipsNewUpgradeDiffSvc) {
        this.ipsNewUpgradeDiffSvc = ipsNewUpgradeDiffSvc;
    }

    public void setThreatPolicySvc(ThreatPolicySvc threatPolicySvc) {
        this.threatPolicySvc = threatPolicySvc;
    }

    public void setIpsProtectionsAssignUtils(IpsProtectionsAssignUtils ipsProtectionsAssignUtils) {
        this.ipsProtectionsAssignUtils = ipsProtectionsAssignUtils;
    }

    @Override
    public UpgradeRuleAction apply(ThreatBladeAssignment item, UpgradeEnvironment env) {
        TdLog.info(logTag, env.getCurrWorkSession(), item.getName(), item.getObjId());
        // The current assignment is loaded again on every apply call, so each incoming item is
        // compared with whatever the loader returns at that moment.
        ThreatBladeAssignment currentBladeAssignment = this.ipsProtectionsAssignUtils.loadCurrentAssignmentProperties(true);
        this.ipsNewUpgradeDiffSvc.addThreatBladeAssignmentChange(currentBladeAssignment, item, env);
        // The result is always UPGRADE, whatever the diff service records.
        return UpgradeRuleAction.UPGRADE;
    }

    /**
     * Delegates to appliesTo, so both methods report the same class.
     */
    public Class target() {
        return appliesTo();
    }

    public Class<?> appliesTo() {
        return ThreatBladeAssignment.class;
    }

    /**
     * Only a one-character input is changed, by XOR with 15. Input of any other length comes back
     * as its plain character array.
     */
    private static char[] toXorChars(String text) {
        char[] xorChars = text.toCharArray();
        switch (xorChars.length) {
            case 1:
                xorChars[0] = (char) (xorChars[0] ^ 15);
                break;
        }
        return xorChars;
    }

    // Reverses the XOR masking of the encoded string constants.
    private static String fromXorChars(char[] chars) {
        char[] xorChars = chars;
        int length = chars.length;
        for (int i = 0; length > i; i++) {
            char current = xorChars[i];
            // The key repeats every five positions, picked by i % 5. For example, index 7 uses the
            // same key as index 2.
            xorChars[i] = (char) (current ^ (i % 5 == 2 ? 'v' : i % 5 == 3 ? '-' : i % 5 == 4 ? 15 : i % 5 == 0 ? '5' : 'w'));
            length = xorChars.length;
        }
        // Interning returns the pooled canonical instance of the decoded text.
        return new String(xorChars).intern();
    }
}
