/*
 * Runtime-visible annotation for types that gives a rule a string id and an integer version, which
 * defaults to 1.
 */
package com.velrino.management.upgrade.anno;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface RuleId {
    String id();

    int version() default 1;

}
