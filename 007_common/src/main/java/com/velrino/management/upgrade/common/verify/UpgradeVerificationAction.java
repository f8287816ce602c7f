/*
 * Base for a corrective step: apply performs it on the environment, getActionDescription describes
 * it.
 */
package com.velrino.management.upgrade.common.verify;

import com.velrino.management.upgrade.objects.UpgradeVerificationEnvironment;

public abstract class UpgradeVerificationAction {

	public abstract void apply(UpgradeVerificationEnvironment environment);
	public abstract String getActionDescription();
}
