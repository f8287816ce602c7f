/*
 * Finds duplicate object ids by querying the database through PsqlUtils for a migrated domain and
 * a list of object uids. It maps each result row into a DuplicateObjId. setPsqlUtils must be
 * called before getDuplicateObjId, because the query goes through that field. The query template,
 * column names and log text come from queryStrings, which the static block fills once when the
 * class loads.
 */
package com.velrino.management.upgrade.ngmImport;

import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.upgrade.common.PsqlUtils;
import com.velrino.management.upgrade.objects.DuplicateObjIdExtraDataObject;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.cxf.common.util.CollectionUtils;

public class ObjIdDuplicationFinderHandler {
    private PsqlUtils psqlUtils;

    public void setPsqlUtils(PsqlUtils psqlUtils) {
        this.psqlUtils = psqlUtils;
    }

    private static final CPLogger logger = new CPLogger(ObjIdDuplicationFinderHandler.class);
    private static final String[] queryStrings;

    public List<DuplicateObjIdExtraDataObject.DuplicateObjId> getDuplicateObjId(CPUUID migratedDomainId, List<CPUUID> objUids) {
        List<DuplicateObjIdExtraDataObject.DuplicateObjId> duplicateObjIds = new ArrayList<>();
        // The order of these column names sets the order of the values in each row, which the
        // mapping below reads as r[0] to r[3].
        String[] queryColumnNames = {queryStrings[3], queryStrings[4], queryStrings[0], queryStrings[1]};
        // Both values go into the template through their string forms, and the uids are joined
        // with the separator held in queryStrings[6].
        String query = String.format(queryStrings[5], migratedDomainId, StringUtils.join(objUids, queryStrings[6]));

        List<Object[]> queryRsuts = psqlUtils.query(query, queryColumnNames);
        // A null or empty result leaves the list empty, so callers get an empty list rather than
        // null.
        if (!CollectionUtils.isEmpty(queryRsuts)) {
            TdLog.info(logger, queryStrings[2], queryRsuts.size());
            // The first two columns are cast to String and parsed as CPUUIDs; the last two are
            // passed through as strings.
            queryRsuts.forEach(r -> duplicateObjIds.add(new DuplicateObjIdExtraDataObject.DuplicateObjId(CPUUID.fromString((String)r[0]), CPUUID.fromString((String)r[1]),
                    (String) r[2], (String) r[3])));
        }
        return duplicateObjIds;
    }

    static {
        queryStrings = new String[]{xorToString(toCharsBuffer("")), xorToString(toCharsBuffer("")), xorToString(toCharsBuffer("")), xorToString(toCharsBuffer("")), xorToString(toCharsBuffer("")), xorToString(toCharsBuffer("")), xorToString(toCharsBuffer(""))};
    }

    /**
     * Only a one-character string has its character XORed with 'W'; strings of any other length
     * are returned as they are.
     */
    private static char[] toCharsBuffer(String value) {
        char[] chars = value.toCharArray();
        if (chars.length == 1) {
            chars[0] = (char) (chars[0] ^ 'W');
        }

        return chars;
    }

    // Decodes an XOR-encoded string literal.
    private static String xorToString(char[] chars) {
        // The key is picked from five cases by index modulo 5, so index 6 gives 6 % 5 = 1 and
        // takes the case 1 key; the decode overwrites the caller's array in place.
        int key = 0;
        int length = chars.length;
        char[] buffer = chars;

        for (int i = 0; length > i; ++i) {
            char current = buffer[i];
            switch (i % 5) {
                case 0:
                    key = 17;
                    break;
                case 1:
                    key = 12;
                    break;
                case 2:
                    key = 103;
                    break;
                case 3:
                    key = 44;
                    break;
                default:
                    key = 87;
            }

            buffer[i] = (char) (current ^ key);
        }

        return (new String(buffer)).intern();
    }
}
