/*
 * Runtime-retained annotation, usable only on types, that declares when a verification class
 * applies: the action phases it runs in, plus filters on setup, HA state, upgrade method and
 * source version.
 */
package com.velrino.management.upgrade.common.verify.anno;

import com.velrino.management.upgrade.common.verify.UpgradeMethod;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationActionPhase;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationHaState;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationSetup;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(value = {ElementType.TYPE })
@Retention(value = RetentionPolicy.RUNTIME)
public @interface RunVerification {

	// Only phase lacks a default and must be given at every use; setup, haState and method fall
	// back to their ALL constant when omitted.
	public UpgradeVerificationActionPhase[] phase();
	public UpgradeVerificationSetup[] setup() default UpgradeVerificationSetup.ALL;
	public UpgradeVerificationHaState[] haState() default UpgradeVerificationHaState.ALL;
	public UpgradeMethod[] method() default UpgradeMethod.ALL;
	// Defaults to a RunVersionRelevancy with every member left at its own default.
	public RunVersionRelevancy sourceVersion() default @RunVersionRelevancy;
}
