/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.dle.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Describes how a data object type is stored and who may read or write it. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DleType {

    /** The kind of table the objects of the type are kept in. */
    enum TableType {
        OS,
        NON_OS
    }

    String readPermission() default "";

    String writePermission() default "";

    boolean auditLogObjectCrudOperations() default false;

    boolean storedInDataBase() default false;

    boolean systemObject() default false;

    boolean blobOnly() default false;

    TableType tableType() default TableType.OS;
}
