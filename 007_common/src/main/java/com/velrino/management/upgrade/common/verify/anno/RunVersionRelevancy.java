/*
 * Runtime-retained annotation, allowed only on annotation types, holding a from/to source-version
 * pair and an exclusion list, all empty unless set.
 */
package com.velrino.management.upgrade.common.verify.anno;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(value = { ElementType.ANNOTATION_TYPE })
@Retention(value = RetentionPolicy.RUNTIME)
public @interface RunVersionRelevancy {
    String fromSourceVersion() default "";

    String toSourceVersion() default "";

    String[] exclusionList() default {};
}
