/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.access.objects.access;

import com.velrino.management.dlecommon.ngm_api.DleObject;

public class VPNCommunity extends DleObject {

    private static final long serialVersionUID = 1L;
}
