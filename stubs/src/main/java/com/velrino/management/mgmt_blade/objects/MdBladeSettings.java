/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.mgmt_blade.objects;

import java.io.Serializable;

/** The multi-domain settings of a server: the kind of server it is. */
public class MdBladeSettings implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The kind of server. */
    public enum ServerType {
        SMC
    }

    private ServerType serverType;

    public ServerType getServerType() {
        return serverType;
    }

    public void setServerType(ServerType serverType) {
        this.serverType = serverType;
    }
}
