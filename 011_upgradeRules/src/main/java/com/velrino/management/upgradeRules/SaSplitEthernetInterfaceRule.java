/*
 * Runs the inherited SaSplitLinksReplacementRule handling, unchanged, for NetworkInterface objects
 * in the PRE infrastructure phase.
 */
package com.velrino.management.upgradeRules;

import com.velrino.management.cdm.objects.interfaces.NetworkInterface;
import com.velrino.management.upgrade.anno.Infrastructure;

@Infrastructure(phase=Infrastructure.InfrastructurePhase.PRE)
public class SaSplitEthernetInterfaceRule extends SaSplitLinksReplacementRule{

	@Override
	public Class<?> appliesTo() {
		return NetworkInterface.class;
	}
}
