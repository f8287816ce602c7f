/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.coresvc;

/** Shared objects: the stand-in has no scheduler to start. */
public class SharedObjectsSvc {

    public void loadDomainsAndStartScheduler() {
    }
}
