/*
 * Pairs a class, held by the superclass, with an annotation type so that a condition can test
 * whether the class carries that annotation. Equality and hash extend the superclass's with the
 * annotation type and treat two null annotations as equal. The hash multiplies the superclass hash
 * by 31 and adds the annotation's hash, or 0 when it is null.
 */
package com.velrino.management.upgradeRules.PrePostRules.condition;

import com.velrino.management.upgrade.itf.UpgradeParameter;

import java.lang.annotation.Annotation;

public class UpgradeAnnotationParameter<A extends Annotation> extends UpgradeParameter {

    public Class<A> getAnno() {
        return annotation;
    }

    private Class<A> annotation;

    public UpgradeAnnotationParameter(Class<?> aClass, Class<A> annotation) {
        super(aClass);
        this.annotation = annotation;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Because this is an instanceof test, an instance of a subclass can equal this one when
        // the superclass state and the annotation match.
        if (!(o instanceof UpgradeAnnotationParameter)) return false;
        if (!super.equals(o)) return false;

        UpgradeAnnotationParameter<?> that = (UpgradeAnnotationParameter<?>) o;

        return annotation != null ? annotation.equals(that.annotation) : that.annotation == null;

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (annotation != null ? annotation.hashCode() : 0);
        return result;
    }
}
