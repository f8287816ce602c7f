/*
 * Reads a JSON file as a stream of objects and gathers the UUID stored under one fixed key in each
 * object into a list. A missing file or a read failure is logged rather than thrown, so callers
 * always get a list back, possibly empty. The static string table is built once at class load by
 * the two private helpers, and supplies the lookup key and both log messages.
 */
package com.velrino.management.upgrade.ngmImport;

import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.upgrade.objects.JsonObject;
import com.velrino.management.upgrade.objects.JsonUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CollectObjIdUtil {

    /**
     * Index 0 is the key read from each object, 1 the error message and 2 the message logged for
     * an absent file; each entry passes through toScrambledChars and then unscramble.
     */
    private static final String[] stringTable = {
            unscramble(toScrambledChars("")),
            unscramble(toScrambledChars("")),
            unscramble(toScrambledChars(""))
    };
    private static final CPLogger logger = new CPLogger(CollectObjIdUtil.class);

    public static List<CPUUID> collectObjIdsFromJson(String jsonPath) {
        Iterator<JsonObject> jsonObjectIterator;
        File file = new File(jsonPath);
        List<CPUUID> objIds = new ArrayList<>();
        // A missing file is not an error: it is logged at info level and the empty list is
        // returned.
        if (!file.exists()) {
            TdLog.info(logger, stringTable[2], file);
            return objIds;
        }
        try {
            jsonObjectIterator = JsonUtils.readJsonFile(file);
            while (jsonObjectIterator.hasNext()) {
                JsonObject jsonObject = jsonObjectIterator.next();
                // Null elements and objects without a UUID under the key are skipped, so the list
                // holds only non-null ids in file order, with duplicates kept.
                if (jsonObject != null) {
                    CPUUID objId = jsonObject.getUuid(stringTable[0]);
                    if (objId != null) {
                        objIds.add(objId);
                    }
                }
            }
        } catch (Exception e) {
            // Any exception while reading or parsing is logged with the path, and ids gathered
            // before the failure are still returned.
            TdLog.error(logger, e, stringTable[1], file.getPath());
        }
        return objIds;
    }

    /**
     * Applies one extra XOR with 6 only when the input has exactly one character; empty or longer
     * input passes through unchanged.
     */
    private static char[] toScrambledChars(String str) {
        char[] chars = str.toCharArray();
        if (chars.length == 1) {
            chars[0] = (char) (chars[0] ^ 6);
        }
        return chars;
    }

    /**
     * XORs each character in place with one of five keys chosen by index modulo 5 (index 7 gives 7
     * % 5 = 2, so key 48), then interns the result so equal strings share one instance.
     */
    private static String unscramble(char[] arr) {
        for (int i = 0; i < arr.length; i++) {
            switch (i % 5) {
                case 0:
                    arr[i] = (char) (arr[i] ^ 5);
                    break;
                case 1:
                    arr[i] = (char) (arr[i] ^ 40);
                    break;
                case 2:
                    arr[i] = (char) (arr[i] ^ 48);
                    break;
                case 3:
                    arr[i] = (char) (arr[i] ^ 121);
                    break;
                default:
                    arr[i] = (char) (arr[i] ^ 6);
                    break;
            }
        }

        String stringToReturn = new String(arr);
        stringToReturn = stringToReturn.intern();
        return stringToReturn;
    }

}
