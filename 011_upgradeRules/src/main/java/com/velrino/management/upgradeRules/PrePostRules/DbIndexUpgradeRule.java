/*
 * Skips the upgrade of types carrying DbIndexClass before each type is processed: condition=true
 * on RunPre ties the rule to the annotation returned by getUpgradeRuleConditionAnnotation, and
 * apply answers SKIP.
 */
package com.velrino.management.upgradeRules.PrePostRules;

import com.velrino.management.coresvc.annotations.db_index.DbIndexClass;
import com.velrino.management.upgrade.anno.RunPre;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.itf.UpgradeRulePrePost;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.management.upgradeRules.PrePostRules.condition.UpgradeRuleAnnotationCondition;

import java.lang.annotation.Annotation;

/**
 * this rule skips the upgrade of types annotated with DbIndexClass, so no DbIndex is created during the upgrade.
 */
@RunPre(phase=RunPre.RunPrePhase.PRE_TYPE, condition=true)
public class DbIndexUpgradeRule extends UpgradeRuleAnnotationCondition implements UpgradeRulePrePost {

	/**
	 * Returns SKIP without inspecting the environment, so which types are skipped rests on the
	 * annotation condition.
	 */
	@Override
	public UpgradeRuleAction apply(UpgradeEnvironment upgradeEnvironment) {
		return UpgradeRuleAction.SKIP;
	}

	@Override
	public Class<? extends Annotation> getUpgradeRuleConditionAnnotation() {
		return DbIndexClass.class;
	}

}
