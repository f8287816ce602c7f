/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.objects.classes.dummy;

import com.velrino.objects.classes.CpmiClusterMemberInt;

public class CpmiUtmClusterMember extends CpmiObjectCkp implements CpmiClusterMemberInt {
}
