/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.dlecommon.ngm_api;

import com.velrino.infrastructure.types.CPUUID;

import java.util.Set;

/** Base of the objects stored as a whole in one blob, beside the few fields kept as columns. */
public class BlobObjectBase extends DleObjectBase implements BlobObjectBaseInt {

    private static final long serialVersionUID = 1L;

    private CPUUID domainId;
    private CPUUID folder;
    private String displayName;
    private Set<CPUUID> tags;
    private String featuresPreset;
    private MetaInfoForTopLevel metaInfo;

    public CPUUID getDomainId() {
        return domainId;
    }

    public void setDomainId(CPUUID domainId) {
        this.domainId = domainId;
    }

    public CPUUID getFolder() {
        return folder;
    }

    public void setFolder(CPUUID folder) {
        this.folder = folder;
    }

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
