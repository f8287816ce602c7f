/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.objects.classes;

/** An object with an IPv4 and IPv6 address. */
public interface CpmiObjectWithIpaddrInt {
    String getIpaddr();

    void setIpaddr(String ipaddr);

    void setIpaddr6(String ipaddr6);
}
