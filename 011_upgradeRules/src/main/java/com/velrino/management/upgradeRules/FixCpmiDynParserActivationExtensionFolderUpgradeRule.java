/*
 * Folder-fixing upgrade rule for dynamic parser activation extension objects: it reuses the
 * inherited folder assignment and changes only the class it applies to.
 */
package com.velrino.management.upgradeRules;

import com.velrino.management.upgrade.anno.Infrastructure;
import com.velrino.objects.ips_classes.CpmiDynParserActivationExtensionInt;

@Infrastructure
public class FixCpmiDynParserActivationExtensionFolderUpgradeRule extends FixFolderUpgradeRule {

	@Override
	public Class<?> appliesTo() {
		return CpmiDynParserActivationExtensionInt.class;
	}

}
