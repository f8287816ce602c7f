/*
 * Declares the persistence operations that upgrade code calls on the object store. These cover
 * building JPA named, native and criteria queries, running named queries with parameter arrays,
 * reading and incrementing domain versions, and creating, switching and connecting domains. They
 * also cover tagging revisions, reading folders by id or path, and raising or cancelling
 * system-admin permissions. Only signatures are declared, so what each call does rests with the
 * implementing class.
 */
package com.velrino.management.upgrade.common.itf;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.dle.queries.DleQueryParamBase;
import com.velrino.objects.Folder;

import java.util.List;

import javax.persistence.Query;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;

public interface ObjectStoreUpgradeInterface {

    /**
     * The name and value form one JPA query hint pair; in EclipseLink, maintain-cache set to false
     * keeps query results from being used to maintain its cache.
     */
    public static final String EL_READONLY_PROP_NAME = "eclipselink.maintain-cache";
    public static final String EL_READONLY_PROP_VALUE =
            "false";

    int getDomainVersion(CPUUID cpuuid);

    Query createNamedQuery(String queryName);

    Query createNativeQuery(String queryString);

    <T> TypedQuery<T> createNamedQuery(String queryName, Class<T> type);

    void incCurrentDomainVersion();

    public CPUUID tagRevision(String label);

    public CPUUID switchDomain(CPUUID domainUid);

    public <T> java.util.List<T> findResultsWithParamsArrayNamedQuery(java.lang.Class<T> returnType,
            java.lang.String queryName, DleQueryParamBase... params);

    /**
     * Same as the overload above plus a useNonTransactional flag; the varargs come last, so params
     * may be left out.
     */
    public <T> java.util.List<T> findResultsWithParamsArrayNamedQuery(java.lang.Class<T> returnType, boolean useNonTransactional,
            java.lang.String queryName, DleQueryParamBase... params);

    public Folder readFolderById(CPUUID uid);

    public Folder getFolderById(CPUUID uid);

    public <T> T findSingleResultWithTwoParamsNamedQuery(java.lang.Class<T> returnType, java.lang.String queryName,
            java.lang.String param1Name, java.lang.Object param1Value, java.lang.String param2Name, java.lang.Object param2Value);

    public boolean elevatePermissionsToSystemAdmin();

    public void cancelSystemAdminPermissionsElevation();

    public void createDomainSequence(CPUUID domainUid);

    public void createDomain(CPUUID domainUid);

    public void connectDomains(CPUUID parentUid, CPUUID childUid, int order);

    public CPUUID readFolderIdByPath(String path);

    public void reloadPermissions();

    /**
     * Returns an Iterable over the query's results; isSharedSession picks which session the cursor
     * is opened on.
     */
    public <T> Iterable<T> getCursor(Query query, boolean isSharedSession);

    public CriteriaBuilder getCriteriaBuilder();

    public <T> TypedQuery<T> createQuery(CriteriaQuery criteria);

}
