/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.coresvc;

/** Carries the client's connection details (certificate name, address) into the session of the current thread. */
public class ClientSessionPropagator {

    private ClientSession clientSession;

    public void setClientSession(ClientSession clientSession) {
        this.clientSession = clientSession;
    }

    public void setCertificateDnName(String certificateDnName) {
        clientSession.setCertificateDnName(certificateDnName);
    }

    public void setRemoteIpAddress(String remoteIpAddress) {
        clientSession.setRemoteIpAddress(remoteIpAddress);
    }
}
