/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.blades_common.coresvc;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.dle.queries.DleQueryParamBase;
import com.velrino.management.dlecommon.ngm_api.DleObject;
import com.velrino.management.object_store.ObjectStoreSessionImpl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Runs stored queries of the blades on the store: object ids or raw values. */
public class QueryCommonSvc {

    private ObjectStoreSessionImpl objectStoreSession;

    public void setObjectStoreSession(ObjectStoreSessionImpl objectStoreSession) {
        this.objectStoreSession = objectStoreSession;
    }

    /** The ids the query gives: of the objects it answers, or the id values it selects. */
    public List<CPUUID> queryUid(String queryName, DleQueryParamBase... params) {
        List<CPUUID> ids = new ArrayList<>();
        for (Object o : rawQueryWithParams(queryName, params)) {
            if (o instanceof DleObject) {
                ids.add(((DleObject) o).getObjId());
            } else if (o instanceof CPUUID) {
                ids.add((CPUUID) o);
            }
        }
        return ids;
    }

    public List<Object> rawQueryWithParams(String queryName, DleQueryParamBase... params) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (DleQueryParamBase p : params) {
            map.put(p.getName(), p.getValue());
        }
        return objectStoreSession.runNamedQuery(null, queryName, map, 0, -1);
    }
}
