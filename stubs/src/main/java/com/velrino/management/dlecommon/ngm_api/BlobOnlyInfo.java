/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.dlecommon.ngm_api;

import com.velrino.infrastructure.types.CPUUID;

import java.io.Serializable;
import java.util.Set;

/** The fields of a blob-only object that the database keeps as columns beside the blob. */
public class BlobOnlyInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String displayName;
    private Set<CPUUID> tags;
    private String featuresPreset;
    private MetaInfoForTopLevel metaInfo;

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public Set<CPUUID> getTags() {
        return tags;
    }

    public void setTags(Set<CPUUID> tags) {
        this.tags = tags;
    }

    public String getFeaturesPreset() {
        return featuresPreset;
    }

    public void setFeaturesPreset(String featuresPreset) {
        this.featuresPreset = featuresPreset;
    }

    public MetaInfoForTopLevel getMetaInfo() {
        return metaInfo;
    }

    public void setMetaInfo(MetaInfoForTopLevel metaInfo) {
        this.metaInfo = metaInfo;
    }
}
