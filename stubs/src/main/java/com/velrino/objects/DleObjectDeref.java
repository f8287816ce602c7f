/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.objects;

import com.velrino.management.dlecommon.ngm_api.BlobOnlyInfo;
import com.velrino.management.dlecommon.ngm_api.DleObject;

public class DleObjectDeref extends DleObject {

    private String fwset;
    private BlobOnlyInfo blobOnlyInfo;
    private String objClass;

    public String getFwset() {
        return fwset;
    }

    public void setFwset(String fwset) {
        this.fwset = fwset;
    }

    public BlobOnlyInfo getBlobOnlyInfo() {
        return blobOnlyInfo;
    }

    public void setBlobOnlyInfo(BlobOnlyInfo blobOnlyInfo) {
        this.blobOnlyInfo = blobOnlyInfo;
    }

    public String getObjClass() {
        return objClass;
    }

    public void setObjClass(String objClass) {
        this.objClass = objClass;
    }
}
