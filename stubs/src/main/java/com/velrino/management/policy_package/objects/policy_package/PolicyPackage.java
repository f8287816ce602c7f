/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.policy_package.objects.policy_package;

import com.velrino.management.dlecommon.ngm_api.DleObject;

public class PolicyPackage extends DleObject {

    private static final long serialVersionUID = 1L;
}
