/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.coresvc;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.dle.queries.DleQueryParamBase;
import com.velrino.management.dlecommon.ngm_api.DleObject;
import com.velrino.management.object_store.ObjectStoreSessionImpl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs stored queries on the store (see {@link ObjectStoreSessionImpl#runNamedQuery}). A query request names
 * no class; when its text is not at hand, the class is the one a parameter names by class name, if any.
 */
public class QuerySvc {

    private ObjectStoreSessionImpl objectStoreSession;

    public void setObjectStoreSession(ObjectStoreSessionImpl objectStoreSession) {
        this.objectStoreSession = objectStoreSession;
    }

    public DleQueryResponse query(DleQueryRequest request) {
        return new DleQueryResponse(run(request));
    }

    public RawQueryResponse queryRawObjects(DleQueryRequest request) {
        return new RawQueryResponse(run(request));
    }

    private List<Object> run(DleQueryRequest request) {
        Map<String, Object> params = new LinkedHashMap<>();
        Class<Object> named = null;
        for (DleQueryParamBase p : request.getDleQueryParams()) {
            params.put(p.getName(), p.getValue());
            if (named == null && p.getValue() instanceof String) {
                named = dleClass((String) p.getValue());
            }
        }
        return objectStoreSession.runNamedQuery(named, request.getQueryId(), params, 0, request.getLimit());
    }

    /** The stored-object class of that name, or null when the text names none. */
    static Class<Object> dleClass(String className) {
        try {
            Class<?> c = Class.forName(className);
            return DleObject.class.isAssignableFrom(c) ? (Class<Object>) c : null;
        } catch (ClassNotFoundException | LinkageError e) {
            return null;
        }
    }

    /** The objects of the class that belong to the domain. */
    public <T> Iterable<T> buildCriteriaQueryByDomainAndReturnCursor(Class<T> type, CPUUID domain, boolean isReadOnly) {
        List<T> result = new ArrayList<>();
        for (T o : objectStoreSession.allOfClass(type)) {
            if (o instanceof DleObject && domain != null && domain.equals(((DleObject) o).getDomainId())) {
                result.add(o);
            }
        }
        return result;
    }

    public <T> Iterable<T> buildNamedQueryByDomainAndReturnCursor(Class<T> type, String queryName, Map<String, ?> params,
            boolean isReadOnly) {
        return objectStoreSession.runNamedQuery(type, queryName, params, 0, -1);
    }

    /** Cursors of the in-memory store are plain lists: nothing to release. */
    public void closeCursor(Iterable<?> cursor) {
    }
}
