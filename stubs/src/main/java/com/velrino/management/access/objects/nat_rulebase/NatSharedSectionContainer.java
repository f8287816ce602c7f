/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.access.objects.nat_rulebase;

import com.velrino.management.dlecommon.ngm_api.DleObject;

public class NatSharedSectionContainer extends DleObject {

    private static final long serialVersionUID = 1L;
}
