/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.dlecommon.ngm_api;

/** A top-level stored object (one the user sees and edits), with its meta information. */
public class CheckPointObject extends DleObject {

    private static final long serialVersionUID = 1L;

    private String displayName;
    private MetaInfoForTopLevel metaInfo;

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public MetaInfoForTopLevel getMetaInfo() {
        return metaInfo;
    }

    public void setMetaInfo(MetaInfoForTopLevel metaInfo) {
        this.metaInfo = metaInfo;
    }
}
