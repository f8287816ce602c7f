package com.velrino.management.upgrade.anno;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a pre rule and the phase it runs in. PRE_TYPE rules run before the objects of the given
 * types, or, when condition is set, of the types their condition accepts.
 */
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface RunPre {

    enum RunPrePhase {
        PRE_UPGRADE,
        PRE_DOMAIN,
        PRE_REVISION,
        PRE_TYPE
    }

    RunPrePhase phase();

    Class<?>[] types() default {};

    boolean condition() default false;

}
