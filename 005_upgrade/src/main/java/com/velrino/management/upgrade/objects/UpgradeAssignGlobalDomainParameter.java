/*
 * Base class for the data a global domain assignment provider exports for one assignment change
 * and later imports. Subclasses such as the policy parameter add their own fields, and the
 * class-name type info writes the concrete class into the JSON, so reading it back yields that
 * subclass rather than this base. The provider class name comes from the one-argument constructor
 * or its setter. The other fields describe the assignment: its type, the global and local domain
 * uids, whether it is the first work session, and the previous and new global and current local
 * work sessions.
 */
package com.velrino.management.upgrade.objects;

import com.velrino.infrastructure.types.CPUUID;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * What a global domain assignment provider exports for one assignment change of a local domain,
 * and imports again with the provider of the class named in globalDomainAssignmentProviderClassName.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
public class UpgradeAssignGlobalDomainParameter {

    private String globalDomainAssignmentProviderClassName;
    private boolean firstWorkSession;
    private GlobalDomainAssignmentType type;
    private CPUUID globalDomain;
    private CPUUID localDomain;
    private CPUUID newGlobalWorkSession;
    private CPUUID prevGlobalWorkSession;
    private CPUUID currLocalWorkSession;

    /**
     * Lets the JSON reader build an instance, leaving every uid, the name and the type null and
     * the flag false.
     */
    public UpgradeAssignGlobalDomainParameter() {
    }

    public UpgradeAssignGlobalDomainParameter(String globalDomainAssignmentProviderClassName) {
        this.globalDomainAssignmentProviderClassName = globalDomainAssignmentProviderClassName;
    }

    public String getGlobalDomainAssignmentProviderClassName() {
        return globalDomainAssignmentProviderClassName;
    }

    public void setGlobalDomainAssignmentProviderClassName(String globalDomainAssignmentProviderClassName) {
        this.globalDomainAssignmentProviderClassName = globalDomainAssignmentProviderClassName;
    }

    public boolean isFirstWorkSession() {
        return firstWorkSession;
    }

    public void setFirstWorkSession(boolean firstWorkSession) {
        this.firstWorkSession = firstWorkSession;
    }

    public GlobalDomainAssignmentType getType() {
        return type;
    }

    public void setType(GlobalDomainAssignmentType type) {
        this.type = type;
    }

    public CPUUID getGlobalDomain() {
        return globalDomain;
    }

    public void setGlobalDomain(CPUUID globalDomain) {
        this.globalDomain = globalDomain;
    }

    public CPUUID getLocalDomain() {
        return localDomain;
    }

    public void setLocalDomain(CPUUID localDomain) {
        this.localDomain = localDomain;
    }

    public CPUUID getNewGlobalWorkSession() {
        return newGlobalWorkSession;
    }

    public void setNewGlobalWorkSession(CPUUID newGlobalWorkSession) {
        this.newGlobalWorkSession = newGlobalWorkSession;
    }

    public CPUUID getPrevGlobalWorkSession() {
        return prevGlobalWorkSession;
    }

    public void setPrevGlobalWorkSession(CPUUID prevGlobalWorkSession) {
        this.prevGlobalWorkSession = prevGlobalWorkSession;
    }

    public CPUUID getCurrLocalWorkSession() {
        return currLocalWorkSession;
    }

    public void setCurrLocalWorkSession(CPUUID currLocalWorkSession) {
        this.currLocalWorkSession = currLocalWorkSession;
    }

    @Override
    public String toString() {
        // Prints only the provider name, the type and both domain uids, not the work session
        // fields; getClass gives the runtime subclass, so a policy parameter prints as
        // UpgradeAssignPolicyParameter{provider=..., type=..., globalDomain=..., localDomain=...}.
        return getClass().getSimpleName() + "{provider=" + globalDomainAssignmentProviderClassName + ", type=" + type
                + ", globalDomain=" + globalDomain + ", localDomain=" + localDomain + '}';
    }
}
