/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.coresvc.annotations.objcrud;

import com.velrino.management.coresvc.ObjectCrudSvc;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** A bean (by class name) called when an object of the annotated class is updated. */
@Retention(RetentionPolicy.RUNTIME)
public @interface OnUpdateTrigger {

    String handlerBeanClass();

    ObjectCrudSvc.UpdatePhase updatePhase();

    ObjectCrudSvc.UpgradeBehavior upgradeBehavior();
}
