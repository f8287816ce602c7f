/*
 * Runs SQL and JPA queries for upgrade code against the object store database. The JDBC methods
 * are isTableExist, query, getDleObjectStringsByQueryAndColumnName, and the two helpers that
 * convert their rows (getUpgradePeerDomains, getDleObjectIdsByQuery). Each JDBC method opens its
 * own connection through DriverManager using the URL and password from setup, so setSetup must be
 * called first. Each one also closes everything before returning and wraps SQLException in
 * CpmGeneralException. buildQueryAndReturnCursor builds a criteria query filtered by a domain UID,
 * applies a row offset and limit, and returns a cursor from an object-store session that is
 * fetched once and kept in objectStoreSession.
 */
package com.velrino.management.upgrade.common;

import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.coresvc.ObjectStoreConfiguration;
import com.velrino.management.dlecommon.ngm_api.DleObject;
import com.velrino.management.is.exceptions.CpmGeneralException;
import com.velrino.management.upgrade.common.impl.Utils;
import com.velrino.management.upgrade.common.itf.ObjectStoreUpgradeInterface;
import com.velrino.management.upgrade.objects.UpgradePeerDomain;
import com.velrino.objects.DleObjectDeref;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Query;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Root;

import org.apache.commons.collections.CollectionUtils;

public class PsqlUtils {
    /**
     * Source of the database URL and password for every JDBC method; while it is null, those
     * methods fail with NullPointerException before any connection is made.
     */
    private ObjectStoreConfiguration setup;
    /**
     * Stays null until getObjectStoreSession first needs it; a value already placed here is used
     * as is and not looked up again.
     */
    protected ObjectStoreUpgradeInterface objectStoreSession = null;

    /**
     * Must run before isTableExist, query or getDleObjectStringsByQueryAndColumnName, because each
     * reads the URL and password from this object on every call.
     */
    public void setSetup(ObjectStoreConfiguration setup) {
        this.setup = setup;
    }

    /**
     * Support to check if a table exists in the DB
     *
     * @param table table name to query for
     * @return true if the table exists, else false
     */
    public boolean isTableExist(String table) {
        // Declared outside the try blocks so that both the failure path and the success path can
        // close it.
        Connection connection = null;
        boolean exists;
        try {
            try {
                connection = DriverManager.getConnection(setup.getDatabaseURL(), stringTable[24], setup.getDatabasePassword());
                DatabaseMetaData meta = connection.getMetaData();
                // Null catalog and schema arguments mean the lookup is not narrowed by them, and
                // table is a name pattern, so '_' and '%' in it act as JDBC wildcards.
                ResultSet res = meta.getTables(null, null, table, null);

                // The result is true as soon as the metadata returns at least one row; the row
                // contents are not inspected.
                exists = res.next();
            } catch (SQLException e) {
                // The wrapped exception is a Throwable, so the outer catch below still closes the
                // connection before it propagates.
                throw new CpmGeneralException(stringTable[29], null, stringTable[23], e);
            }
        } catch (Throwable e) {
            // release the connection on failure
            try {
                // If closing fails here, the close error is thrown instead and the original
                // failure is only kept in the log through the earlier wrapping.
                if (connection != null) connection.close();
            } catch (Exception closeError) {
                TdLog.error(stringTable[25] + connection.toString(), closeError);
                throw new CpmGeneralException(stringTable[22], null, stringTable[27], closeError);
            }
            // Rethrowing a caught Throwable compiles because the try body can only throw unchecked
            // exceptions, so the caller sees the original exception type.
            throw e;
        }
        try {
            // Success path: the connection is closed before the result is returned, and a failure
            // to close turns the whole call into an exception even though exists was computed.
            if (connection != null) connection.close();
        } catch (Exception e) {
            TdLog.error(stringTable[28] + connection.toString(), e);
            throw new CpmGeneralException(stringTable[26], null, stringTable[21], e);
        }
        return exists;
    }

    /**
     * The caller's columnNames order decides the meaning of each column: the first is read as the
     * peer UUID and the second as the domain UUID. For example, rows [["p1","d1"], [null,"d2"],
     * ["p3",""]] yield a single pair.
     */
    public List<UpgradePeerDomain> getUpgradePeerDomains(String psQuery, String[] columnNames) {
        final List<Object[]> rows = query(psQuery, columnNames);
        // Sized to the row count as an upper bound, because skipped rows make the result shorter.
        final List<UpgradePeerDomain> results = new ArrayList<>(rows.size());

        // query never returns null, so this only short-circuits an empty result, giving an empty
        // list rather than null.
        if (CollectionUtils.isEmpty(rows)) return results;

        for (Object[] row : rows) {
            final String peerUUIDStr = (String) row[0];
            final String domainUUIDStr = (String) row[1];
            // A row missing either ID is dropped silently instead of failing the whole batch.
            if (peerUUIDStr == null || peerUUIDStr.isEmpty() || domainUUIDStr == null || domainUUIDStr.isEmpty())
                continue;

            CPUUID peer = CPUUID.fromString(peerUUIDStr);
            CPUUID domain = CPUUID.fromString(domainUUIDStr);
            results.add(new UpgradePeerDomain(peer, domain));
        }
        return results;
    }

    /**
     * Each result row becomes an Object[] holding columns.length entries in the caller's column
     * order. Values are read by column label with getString, so every entry is a String or null. A
     * label not present in the result raises SQLException, which is wrapped below.
     */
    public List<Object[]> query(String psQuery, String[] columns) {
        List<Object[]> entries = new ArrayList<>();
        Connection connect = null;
        Statement statement = null;
        ResultSet resultSet = null;
        try {
            try {
                connect = DriverManager.getConnection(setup.getDatabaseURL(), stringTable[64], setup.getDatabasePassword());
                statement = connect.createStatement();
                // Asks the driver to fetch 500 rows per round trip instead of loading the whole
                // result at once; entries still collects every row in memory.
                statement.setFetchSize(500);
                resultSet = statement.executeQuery(psQuery);
                while (resultSet.next()) {
                    Object[] entry = new Object[columns.length];
                    for (int i = 0; i < columns.length; i++) {
                        entry[i] = resultSet.getString(columns[i]);
                    }
                    entries.add(entry);
                }
                // These objects are closed again after the try. Under the JDBC contract, closing
                // an already closed ResultSet, Statement or Connection has no effect, so the
                // second close is harmless.
                resultSet.close();
                statement.close();
                connect.close();
            } catch (SQLException e) {
                // The driver message is both logged and appended to the exception text, so callers
                // see the SQL failure reason without reading the log.
                TdLog.error(stringTable[53], e.getMessage());
                throw new CpmGeneralException(stringTable[50], null, stringTable[67] + e.getMessage(), e);
            }
        } catch (Throwable e) {
            // release the resources on failure
            try {
                // Each close is attempted in turn, but a failure in one throws immediately and
                // skips the closes that follow it.
                if (connect != null) connect.close();
            } catch (Exception closeError) {
                TdLog.error(stringTable[58] + connect.toString(), closeError);
                throw new CpmGeneralException(stringTable[57], null, stringTable[60], closeError);
            }
            try {
                if (statement != null) statement.close();
            } catch (Exception closeError) {
                TdLog.error(stringTable[54] + statement.toString(), closeError);
                throw new CpmGeneralException(stringTable[55], null, stringTable[47], closeError);
            }
            try {
                if (resultSet != null) resultSet.close();
            } catch (Exception closeError) {
                TdLog.error(stringTable[48] + resultSet.toString(), closeError);
                throw new CpmGeneralException(stringTable[59], null, stringTable[52], closeError);
            }
            // Reached only when all three closes succeed; it propagates the original exception
            // unchanged.
            throw e;
        }
        try {
            if (connect != null) connect.close();
        } catch (Exception e) {
            TdLog.error(stringTable[65] + connect.toString(), e);
            throw new CpmGeneralException(stringTable[61], null, stringTable[51], e);
        }
        try {
            if (statement != null) statement.close();
        } catch (Exception e) {
            TdLog.error(stringTable[62] + statement.toString(), e);
            throw new CpmGeneralException(stringTable[63], null, stringTable[66], e);
        }
        try {
            if (resultSet != null) resultSet.close();
        } catch (Exception e) {
            TdLog.error(stringTable[68] + resultSet.toString(), e);
            throw new CpmGeneralException(stringTable[49], null, stringTable[56], e);
        }

        // Rows keep the order the database returned them in, which is only defined if psQuery has
        // an ORDER BY.
        return entries;
    }

    /**
     * Works like query but reads a single column by label, skipping rows whose value is null or
     * empty. An empty result or a result with only empty values gives an empty list.
     */
    public List<String> getDleObjectStringsByQueryAndColumnName(String psQuery, String columnName) {
        List<String> results = new ArrayList<>();
        final String DATABASE_USERNAME = stringTable[6];
        Connection connect = null;
        Statement statement = null;
        ResultSet resultSet = null;
        try {
            try {
                // Same connection handling as query: one new connection per call, closed in the
                // inner block on success and again after the try.
                connect = DriverManager.getConnection(setup.getDatabaseURL(), DATABASE_USERNAME, setup.getDatabasePassword());
                statement = connect.createStatement();
                statement.setFetchSize(500);
                resultSet = statement.executeQuery(psQuery);
                while (resultSet.next()) {
                    String dleObjectStr = resultSet.getString(columnName);
                    if (dleObjectStr == null || dleObjectStr.isEmpty()) continue;
                    results.add(dleObjectStr);
                }
                resultSet.close();
                statement.close();
                connect.close();
            } catch (SQLException e) {
                // Unlike query, the driver message is not appended here; it is only available from
                // the wrapped cause.
                throw new CpmGeneralException(stringTable[4], null, stringTable[8], e);
            }
        } catch (Throwable e) {
            // release the resources on failure
            try {
                if (connect != null) connect.close();
            } catch (Exception closeError) {
                TdLog.error(stringTable[16] + connect.toString(), closeError);
                throw new CpmGeneralException(stringTable[13], null, stringTable[19], closeError);
            }
            try {
                if (statement != null) statement.close();
            } catch (Exception closeError) {
                TdLog.error(stringTable[14] + statement.toString(), closeError);
                throw new CpmGeneralException(stringTable[15], null, stringTable[0], closeError);
            }
            try {
                if (resultSet != null) resultSet.close();
            } catch (Exception closeError) {
                TdLog.error(stringTable[12] + resultSet.toString(), closeError);
                throw new CpmGeneralException(stringTable[18], null, stringTable[5], closeError);
            }
            throw e;
        }
        try {
            if (connect != null) connect.close();
        } catch (Exception e) {
            TdLog.error(stringTable[2] + connect.toString(), e);
            throw new CpmGeneralException(stringTable[1], null, stringTable[17], e);
        }
        try {
            if (statement != null) statement.close();
        } catch (Exception e) {
            TdLog.error(stringTable[20] + statement.toString(), e);
            throw new CpmGeneralException(stringTable[3], null, stringTable[10], e);
        }
        try {
            if (resultSet != null) resultSet.close();
        } catch (Exception e) {
            TdLog.error(stringTable[7] + resultSet.toString(), e);
            throw new CpmGeneralException(stringTable[9], null, stringTable[11], e);
        }

        return results;
    }

    /**
     * Reads the object ID column named by stringTable[30] through
     * getDleObjectStringsByQueryAndColumnName and parses each value into a CPUUID, in the same
     * order. Null or empty values have already been dropped before parsing.
     */
    public List<CPUUID> getDleObjectIdsByQuery(String psQuery) {
        String OBJECT_ID = stringTable[30];
        List<String> results = getDleObjectStringsByQueryAndColumnName(psQuery, OBJECT_ID);
        List<CPUUID> objects = new ArrayList<>();
        for (String dleObject : results) {
            objects.add(CPUUID.fromString(dleObject));
        }
        return objects;
    }

    /**
     * The first call looks up the bean by the name in stringTable[41] through Utils.unwrapBean and
     * caches it in objectStoreSession. Later calls return the cached instance.
     */
    private ObjectStoreUpgradeInterface getObjectStoreSession() {
        if (objectStoreSession == null) {
            objectStoreSession = Utils.unwrapBean(ObjectStoreUpgradeInterface.class, stringTable[41]);
        }

        return objectStoreSession;
    }

    /**
     * startPage is passed directly to setFirstResult, which is a zero-based row offset, not a page
     * number. With pageSize 100, callers must pass 0, 100, 200 and so on. A pageSize of zero or
     * less leaves the result size unlimited.
     */
    public <T> Iterable<T> buildQueryAndReturnCursor(Class<T> clazzName, CPUUID smcUid, boolean legacyRebase,
                                                     boolean isBlobData, int pageSize, int startPage) {
        Query query;
        if (isBlobData) {
            // In the blob case the query root is always DleObjectDeref, and clazzName becomes a
            // filter value rather than the selected type. asSubclass throws ClassCastException at
            // run time if DleObjectDeref is not a DleObject.
            query = buildCriteriaQueryByDomainBlob(DleObjectDeref.class.asSubclass(DleObject.class), clazzName,
                    smcUid, legacyRebase);
        } else {
            query = buildCriteriaQueryByDomain(clazzName, smcUid, legacyRebase);
        }

        query.setFirstResult(startPage);
        if (pageSize > 0) {
            query.setMaxResults(pageSize);
        }
        // legacyRebase is passed to the cursor as well as to the query hint, so both must agree on
        // the same mode.
        return getObjectStoreSession().getCursor(query, legacyRebase);
    }

    /**
     * Selects every entity of clazzName whose attribute stringTable[44] equals smcUid, sorted
     * ascending by attribute stringTable[45]. The fixed sort keeps consecutive offset and limit
     * pages from overlapping or skipping rows.
     */
    private <T> TypedQuery<T> buildCriteriaQueryByDomain(Class<T> clazzName, CPUUID smcUid, boolean legacyRebase) {
        TdLog.debug(stringTable[43], clazzName);
        CriteriaBuilder cb = getObjectStoreSession().getCriteriaBuilder();
        CriteriaQuery<T> criteria = cb.createQuery(clazzName);
        Root<T> syncObject = criteria.from(clazzName);
        criteria.select(syncObject).where(cb.equal(syncObject.get(stringTable[44]), smcUid))
                .orderBy(cb.asc(syncObject.get(stringTable[45])));
        TypedQuery<T> typedQuery = getObjectStoreSession().createQuery(criteria);
        // The hint is only attached in legacy rebase mode; otherwise the query runs with the
        // provider's defaults.
        if (legacyRebase) {
            typedQuery.setHint(stringTable[42], stringTable[46]);
        }

        return typedQuery;
    }

    /**
     * Projects four attributes instead of whole entities. Because the query result type is
     * clazzName and not Tuple or Object[], JPA builds each result by calling a clazzName
     * constructor that takes those four values in this order. Rows are filtered on both smcUid and
     * the type attribute matching subClazzName.
     */
    private <T1, T2> TypedQuery<T1> buildCriteriaQueryByDomainBlob(Class<T1> clazzName, Class<T2> subClazzName,
                                                                   CPUUID smcUid, boolean legacyRebase) {
        TdLog.debug(stringTable[37], subClazzName);
        CriteriaBuilder cb = getObjectStoreSession().getCriteriaBuilder();
        CriteriaQuery<T1> criteria = cb.createQuery(clazzName);

        Root<T1> syncObject = criteria.from(clazzName);
        criteria.multiselect(syncObject.get(stringTable[31]), syncObject.get(stringTable[33]),
                syncObject.get(stringTable[39]), syncObject.get(stringTable[32]))
                .where(cb.and(cb.equal(syncObject.get(stringTable[40]), smcUid),
                        cb.equal(syncObject.get(stringTable[34]), subClazzName)))
                .orderBy(cb.asc(syncObject.get(stringTable[38])));
        TypedQuery<T1> typedQuery = getObjectStoreSession().createQuery(criteria);
        if (legacyRebase) {
            // Same legacy rebase hint handling as buildCriteriaQueryByDomain, using its own name
            // and value entries.
            typedQuery.setHint(stringTable[35], stringTable[36]);
        }

        return typedQuery;
    }

    /**
     * Converts the literal to a fresh char array for decodeString to change in place. A
     * one-character literal gets an extra XOR with ']', applied on top of the index-0 key in
     * decodeString. An empty literal gives an empty array.
     */
    private static char[] prepareChars(final String s) {
        char[] chars = s.toCharArray();
        //single-character strings get an extra XOR on their only char
        if(chars.length == 1) {
            chars[0] ^= ']';
        }
        return chars;
    }

    /**
     * XORs each char in place with a key picked by its index modulo 5: 0→8, 1→12, 2→'N', 3→'I',
     * 4→']'. For example, index 7 gives 7 % 5 = 2, so that char is XORed with 'N'. The result is
     * interned so equal entries share one pooled instance.
     */
    private static String decodeString(final char[] chars) {
        char[] _chars = chars;
        for(int i=0, n=_chars.length; i<n; i++) {
            _chars[i] ^= (i%5==0 ? 8 : (i%5==1 ? 12 : (i%5==2 ? 'N' : (i%5==3 ? 'I' : ']'))));
        }
        return new String(_chars).intern();
    }

    /**
     * Built once during class initialization. Each entry passes through prepareChars and then
     * decodeString. The index comments must stay aligned with the stringTable[n] lookups in the
     * methods above, because those lookups select usernames, attribute names, hints and messages
     * by position.
     */
    final static private String[] stringTable = new String[] {
        /* 0 */    decodeString(prepareChars("")),
        /* 1 */    decodeString(prepareChars("")),
        /* 2 */    decodeString(prepareChars("")),
        /* 3 */    decodeString(prepareChars("")),
        /* 4 */    decodeString(prepareChars("")),
        /* 5 */    decodeString(prepareChars("")),
        /* 6 */    decodeString(prepareChars("")),
        /* 7 */    decodeString(prepareChars("")),
        /* 8 */    decodeString(prepareChars("")),
        /* 9 */    decodeString(prepareChars("")),
        /* 10 */    decodeString(prepareChars("")),
        /* 11 */    decodeString(prepareChars("")),
        /* 12 */    decodeString(prepareChars("")),
        /* 13 */    decodeString(prepareChars("")),
        /* 14 */    decodeString(prepareChars("")),
        /* 15 */    decodeString(prepareChars("")),
        /* 16 */    decodeString(prepareChars("")),
        /* 17 */    decodeString(prepareChars("")),
        /* 18 */    decodeString(prepareChars("")),
        /* 19 */    decodeString(prepareChars("")),
        /* 20 */    decodeString(prepareChars("")),
        /* 21 */    decodeString(prepareChars("")),
        /* 22 */    decodeString(prepareChars("")),
        /* 23 */    decodeString(prepareChars("")),
        /* 24 */    decodeString(prepareChars("")),
        /* 25 */    decodeString(prepareChars("")),
        /* 26 */    decodeString(prepareChars("")),
        /* 27 */    decodeString(prepareChars("")),
        /* 28 */    decodeString(prepareChars("")),
        /* 29 */    decodeString(prepareChars("")),
        /* 30 */    decodeString(prepareChars("")),
        /* 31 */    decodeString(prepareChars("")),
        /* 32 */    decodeString(prepareChars("")),
        /* 33 */    decodeString(prepareChars("")),
        /* 34 */    decodeString(prepareChars("")),
        /* 35 */    decodeString(prepareChars("")),
        /* 36 */    decodeString(prepareChars("")),
        /* 37 */    decodeString(prepareChars("")),
        /* 38 */    decodeString(prepareChars("")),
        /* 39 */    decodeString(prepareChars("")),
        /* 40 */    decodeString(prepareChars("")),
        /* 41 */    decodeString(prepareChars("")),
        /* 42 */    decodeString(prepareChars("")),
        /* 43 */    decodeString(prepareChars("")),
        /* 44 */    decodeString(prepareChars("")),
        /* 45 */    decodeString(prepareChars("")),
        /* 46 */    decodeString(prepareChars("")),
        /* 47 */    decodeString(prepareChars("")),
        /* 48 */    decodeString(prepareChars("")),
        /* 49 */    decodeString(prepareChars("")),
        /* 50 */    decodeString(prepareChars("")),
        /* 51 */    decodeString(prepareChars("")),
        /* 52 */    decodeString(prepareChars("")),
        /* 53 */    decodeString(prepareChars("")),
        /* 54 */    decodeString(prepareChars("")),
        /* 55 */    decodeString(prepareChars("")),
        /* 56 */    decodeString(prepareChars("")),
        /* 57 */    decodeString(prepareChars("")),
        /* 58 */    decodeString(prepareChars("")),
        /* 59 */    decodeString(prepareChars("")),
        /* 60 */    decodeString(prepareChars("")),
        /* 61 */    decodeString(prepareChars("")),
        /* 62 */    decodeString(prepareChars("")),
        /* 63 */    decodeString(prepareChars("")),
        /* 64 */    decodeString(prepareChars("")),
        /* 65 */    decodeString(prepareChars("")),
        /* 66 */    decodeString(prepareChars("")),
        /* 67 */    decodeString(prepareChars("")),
        /* 68 */    decodeString(prepareChars("")),
    };

}
