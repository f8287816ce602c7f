/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.objects.classes.dummy;

public class CpmiVsxClusterNetobj extends CpmiObjectCkp {
}
