/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.blades_common.objects;

import com.velrino.management.dlecommon.ngm_api.DleObject;

/** The assignment of a policy to targets. */
public class PolicyAssignment extends DleObject {

    private static final long serialVersionUID = 1L;
}
