/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.blades_common.objects;

import com.velrino.management.dlecommon.ngm_api.DleObject;

/** A network object defined in the global domain and resolved in each local domain. */
public class DynamicGlobalNetworkObject extends DleObject {

    private static final long serialVersionUID = 1L;
}
