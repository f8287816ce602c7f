/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.cloud.objects.proxy_objects;

/** Kinds of connection properties of a cloud management server; the sensitive ones are kept hidden. */
public enum NgmCmsConnectionPropertyTypes {
    HOSTNAME(false),
    USERNAME(false),
    PASSWORD(true),
    SECRET_KEY(true);

    private final boolean sensitive;

    NgmCmsConnectionPropertyTypes(boolean sensitive) {
        this.sensitive = sensitive;
    }

    public boolean isSensitive() {
        return sensitive;
    }
}
