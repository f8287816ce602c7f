/*
 * Decides whether a rule applies to a class by checking the class for an annotation that each
 * concrete subclass names in getUpgradeRuleConditionAnnotation. getParameter packs the class and
 * that annotation into an UpgradeAnnotationParameter, and shouldApply unpacks it and tests it.
 */
package com.velrino.management.upgradeRules.PrePostRules.condition;

import com.velrino.management.upgrade.itf.UpgradeRuleCondition;

import java.lang.annotation.Annotation;

public abstract class UpgradeRuleAnnotationCondition implements UpgradeRuleCondition<UpgradeAnnotationParameter> {

    @Override
    public boolean shouldApply(UpgradeAnnotationParameter upgradeAnnotationParameter) {
        Class anno = upgradeAnnotationParameter.getAnno();
        Class clazz = upgradeAnnotationParameter.getUpgradeClass();
        // Class.getAnnotation also finds an annotation inherited from a superclass when the
        // annotation type is marked @Inherited.
        if (clazz.getAnnotation(anno)!=null){
            return true;
        }

        return false;
    }

    @Override
    public UpgradeAnnotationParameter getParameter(Class<?> aClass) {
        return new UpgradeAnnotationParameter<>(aClass, getUpgradeRuleConditionAnnotation());
    }

    public abstract Class<? extends Annotation> getUpgradeRuleConditionAnnotation();
}
