/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.objects.classes;

import com.velrino.objects.classes.dummy.CpmiInterface;

import java.util.ArrayList;

/** An object with network interfaces. */
public interface CpmiObjectWithInterfacesInt {
    ArrayList<CpmiInterface> getInterfaces();

    void setInterfaces(ArrayList<CpmiInterface> interfaces);
}
