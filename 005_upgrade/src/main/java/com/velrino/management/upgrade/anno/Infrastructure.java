package com.velrino.management.upgrade.anno;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an upgrade rule that runs for every version path, before (PRE) or after (POST) the
 * version-specific rules. May be put on a package.
 */
@Target({ElementType.TYPE, ElementType.PACKAGE})
@Retention(RetentionPolicy.RUNTIME)
public @interface Infrastructure {

    enum InfrastructurePhase {
        PRE,
        POST
    }

    InfrastructurePhase phase() default InfrastructurePhase.POST;

}
