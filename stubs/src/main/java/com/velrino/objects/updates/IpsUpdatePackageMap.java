/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.objects.updates;

import com.velrino.management.dlecommon.ngm_api.CheckPointFile;
import com.velrino.management.dlecommon.ngm_api.DleObject;

public class IpsUpdatePackageMap extends DleObject {

    private Integer ipsPackageVersion;
    private CheckPointFile packageFile;
    private String comments;

    public Integer getIpsPackageVersion() {
        return ipsPackageVersion;
    }

    public void setIpsPackageVersion(Integer ipsPackageVersion) {
        this.ipsPackageVersion = ipsPackageVersion;
    }

    public CheckPointFile getPackageFile() {
        return packageFile;
    }

    public void setPackageFile(CheckPointFile packageFile) {
        this.packageFile = packageFile;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }
}
