/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.web_api_is.utils.managers;

import com.velrino.management.coresvc.DleQueryRequest;
import com.velrino.management.coresvc.DleQueryResponse;
import com.velrino.management.coresvc.QuerySvc;

/** Runs queries of the web API through the query service. The service is set once on the bean of this class. */
public class RemoteQueryManager {

    private static QuerySvc querySvc;

    public void setQuerySvc(QuerySvc querySvc) {
        RemoteQueryManager.querySvc = querySvc;
    }

    public static DleQueryResponse query(DleQueryRequest request) {
        return querySvc.query(request);
    }
}
