/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.objects;

import com.velrino.management.dlecommon.ngm_api.DleObject;

public class Folder extends DleObject {

    private String fullPath;

    public String getFullPath() {
        return fullPath;
    }

    public void setFullPath(String fullPath) {
        this.fullPath = fullPath;
    }
}
