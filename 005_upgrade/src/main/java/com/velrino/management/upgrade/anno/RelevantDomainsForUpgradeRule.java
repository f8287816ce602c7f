package com.velrino.management.upgrade.anno;

import com.velrino.management.dlecommon.ngm_api.DomainType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Limits an upgrade rule to the domains of the given types and to the domains with the given ids.
 */
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface RelevantDomainsForUpgradeRule {

    DomainType[] releventDomainsByType() default {};

    String[] releventDomainsByUID() default {};

}
