/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.coresvc;

import com.velrino.objects.Admin;

/** The client of the current session: who logged in, from where and on whose behalf. */
public class ClientSession {

    /** The application and address a session acts for. */
    public static class OnBehalfOfContext {

        private final String onBehalfOfApplication;
        private final String onBehalfOfIp;

        public OnBehalfOfContext(String onBehalfOfApplication, String onBehalfOfIp) {
            this.onBehalfOfApplication = onBehalfOfApplication;
            this.onBehalfOfIp = onBehalfOfIp;
        }

        public String getOnBehalfOfApplication() {
            return onBehalfOfApplication;
        }

        public String getOnBehalfOfIp() {
            return onBehalfOfIp;
        }
    }

    private Admin admin;
    private String applicationName;
    private String remoteIpAddress;
    private String certificateDnName;
    private OnBehalfOfContext onBehalfOfContext;

    public Admin getAdmin() {
        return admin;
    }

    public void setAdmin(Admin admin) {
        this.admin = admin;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public String getRemoteIpAddress() {
        return remoteIpAddress;
    }

    public void setRemoteIpAddress(String remoteIpAddress) {
        this.remoteIpAddress = remoteIpAddress;
    }

    public void setCertificateDnName(String certificateDnName) {
        this.certificateDnName = certificateDnName;
    }

    public OnBehalfOfContext getOnBehalfOfContext() {
        return onBehalfOfContext;
    }

    public void setOnBehalfOfContext(OnBehalfOfContext onBehalfOfContext) {
        this.onBehalfOfContext = onBehalfOfContext;
    }
}
