/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.coresvc.diff;

import com.velrino.infrastructure.types.CPUUID;

import java.util.ArrayList;
import java.util.List;

/** A request for the changes between two work sessions, answered by each of its handlers. */
public class DiffRequest {

    /** A diff handler taking part in a diff request. */
    public static class DiffHandlerPair {

        private final Object handler;

        public DiffHandlerPair(Object handler) {
            this.handler = handler;
        }

        public Object getHandler() {
            return handler;
        }
    }

    private final CPUUID fromSessionId;
    private final CPUUID toSessionId;
    private final List<DiffHandlerPair> diffHandlerPairs;

    public DiffRequest(CPUUID fromSessionId, CPUUID toSessionId, List<DiffHandlerPair> diffHandlerPairs) {
        this.fromSessionId = fromSessionId;
        this.toSessionId = toSessionId;
        this.diffHandlerPairs = new ArrayList<>(diffHandlerPairs);
    }

    public CPUUID getFromSessionId() {
        return fromSessionId;
    }

    public CPUUID getToSessionId() {
        return toSessionId;
    }

    public List<DiffHandlerPair> getDiffHandlerPairs() {
        return diffHandlerPairs;
    }
}
