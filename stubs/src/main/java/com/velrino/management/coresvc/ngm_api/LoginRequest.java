/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.coresvc.ngm_api;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.dlecommon.ngm_api.ConnectionMode;

/** What a login asks for: who, into which domain, and which kind of work session. */
public class LoginRequest {

    private CPApplicationAuthenticationInfo authenticationInfo;
    private CPUUID domain;
    private String applicationName;
    private LoginWorkSessionMode workSessionMode;
    private LoginWorkSessionType workSessionType;
    private ConnectionMode connectionMode;
    private int keepAliveTimeout;

    public LoginRequest() {
    }

    public LoginRequest(CPApplicationAuthenticationInfo authenticationInfo) {
        this.authenticationInfo = authenticationInfo;
    }

    public CPApplicationAuthenticationInfo getAuthenticationInfo() {
        return authenticationInfo;
    }

    public void setAuthenticationInfo(CPApplicationAuthenticationInfo authenticationInfo) {
        this.authenticationInfo = authenticationInfo;
    }

    public CPUUID getDomain() {
        return domain;
    }

    public void setDomain(CPUUID domain) {
        this.domain = domain;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public LoginWorkSessionMode getWorkSessionMode() {
        return workSessionMode;
    }

    public void setWorkSessionMode(LoginWorkSessionMode workSessionMode) {
        this.workSessionMode = workSessionMode;
    }

    public LoginWorkSessionType getWorkSessionType() {
        return workSessionType;
    }

    public void setWorkSessionType(LoginWorkSessionType workSessionType) {
        this.workSessionType = workSessionType;
    }

    public ConnectionMode getConnectionMode() {
        return connectionMode;
    }

    public void setConnectionMode(ConnectionMode connectionMode) {
        this.connectionMode = connectionMode;
    }

    public int getKeepAliveTimeout() {
        return keepAliveTimeout;
    }

    public void setKeepAliveTimeout(int keepAliveTimeout) {
        this.keepAliveTimeout = keepAliveTimeout;
    }
}
