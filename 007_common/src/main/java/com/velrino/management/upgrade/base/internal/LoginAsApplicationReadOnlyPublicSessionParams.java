/*
 * Plain bean for the JSON arguments of this login, filled through its setters; an absent timeout
 * key leaves the int at 0 and absent string keys leave the domain id and application name null.
 */
package com.velrino.management.upgrade.base.internal;

/**
 * JSON parameters of a read-only public session login as an application.
 */
public class LoginAsApplicationReadOnlyPublicSessionParams {

    private String domainId;
    private String applicationName;
    private int timeout;

    public String getDomainId() {
        return domainId;
    }

    public void setDomainId(String domainId) {
        this.domainId = domainId;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }
}
