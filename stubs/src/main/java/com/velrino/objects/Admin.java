/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.objects;

import com.velrino.infrastructure.types.CPUUID;

public class Admin extends UserBase {

    private AuthMethod authMethod;
    private CPUUID cpmiUserId;
    private CPUUID radiusServer;
    private CPUUID tacacsServer;

    public AuthMethod getAuthMethod() {
        return authMethod;
    }

    public void setAuthMethod(AuthMethod authMethod) {
        this.authMethod = authMethod;
    }

    public CPUUID getCpmiUserId() {
        return cpmiUserId;
    }

    public void setCpmiUserId(CPUUID cpmiUserId) {
        this.cpmiUserId = cpmiUserId;
    }

    public CPUUID getRadiusServer() {
        return radiusServer;
    }

    public void setRadiusServer(CPUUID radiusServer) {
        this.radiusServer = radiusServer;
    }

    public CPUUID getTacacsServer() {
        return tacacsServer;
    }

    public void setTacacsServer(CPUUID tacacsServer) {
        this.tacacsServer = tacacsServer;
    }

    /** How the administrator authenticates. */
    public enum AuthMethod {
        RADIUS, TACACS
    }
}
