/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.objects.classes.dummy;

import com.velrino.management.dlecommon.ngm_api.DleObject;
import com.velrino.objects.classes.CpmiCpLicenseInt;

public class CpmiCpLicense extends DleObject implements CpmiCpLicenseInt {
}
