/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.cloud.services;

import com.velrino.management.cloud.objects.proxy_objects.NgmCmsConnectionPropertyTypes;

/** Helpers for cloud management server objects. */
public class CloudUtilsSvc {

    /** Whether values of this kind of property are kept hidden. */
    public boolean isSensitiveField(NgmCmsConnectionPropertyTypes type) {
        return type != null && type.isSensitive();
    }
}
