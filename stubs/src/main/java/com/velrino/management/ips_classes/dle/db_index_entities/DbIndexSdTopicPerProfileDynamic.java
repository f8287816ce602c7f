/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.ips_classes.dle.db_index_entities;

import com.velrino.management.dlecommon.ngm_api.DleObject;

/** Index entry of an IPS protection in a domain: its objId is the protection's object, with its numeric id. */
public class DbIndexSdTopicPerProfileDynamic extends DleObject {

    private static final long serialVersionUID = 1L;

    private Long protectionId;

    public Long getProtectionId() {
        return protectionId;
    }

    public void setProtectionId(Long protectionId) {
        this.protectionId = protectionId;
    }
}
