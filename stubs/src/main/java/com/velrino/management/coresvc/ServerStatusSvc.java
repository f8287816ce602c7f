/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.coresvc;

/** Whether the server has finished starting: the in-memory stand-in is ready once it is created. */
public class ServerStatusSvc {

    public boolean isServerReady() {
        return true;
    }
}
