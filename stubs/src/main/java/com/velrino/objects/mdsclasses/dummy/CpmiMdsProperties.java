/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.objects.mdsclasses.dummy;

import com.velrino.management.dlecommon.ngm_api.DleObject;

public class CpmiMdsProperties extends DleObject {
}
