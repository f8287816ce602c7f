/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.object_store.entities;

import com.velrino.management.dlecommon.ngm_api.DleObject;

/** Base of the stored records that are not objects of the domains' object model. */
public class NonOsObject extends DleObject {

    private static final long serialVersionUID = 1L;
}
