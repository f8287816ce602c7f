/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.access.objects.access_rulebase;

import com.velrino.management.dlecommon.ngm_api.DleObject;

public class AccessPolicyContainer extends DleObject {

    private static final long serialVersionUID = 1L;
}
