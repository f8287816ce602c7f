/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.coresvc;

/** The cloud application service: the stand-in has no tunnel to the cloud to verify and calls no outside address. */
public class CloudAppSvc {

    public void verifyTunnel(boolean refresh) {
    }
}
