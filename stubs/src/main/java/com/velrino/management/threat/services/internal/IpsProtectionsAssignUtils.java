/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.threat.services.internal;

import com.velrino.management.object_store.ObjectStoreSessionImpl;
import com.velrino.objects.threat_rulebase.ThreatBladeAssignment;

import java.util.List;

/** Reads how IPS protections are assigned to domains. */
public class IpsProtectionsAssignUtils {

    private ObjectStoreSessionImpl objectStoreSession;

    public void setObjectStoreSession(ObjectStoreSessionImpl objectStoreSession) {
        this.objectStoreSession = objectStoreSession;
    }

    /**
     * The threat blade assignment settings that the current domain sees; null when it has none.
     *
     * @param copy hand back a copy instead of the stored object
     */
    public ThreatBladeAssignment loadCurrentAssignmentProperties(boolean copy) {
        List<ThreatBladeAssignment> found = objectStoreSession.visibleOfClass(ThreatBladeAssignment.class);
        if (found.isEmpty()) {
            return null;
        }
        return copy ? ObjectStoreSessionImpl.copyOf(found.get(0)) : found.get(0);
    }

    /**
     * Whether a reassignment needs the difference of the global domain's protections: only when IPS
     * updates were managed before and still are (otherwise the assignment is made or removed whole).
     */
    public boolean isDiffNeededForReassign(boolean prevManageIps, boolean currManageIps) {
        return prevManageIps && currManageIps;
    }
}
