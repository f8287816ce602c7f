/*
 * Post-revision rule that starts recalculation of derived data. apply runs the traditional VPN
 * calculator's post-revision recalculation first, then the rule-count calculator's, and returns
 * UPGRADE whenever both return normally.
 */
package com.velrino.management.upgradeRules.PrePostRules;

import com.velrino.management.access.dle.calculators.internal.TraditionalVpnCalculator;
import com.velrino.management.upgrade.anno.RunPost;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.itf.UpgradeRulePrePost;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.objects.rulebase.RuleCountCalculator;

@RunPost(phase = RunPost.RunPostPhase.POST_REVISION)
public class CalculatedFieldsPostRevisionUpgradeRule implements UpgradeRulePrePost {

	private TraditionalVpnCalculator traditionalVpnCalculator;
	private RuleCountCalculator ruleCountCalculator;

	@Override
	public UpgradeRuleAction apply(UpgradeEnvironment upgradeEnvironment) {

		// Both calculators come from the setters and are used without null checks. An exception
		// from the first call means the second never runs, and the exception leaves apply.
		traditionalVpnCalculator.runPostRevisionRecalculation();
		ruleCountCalculator.runPostRevisionRecalculation();

		return UpgradeRuleAction.UPGRADE;
	}

	public void setTraditionalVpnCalculator(TraditionalVpnCalculator traditionalVpnCalculator) {
		this.traditionalVpnCalculator = traditionalVpnCalculator;
	}

	public void setRuleCountCalculator(RuleCountCalculator ruleCountCalculator) {
		this.ruleCountCalculator = ruleCountCalculator;
	}
}
