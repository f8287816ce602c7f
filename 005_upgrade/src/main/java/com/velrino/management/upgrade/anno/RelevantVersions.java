package com.velrino.management.upgrade.anno;

import com.velrino.management.upgrade.objects.CpUpgradeVersion;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Generic annotation class for defining relevant version range for a rule.
 */
@Target({ElementType.TYPE, ElementType.PACKAGE})
@Retention(RetentionPolicy.RUNTIME)
public @interface RelevantVersions {

    // Lower bound of the range. The annotation is kept at runtime so rule classes and packages can
    // be read by reflection.
    public CpUpgradeVersion fromVersion();

    // Upper bound of the range.
    public CpUpgradeVersion toVersion();

}
