/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.mgmt_blade.objects;

import java.io.Serializable;

/**
 * A request to create a domain server again on the named multi-domain server, for a domain being
 * recovered.
 */
public class CreateDomainRecoveryRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String domain;
    private final String mdsName;
    private final String domainName;
    private final boolean active;
    private final boolean overwrite;
    private final String comments;
    private final boolean suppressTask;

    public CreateDomainRecoveryRequest(String domain, String mdsName, String domainName, boolean active,
                                       boolean overwrite, String comments, boolean suppressTask) {
        this.domain = domain;
        this.mdsName = mdsName;
        this.domainName = domainName;
        this.active = active;
        this.overwrite = overwrite;
        this.comments = comments;
        this.suppressTask = suppressTask;
    }

    public String getDomain() {
        return domain;
    }

    public String getMdsName() {
        return mdsName;
    }

    public String getDomainName() {
        return domainName;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isOverwrite() {
        return overwrite;
    }

    public String getComments() {
        return comments;
    }

    public boolean isSuppressTask() {
        return suppressTask;
    }
}
