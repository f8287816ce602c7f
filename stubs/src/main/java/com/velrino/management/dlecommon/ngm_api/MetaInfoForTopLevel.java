/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.dlecommon.ngm_api;

import java.io.Serializable;
import java.util.Date;

/** Who made a top-level object and when, who changed it last and when, and its lock state. */
public class MetaInfoForTopLevel implements Serializable {

    private static final long serialVersionUID = 1L;

    private String creator;
    private Date creationTime;
    private String lastModifier;
    private Date lastModifytime;
    private Boolean newObject;
    private String lockStateResponse;

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public Date getCreationTime() {
        return creationTime;
    }

    public void setCreationTime(Date creationTime) {
        this.creationTime = creationTime;
    }

    public String getLastModifier() {
        return lastModifier;
    }

    public void setLastModifier(String lastModifier) {
        this.lastModifier = lastModifier;
    }

    public Date getLastModifytime() {
        return lastModifytime;
    }

    public void setLastModifytime(Date lastModifytime) {
        this.lastModifytime = lastModifytime;
    }

    public Boolean getNewObject() {
        return newObject;
    }

    public void setNewObject(Boolean newObject) {
        this.newObject = newObject;
    }

    public String getLockStateResponse() {
        return lockStateResponse;
    }

    public void setLockStateResponse(String lockStateResponse) {
        this.lockStateResponse = lockStateResponse;
    }
}
