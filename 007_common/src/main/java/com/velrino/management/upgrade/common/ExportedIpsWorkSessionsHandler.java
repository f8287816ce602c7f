/*
 * Carries the IPS work sessions of a domain through a domain export and import as extra data. The
 * export handler reduces the given work sessions to their object ids and appends them to the
 * target file as one JSON line. The import handler reads the file back and returns the first data
 * object found, or an empty one when the file is missing or holds none. Log and error messages
 * come from a string table decoded once at class load.
 */
package com.velrino.management.upgrade.common;

import com.velrino.infrastructure.jackson_context.JacksonContext;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.dlecommon.ngm_api.WorkSession;
import com.velrino.management.is.exceptions.CpmGeneralException;
import com.velrino.management.upgrade.itf.ExtraDataCustomHandler;
import com.velrino.management.upgrade.objects.ExportedIpsWorkSessionsData;
import com.velrino.management.upgrade.objects.ExportedIpsWorkSessionsInput;
import com.velrino.management.upgrade.objects.ExtraDataInputObject;
import com.velrino.management.upgrade.objects.JsonUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public class ExportedIpsWorkSessionsHandler implements ExtraDataCustomHandler {

    private static final String[] encodedStrings = {
            decode(prepareChars(""))
            ,decode(prepareChars(""))
            ,decode(prepareChars(""))
            ,decode(prepareChars(""))
            ,decode(prepareChars(""))
            ,decode(prepareChars(""))
            ,decode(prepareChars(""))
            ,decode(prepareChars(""))
    };

    @Override
    public <T extends ExtraDataInputObject> void exportHandler(String filePath, CPUUID domainId, T inputObject) {

            // The caller must pass an ExportedIpsWorkSessionsInput, or the cast throws
            // ClassCastException before any file work.
            ExportedIpsWorkSessionsInput ipsWorkSessionsInput = (ExportedIpsWorkSessionsInput) inputObject;
            List<WorkSession> ipsWorkSessionData = ipsWorkSessionsInput.getIpsWorkSessionDataList();
            TdLog.info(encodedStrings[6], ipsWorkSessionData);
            ExportedIpsWorkSessionsData ipsWorkSessionsData = new ExportedIpsWorkSessionsData();
            // Only the object ids are written, so an import yields ids rather than full work
            // sessions.
            ipsWorkSessionsData.setIpsWorkSessionDataList(convertWorkSessionListToObjIdList(ipsWorkSessionData));
            TdLog.info(encodedStrings[2], ipsWorkSessionData,
                    filePath);
            PrintWriter out = null;
            try {
                try {
                    // The writer opens in append mode, so exporting twice to the same path adds a
                    // second JSON line instead of replacing the first.
                    out = new PrintWriter(new BufferedWriter(new FileWriter(filePath, true)));
                    out.println(JacksonContext.getObjectMapper().writeValueAsString(ipsWorkSessionsData));
                    out.flush();
                }
                catch (IOException e) {
                    // An IOException is printed and then rethrown wrapped in a CpmGeneralException
                    // that keeps the original as its cause.
                    e.printStackTrace();
                    throw new CpmGeneralException(encodedStrings[7], null,
                            encodedStrings[3], e);
                }
            }
            catch (Throwable t) {
                // Any failure closes the writer if it was opened and logs the path before the same
                // throwable goes on to the caller.
                if (out != null) {
                    out.close();
                }
                TdLog.info(encodedStrings[4], filePath);
                throw t;
            }
            // On success the writer is closed here, so it is closed on both the normal and the
            // failing path.
            if (out != null) {
                out.close();
            }
            TdLog.info(encodedStrings[5], filePath);

    }

    /**
     * Keeps the list order, skips null sessions and returns an empty list for an empty input; a
     * null list would fail on the loop.
     */
    private List<CPUUID> convertWorkSessionListToObjIdList (List<WorkSession> workSessionList){
        List<CPUUID> res = new ArrayList<>();
        for(WorkSession ws : workSessionList){
            if(ws != null)
                res.add(ws.getObjId());
        }
        return res;
    }

    @Override
    public ExportedIpsWorkSessionsData importHandler(String filePath, CPUUID domainId) {
        ExportedIpsWorkSessionsData ipsWorkSessionData = new ExportedIpsWorkSessionsData();
        File jsonFile = new File(filePath);
        // A missing file yields an empty data object rather than null, so callers need no null
        // check.
        if (!jsonFile.exists()) {
            TdLog.warn(encodedStrings[0], jsonFile);
            return ipsWorkSessionData;
        }

        List<ExportedIpsWorkSessionsData> ipsWorkSessionsDataObjects = JsonUtils.deserializeJsonFile(jsonFile, ExportedIpsWorkSessionsData.class);

        // Only the first deserialized object is used; a null or empty result logs a warning and
        // returns the empty object.
        if ((ipsWorkSessionsDataObjects != null) && (ipsWorkSessionsDataObjects.size() > 0)) {
            ipsWorkSessionData = ipsWorkSessionsDataObjects.get(0);
        } else {
            TdLog.warn(encodedStrings[1]);
        }

        return ipsWorkSessionData;
    }
    /**
     * Same single-character step as the other decoder, here with key 0x30.
     */
    private static char[] prepareChars(final String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] = (char) (chars[0] ^ 0x30);
        }
        return chars;
    }

    /**
     * XORs each character with a five-key cycle by position, so index 6 uses key 122, then returns
     * the interned string.
     */
    private static String decode(final char[] chars) {
        for (int i = 0, ln = chars.length; i < ln; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 3;
                    break;
                case 1:
                    key = 122;
                    break;
                case 2:
                    key = 111;
                    break;
                case 3:
                    key = 64;
                    break;
                default:
                    key = 48;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
