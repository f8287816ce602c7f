/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.dlecommon.ngm_api;

import com.velrino.infrastructure.types.CPUUID;

import java.util.HashSet;
import java.util.Set;

/** A work session: the changes of one administrator, published together. */
public class WorkSession extends DleObject {

    private static final long serialVersionUID = 1L;

    /** The state of a work session. */
    public enum State {
        OPEN
    }

    private String applicationName;
    private String comments;
    private State state;
    private Set<CPUUID> domainIds;
    private Set<DomainWorkSession> domainWorkSessions = new HashSet<DomainWorkSession>();

    public String getApplicationName() {
        return applicationName;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public Set<CPUUID> getDomainIds() {
        return domainIds;
    }

    public void setDomainIds(Set<CPUUID> domainIds) {
        this.domainIds = domainIds;
    }

    public Set<DomainWorkSession> getDomainWorkSessions() {
        return domainWorkSessions;
    }

    public void setDomainWorkSessions(Set<DomainWorkSession> domainWorkSessions) {
        this.domainWorkSessions = domainWorkSessions;
    }
}
