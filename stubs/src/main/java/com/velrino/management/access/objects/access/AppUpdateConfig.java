/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.access.objects.access;

import com.velrino.management.dlecommon.ngm_api.DleObject;

/** Application-update settings of a domain: the release of its application data. */
public class AppUpdateConfig extends DleObject {

    private static final long serialVersionUID = 1L;

    private String lastModifiedRelease;

    public String getLastModifiedRelease() {
        return lastModifiedRelease;
    }

    public void setLastModifiedRelease(String lastModifiedRelease) {
        this.lastModifiedRelease = lastModifiedRelease;
    }
}
