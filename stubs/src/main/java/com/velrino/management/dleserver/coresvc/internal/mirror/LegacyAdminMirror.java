/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.dleserver.coresvc.internal.mirror;

import com.velrino.management.dlecommon.ngm_api.MirrorObject;

/** The mirror of a legacy administrator in a domain. */
public class LegacyAdminMirror extends MirrorObject {

    private static final long serialVersionUID = 1L;
}
