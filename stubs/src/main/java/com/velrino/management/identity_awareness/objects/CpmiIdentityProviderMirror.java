/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.identity_awareness.objects;

import com.velrino.management.dlecommon.ngm_api.MirrorObject;

/** Copy of an identity provider of another domain. */
public class CpmiIdentityProviderMirror extends MirrorObject {

    private static final long serialVersionUID = 1L;
}
