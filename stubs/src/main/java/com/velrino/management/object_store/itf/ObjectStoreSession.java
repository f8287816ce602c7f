/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.object_store.itf;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.dle.queries.DleQueryParamBase;
import com.velrino.management.dlecommon.ngm_api.InternalFile;
import com.velrino.objects.Folder;

import java.io.InputStream;
import java.util.Collection;
import java.util.List;

import javax.persistence.Query;

import org.postgresql.largeobject.LargeObject;

/** The object store of the current session: objects by class, domain and id, and its stored queries. */
public interface ObjectStoreSession {

    /** Makes the given domain the current one and returns the domain that was current before. */
    CPUUID switchDomain(CPUUID domainUid);

    <T> List<T> findWithNamedQuery(Class<T> returnType, String queryName);

    <T> List<T> findResultsWithParamsArrayNamedQuery(Class<T> returnType, String queryName, DleQueryParamBase... params);

    <T> List<T> findResultsWithParamsArrayNamedQuery(Class<T> returnType, boolean useNonTransactional, String queryName,
            DleQueryParamBase... params);

    <T> List<T> findResultsWithParamsArrayNamedQuery(Class<T> returnType, String queryName, int offset, int limit,
            DleQueryParamBase... params);

    <T> T findSingleResultWithOneParamNamedQuery(Class<T> returnType, String queryName, String paramName, Object paramValue);

    <T> T findSingleResultWithTwoParamsNamedQuery(Class<T> returnType, String queryName, String param1Name,
            Object param1Value, String param2Name, Object param2Value);

    <T> List<T> findFieldsResultsWithParamsArrayNamedQuery(String queryName, DleQueryParamBase... params);

    <T> List<T> findFieldsResultsWithOneParamNamedQuery(String queryName, String paramName, Object paramValue);

    Object findFieldSingleResultNamedQuery(String queryName);

    Object findFieldSingleResultWithOneParamNamedQuery(String queryName, String paramName, Object paramValue);

    <T> List<T> getObjectsByClassAndIds(Class<T> type, Collection<CPUUID> ids, boolean cloneNeeded);

    Query createNamedQuery(String queryName);

    Query createNativeQuery(String sql);

    CPUUID readFolderIdByPath(String path);

    Folder readFolderById(CPUUID uid);

    Folder getFolderById(CPUUID uid);

    void storeLargeObj(InputStream data, long length, InternalFile internalFile);

    LargeObject getLargeObj(InternalFile internalFile);
}
