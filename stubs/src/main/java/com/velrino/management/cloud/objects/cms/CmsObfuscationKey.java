/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.cloud.objects.cms;

import com.velrino.management.dlecommon.ngm_api.DleObject;

/** Key that the server uses to hide sensitive connection values of cloud management servers. */
public class CmsObfuscationKey extends DleObject {

    private static final long serialVersionUID = 1L;

    private String privateKey;

    public String getPrivateKey() {
        return privateKey;
    }

    public void setPrivateKey(String privateKey) {
        this.privateKey = privateKey;
    }
}
