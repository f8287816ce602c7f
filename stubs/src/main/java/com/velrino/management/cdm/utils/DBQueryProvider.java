/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.cdm.utils;

import com.velrino.management.dle.queries.DleQueryParamBase;
import com.velrino.management.object_store.ObjectStoreSessionImpl;

import java.util.List;

/** Runs stored queries of the store. The store is set once on the bean of this class (the method is static). */
public class DBQueryProvider {

    private static ObjectStoreSessionImpl objectStoreSession;

    public void setObjectStoreSession(ObjectStoreSessionImpl objectStoreSession) {
        DBQueryProvider.objectStoreSession = objectStoreSession;
    }

    public static List<?> runQuery(String queryName, DleQueryParamBase... params) {
        return objectStoreSession.<Object>findFieldsResultsWithParamsArrayNamedQuery(queryName, params);
    }
}
