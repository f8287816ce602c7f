/*
 * Describes how one exported revision changed a global domain's assignment: a
 * GlobalDomainAssignmentType, a work session and domain id on the peer side, and a work session
 * and domain id on the local side, along with a firstWorkSession flag. It is a plain holder, and
 * nothing ties the chosen type to which ids are set.
 */
package com.velrino.management.upgrade.objects;

import com.velrino.infrastructure.types.CPUUID;

/**
 * A global domain assignment change of an exported revision.
 */
public class GlobalDomainAssignmentExtraDataInput implements ExtraDataInputObject {

    /**
     * Is false when built with the no-argument constructor.
     */
    private boolean firstWorkSession;
    /**
     * Is null until set when built with the no-argument constructor, and null stays distinct from
     * the explicit NONE value.
     */
    private GlobalDomainAssignmentType type;
    /**
     * The peer fields and the local fields each come as a work session and domain id pair.
     */
    private CPUUID peerDomainWorkSession;
    private CPUUID peerDomainId;
    private CPUUID localWorkSession;
    private CPUUID localDomainId;

    /**
     * Leaves the type and all four ids null and the flag false.
     */
    public GlobalDomainAssignmentExtraDataInput() {
    }

    /**
     * Takes the flag, then the type, peer work session, peer domain, local work session and local
     * domain. The four CPUUID arguments share a type, so swapping any of them compiles silently.
     */
    public GlobalDomainAssignmentExtraDataInput(boolean firstWorkSession, GlobalDomainAssignmentType type, CPUUID peerDomainWorkSession, CPUUID peerDomainId, CPUUID localWorkSession, CPUUID localDomainId) {
        this.firstWorkSession = firstWorkSession;
        this.type = type;
        this.peerDomainWorkSession = peerDomainWorkSession;
        this.peerDomainId = peerDomainId;
        this.localWorkSession = localWorkSession;
        this.localDomainId = localDomainId;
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

    public CPUUID getPeerDomainWorkSession() {
        return peerDomainWorkSession;
    }

    public void setPeerDomainWorkSession(CPUUID peerDomainWorkSession) {
        this.peerDomainWorkSession = peerDomainWorkSession;
    }

    public CPUUID getPeerDomainId() {
        return peerDomainId;
    }

    public void setPeerDomainId(CPUUID peerDomainId) {
        this.peerDomainId = peerDomainId;
    }

    public CPUUID getLocalWorkSession() {
        return localWorkSession;
    }

    public void setLocalWorkSession(CPUUID localWorkSession) {
        this.localWorkSession = localWorkSession;
    }

    public CPUUID getLocalDomainId() {
        return localDomainId;
    }

    public void setLocalDomainId(CPUUID localDomainId) {
        this.localDomainId = localDomainId;
    }
}
