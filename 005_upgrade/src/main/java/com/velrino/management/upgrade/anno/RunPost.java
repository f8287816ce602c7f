package com.velrino.management.upgrade.anno;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a post rule and the phase it runs in. POST_TYPE rules run after the objects of the given
 * types.
 */
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface RunPost {

    enum RunPostPhase {
        POST_UPGRADE,
        POST_DOMAIN,
        POST_REVISION,
        POST_TYPE
    }

    RunPostPhase phase();

    Class<?>[] types() default {};

}
