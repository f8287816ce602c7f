/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.objects.base_classes;

import com.velrino.management.dlecommon.ngm_api.DleObject;

public class FwParsersConfiguration extends DleObject {
}
