/*
 * Folder-fixing upgrade rule for protocol objects, which inherits all folder assignment from
 * FixFolderUpgradeRule.
 */
package com.velrino.management.upgradeRules;

import com.velrino.management.upgrade.anno.Infrastructure;
import com.velrino.objects.classes.CpmiProtocolInt;

@Infrastructure
public class FixProtocolFolderUpgradeRule extends FixFolderUpgradeRule {

	@Override
	public Class<?> appliesTo() {
		return CpmiProtocolInt.class;
	}

}
