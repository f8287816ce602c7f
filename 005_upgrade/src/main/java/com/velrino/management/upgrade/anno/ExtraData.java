package com.velrino.management.upgrade.anno;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Put on an extra data configuration class: names the handler classes that export and import
 * the items of that class.
 */
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface ExtraData {

    String exportHandler() default "";

    String importHandler() default "";

}
