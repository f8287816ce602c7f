/*
 * Reads work session records for a domain through versionIndependentInterface cursors and
 * psqlUtils SQL queries. The two @Transactional entry points hand their bodies to
 * TransactionRetryAspect through the closure classes. Each body wraps its query in
 * AnnotationTransactionAspect before, afterThrowing, afterReturning and after advice.
 * getWorkSessions and the domain work session body map cursor rows by object id, then emit them in
 * the order of a separate id list, dropping ids that have no row. For the APPI and LOG domains the
 * readers can cut the result down to its last session. Both setters must run before any read.
 */
package com.velrino.management.upgrade.export.internal;

import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.coresvc.annotations.SyncReadOperation;
import com.velrino.management.dle.aspects.TransactionRetryAspect;
import com.velrino.management.dlecommon.ngm_api.DomainWorkSession;
import com.velrino.management.dlecommon.ngm_api.WorkSession;
import com.velrino.management.objects_constants.ObjectsConstants;
import com.velrino.management.upgrade.VersionIndependentInterface;
import com.velrino.management.upgrade.common.PsqlUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.aspectj.AnnotationTransactionAspect;

public class WorkSessionUtils {
    private PsqlUtils psqlUtils;
    private VersionIndependentInterface versionIndependentInterface;

    /**
     * Decoded once, during class initialisation, before the static block that fills stringTable.
     */
    public static final String sessionTag = decodeString(stringToChars(""));

    public void setPsqlUtils(PsqlUtils psqlUtils) {
        this.psqlUtils = psqlUtils;
    }

    public void setVersionIndependentInterface(VersionIndependentInterface versionIndependentInterface) {
        this.versionIndependentInterface = versionIndependentInterface;
    }

    /**
     * The answer depends on whether the table named by entry 34 exists; nothing caches it, so each
     * call asks psqlUtils again.
     */
    public boolean isDomainWorkSessionSupported() {
        return psqlUtils.isTableExist(stringTable[34]);
    }

    private List<CPUUID> getWorkSessionIdsByDomainId(CPUUID domainId) {
        String query;
        if (isDomainWorkSessionSupported()) {
            // With the domain table present, the SQL is entry 28, then the domain id's string
            // form, then entry 29, then entry 27.
            query = new StringBuilder(stringTable[28]).append(domainId).append(stringTable[29]).append(stringTable[27]).toString();
        } else {
            query = new StringBuilder(stringTable[31]).append(domainId).append("").append(stringTable[30]).toString();
        }
        // The returned ids come back in the order the query yields them.
        return psqlUtils.getDleObjectIdsByQuery(query);
    }

    @Transactional
    @SyncReadOperation
    public List<WorkSession> getAllWorkSessionsDo(String query, Map<String, Object> namedParams) {
        // The state array order must match the casts in WorkSessionUtils$AjcClosure1.run. The
        // retry aspect receives the closure rather than the result, so the transactional body can
        // be run again.
        return (List) TransactionRetryAspect.aspectOf().aroundOperation(new WorkSessionUtils$AjcClosure1(new Object[] { this, query, namedParams, Factory.makeJP(getAllWorkSessionsDoStaticPart, this, this, query, namedParams) }).linkClosureAndJoinPoint(69648));
    }

    /**
     * Queries with entry 10 by default. For the APPI or LOG domain, or when shouldCatchTheLatest
     * is set, the server version decides the outcome. If it equals entry 13, the default query
     * runs and only its last row is kept; any other version switches to query 12 and keeps all
     * rows. For example, LOG_DOMAIN with a matching version and three rows returns only the third.
     * domainId must not be null, because equals is called on it.
     */
    public List<WorkSession> getAllWorkSessionsDo(CPUUID domainId, boolean shouldCatchTheLatest) {
        Map<String, Object> namedParams = new HashMap<>();
        namedParams.put(stringTable[6], domainId);

        TdLog.info(stringTable[5], domainId, shouldCatchTheLatest);
        String query = stringTable[10];
        boolean shouldCatchTheLatestForTheDomain = false;
        if (domainId.equals(ObjectsConstants.Domains.APPI_DOMAIN) || domainId.equals(ObjectsConstants.Domains.LOG_DOMAIN) || shouldCatchTheLatest) {
            String serverVersion = versionIndependentInterface.getServerVersion();
            if (serverVersion.equals(stringTable[13])) {
                shouldCatchTheLatestForTheDomain = true;
            } else {
                TdLog.info(stringTable[9], domainId, shouldCatchTheLatest);
                query = stringTable[12];
            }
        }

        // The retry and transaction handling sit inside that method's own body, so this call on
        // this still gets both.
        List<WorkSession> results = getAllWorkSessionsDo(query, namedParams);
        TdLog.info(stringTable[11], results == null ? 0 : results.size(), domainId, shouldCatchTheLatest);
        if (results != null && results.size() != 0) {
            if (shouldCatchTheLatestForTheDomain) {
                WorkSession lastWorkSession = results.get(results.size() - 1);
                TdLog.info(stringTable[8], lastWorkSession, domainId, shouldCatchTheLatest);
                // Arrays.asList gives a fixed-size list, unlike the other two return paths.
                return Arrays.asList(lastWorkSession);
            } else {
                return results;
            }
        } else {
            // A null result and an empty one are treated alike: an error is logged and a new
            // mutable empty list is returned.
            TdLog.error(stringTable[7], domainId);
            return new ArrayList<>();
        }
    }

    public List<WorkSession> getAllWorkSessionsDo(CPUUID domainId) {
        // With false, only the APPI and LOG domains can reach the server version check.
        return getAllWorkSessionsDo(domainId, false);
    }

    /**
     * synchronized serialises calls to this method on one instance only; the other readers are not
     * locked. An empty id list returns at once without querying. The result follows the order of
     * workSessionIDs, not the cursor order. For example, ids [A, B, C] with cursor rows C and A
     * give [A, C], and B is logged as an error. For the APPI or LOG domain the same call returns
     * only [C]. A repeated id yields its session twice.
     */
    public synchronized List<WorkSession> getWorkSessions(CPUUID domainId, List<CPUUID> workSessionIDs) {
        List<WorkSession> workSessions = new ArrayList<>();
        if (workSessionIDs.isEmpty())
            return workSessions;
        Iterable<WorkSession> it = null;
        try {
            Map<String, Object> namedParams = new HashMap<>();
            namedParams.put(stringTable[3], workSessionIDs);
            it = versionIndependentInterface.buildNamedQueryByDomainAndReturnCursor(
                    WorkSession.class,
                    stringTable[2],
                    namedParams, true);
            if (it != null) {
                TdLog.info(stringTable[0], domainId, workSessionIDs.size(), it);
                Iterator<WorkSession> iterator = it.iterator();
                Map<CPUUID, WorkSession> workSessionMap = new HashMap<>();
                while (iterator.hasNext()) {
                    WorkSession ws = iterator.next();
                    // If the cursor yields two rows with the same object id, the later one wins.
                    workSessionMap.put(ws.getObjId(), ws);
                }

                for (CPUUID wsid : workSessionIDs) {
                    WorkSession workSession = workSessionMap.get(wsid);
                    if (workSession != null) {
                        workSessions.add(workSession);
                    } else {
                        TdLog.error(stringTable[1], wsid.toString());
                    }
                }
            }
            // A null cursor leaves workSessions empty, so this branch falls through to returning
            // that empty list.
            if (!workSessions.isEmpty() && (domainId.equals(ObjectsConstants.Domains.APPI_DOMAIN) || domainId.equals(ObjectsConstants.Domains.LOG_DOMAIN))) {
                WorkSession lastWorkSession = workSessions.get(workSessions.size() - 1);
                TdLog.info(stringTable[4], lastWorkSession.getObjId(), domainId);
                return Arrays.asList(lastWorkSession);
            } else {
                return workSessions;
            }
        } finally {
            // it is set only after the cursor is built, so if building throws there is nothing to
            // close.
            if (it != null) {
                versionIndependentInterface.closeCursor(it);
            }
        }
    }

    @Transactional
    @SyncReadOperation
    public List<DomainWorkSession> getAllDomainWorkSessions(CPUUID domainId) {
        // The state array order must match the casts in WorkSessionUtils$AjcClosure3.run.
        return (List) TransactionRetryAspect.aspectOf().aroundOperation(new WorkSessionUtils$AjcClosure3(new Object[] { this, domainId, Factory.makeJP(WorkSessionUtils.getAllDomainWorkSessionsStaticPart, this, this, domainId) }).linkClosureAndJoinPoint(69648));
    }

    private List<CPUUID> getDomainWorkSessionIdsByDomainId(CPUUID domainId) {
        // The SQL is entry 33, then the domain id's string form, then entry 32. The order of the
        // ids it returns sets the order of getAllDomainWorkSessions' result.
        String query = new StringBuilder(stringTable[33]).append(domainId).append(stringTable[32]).toString();
        return psqlUtils.getDleObjectIdsByQuery(query);
    }

    /**
     * Only a one-character input gets an extra XOR with 'H', applied before decodeString's key.
     * Longer arrays pass through unchanged, and the array is decoded in place.
     */
    private static char[] stringToChars(String content) {
        char[] charArray = content.toCharArray();
        if (charArray.length == 1) {
            charArray[0] = (char)(charArray[0] ^ 'H');
        }
        return charArray;
    }

    // Decodes an encoded string constant with a rotating five-value XOR key.
    private static String decodeString(char[] array) {
        int length = array.length;
        for (int i = 0; i < length; i++) {
            array[i] = (char)(array[i] ^ ((i % 5) == 0 ? 51 : (i % 5) == 1 ? 106 : (i % 5) == 2 ? 59 : (i % 5) == 3 ? 67 : 'H'));
        }
        // intern makes equal decoded constants share one String instance.
        return new String(array).intern();
    }

    // Reads all work sessions of the named query inside the transaction advice.
    static final List getAllWorkSessionsDo_aroundBody0(final WorkSessionUtils workSessionUtils, final String query, final Map namedParams, final JoinPoint joinPoint) {
        try {
            List<WorkSession> results;
            try {
                // Opens the transaction described by getAllWorkSessionsDo's @Transactional, using
                // its static join point part.
                AnnotationTransactionAspect.aspectOf().ajc$before$org_springframework_transaction_aspectj_AbstractTransactionAspect$1$2a73e96c(workSessionUtils, WorkSessionUtils.getAllWorkSessionsDoStaticPart);
                Iterable<WorkSession> cursor = null;
                List<WorkSession> workSessions = new ArrayList<>();
                try {
                    // A null cursor leaves the result as an empty list rather than null.
                    cursor = workSessionUtils.versionIndependentInterface.buildNamedQueryByDomainAndReturnCursor(WorkSession.class, query, namedParams, true);
                    if (cursor != null) {
                        for (final WorkSession workSession : cursor) {
                            workSessions.add(workSession);
                        }
                    }
                    results = workSessions;
                }
                finally {
                    if (cursor != null) {
                        // The cursor is closed before the commit advice runs and also on failure.
                        workSessionUtils.versionIndependentInterface.closeCursor(cursor);
                    }
                }
            }
            catch (Throwable e) {
                // Lets the transaction aspect complete the transaction for the failure, then
                // rethrows so TransactionRetryAspect sees the exception.
                AnnotationTransactionAspect.aspectOf().ajc$afterThrowing$org_springframework_transaction_aspectj_AbstractTransactionAspect$2$2a73e96c(workSessionUtils, e);
                throw e;
            }
            // Commits only on normal return; the after advice in the outer finally runs on both
            // paths.
            AnnotationTransactionAspect.aspectOf().ajc$afterReturning$org_springframework_transaction_aspectj_AbstractTransactionAspect$3$2a73e96c(workSessionUtils);
            return results;
        }
        finally {
            AnnotationTransactionAspect.aspectOf().ajc$after$org_springframework_transaction_aspectj_AbstractTransactionAspect$4$2a73e96c(workSessionUtils);
        }
    }

    // Reads the domain work sessions in id order inside the transaction advice.
    static final List getAllDomainWorkSessions_aroundBody2(final WorkSessionUtils workSessionUtils, final CPUUID domainId, final JoinPoint joinPoint) {
        try {
            List<DomainWorkSession> results;
            try {
                AnnotationTransactionAspect.aspectOf().ajc$before$org_springframework_transaction_aspectj_AbstractTransactionAspect$1$2a73e96c(workSessionUtils, WorkSessionUtils.getAllDomainWorkSessionsStaticPart);
                // If the domain work session table is missing, an empty list is returned with no
                // query.
                results = new ArrayList<>();
                if (workSessionUtils.isDomainWorkSessionSupported()) {
                    // The ids are fetched before the cursor is opened; their order is the order of
                    // the result.
                    final List<CPUUID> workSessionIDs = workSessionUtils.getDomainWorkSessionIdsByDomainId(domainId);
                    Iterable<DomainWorkSession> cursor = null;
                    try {
                        // The criteria query loads every DomainWorkSession of the domain at once.
                        // The id list then picks which rows to keep and in what order.
                        cursor = workSessionUtils.versionIndependentInterface.buildCriteriaQueryByDomainAndReturnCursor(DomainWorkSession.class, domainId, true);
                        final Iterator<DomainWorkSession> iterator = cursor.iterator();
                        final Map<CPUUID, DomainWorkSession> workSessionMap = new HashMap<>();
                        while (iterator.hasNext()) {
                            final DomainWorkSession ws = iterator.next();
                            workSessionMap.put(ws.getObjId(), ws);
                        }
                        for (final CPUUID wsid : workSessionIDs) {
                            final DomainWorkSession workSession = workSessionMap.get(wsid);
                            if (workSession != null) {
                                results.add(workSession);
                            }
                            else {
                                // Unlike getWorkSessions, a missing id is logged at debug level,
                                // not as an error.
                                TdLog.debug(WorkSessionUtils.stringTable[35], (Object[])new Object[] { wsid.toString() });
                            }
                        }
                    }
                    finally {
                        if (cursor != null) {
                            workSessionUtils.versionIndependentInterface.closeCursor(cursor);
                        }
                    }
                }
            }
            catch (Throwable e) {
                AnnotationTransactionAspect.aspectOf().ajc$afterThrowing$org_springframework_transaction_aspectj_AbstractTransactionAspect$2$2a73e96c(workSessionUtils, e);
                throw e;
            }
            AnnotationTransactionAspect.aspectOf().ajc$afterReturning$org_springframework_transaction_aspectj_AbstractTransactionAspect$3$2a73e96c(workSessionUtils);
            return results;
        }
        finally {
            AnnotationTransactionAspect.aspectOf().ajc$after$org_springframework_transaction_aspectj_AbstractTransactionAspect$4$2a73e96c(workSessionUtils);
        }
    }
    
    /**
     * Entries are read by position throughout the class, so reordering them changes every query,
     * key and log message that uses them.
     */
    private static final String[] stringTable;
    /**
     * Built once in ajc$preClinit, then passed to Factory.makeJP on each call and to the
     * transaction before advice.
     */
    private static JoinPoint.StaticPart getAllWorkSessionsDoStaticPart;
    private static JoinPoint.StaticPart getAllDomainWorkSessionsStaticPart;

    static {
        stringTable = new String[] { decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars("")) };
        // This must run after stringTable is assigned, because ajc$preClinit reads entries 14 to
        // 26 from it.
        ajc$preClinit();
    }
    
    private static void ajc$preClinit() {
        // Entry 23 is given to the AspectJ Factory as the source file name for WorkSessionUtils.
        final Factory factory = new Factory(WorkSessionUtils.stringTable[23], WorkSessionUtils.class);
        // Describes getAllWorkSessionsDo(String, Map) as a method signature built from table
        // entries. Factory.makeJP attaches it to each call.
        getAllWorkSessionsDoStaticPart = factory.makeSJP(WorkSessionUtils.stringTable[17], factory.makeMethodSig("", WorkSessionUtils.stringTable[19], WorkSessionUtils.stringTable[20], WorkSessionUtils.stringTable[18], WorkSessionUtils.stringTable[15], "", WorkSessionUtils.stringTable[21]), 58);
        // Describes getAllDomainWorkSessions in the same way, from its own set of table entries.
        getAllDomainWorkSessionsStaticPart = factory.makeSJP(WorkSessionUtils.stringTable[26], factory.makeMethodSig("", WorkSessionUtils.stringTable[14], WorkSessionUtils.stringTable[22], WorkSessionUtils.stringTable[24], WorkSessionUtils.stringTable[25], "", WorkSessionUtils.stringTable[16]), 198);
    }
}
