/*
 * Runs the inherited SaSplitLinksReplacementRule handling, unchanged, for GatewayNetwork objects
 * in the PRE infrastructure phase.
 */
package com.velrino.management.upgradeRules;

import com.velrino.management.cdm.objects.network.GatewayNetwork;
import com.velrino.management.upgrade.anno.Infrastructure;

@Infrastructure(phase=Infrastructure.InfrastructurePhase.PRE)
public class SaSplitGatewayNetworkRule extends SaSplitLinksReplacementRule {

	@Override
	public Class<?> appliesTo() {
		return GatewayNetwork.class;
	}
}
