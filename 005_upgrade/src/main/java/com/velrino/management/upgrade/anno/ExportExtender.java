package com.velrino.management.upgrade.anno;

import com.velrino.management.dlecommon.ngm_api.DomainType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a bean that extends the export of the domains with the given ids or of the given types.
 */
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface ExportExtender {

    String[] relevantDomainIds() default {};

    DomainType[] relevantDomainTypes() default {};

}
