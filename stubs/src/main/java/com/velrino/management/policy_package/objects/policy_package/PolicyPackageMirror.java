/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.policy_package.objects.policy_package;

import com.velrino.management.dlecommon.ngm_api.MirrorObject;

/** Copy of a policy package of another domain. */
public class PolicyPackageMirror extends MirrorObject {

    private static final long serialVersionUID = 1L;
}
