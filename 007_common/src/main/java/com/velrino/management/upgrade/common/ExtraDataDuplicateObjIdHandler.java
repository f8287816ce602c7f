/*
 * Queries the database through PsqlUtils for duplicate-object rows, turns each row into a
 * DuplicateObjId and writes one Jackson JSON line per object to the export path. Import reads that
 * file back with JsonUtils into a DuplicateObjIdExtraDataObject. setPsqlUtils must be called
 * before an export, because getDuplicateObjId dereferences psqlUtils. If an export had nothing to
 * write, no file is created, and a later import of that path returns an empty
 * DuplicateObjIdExtraDataObject.
 */
package com.velrino.management.upgrade.common;

import com.velrino.infrastructure.jackson_context.JacksonContext;
import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.is.exceptions.CpmGeneralException;
import com.velrino.management.upgrade.itf.ExtraDataCustomHandler;
import com.velrino.management.upgrade.objects.DuplicateObjIdExtraDataObject;
import com.velrino.management.upgrade.objects.DuplicateObjIdExtraDataObject.DuplicateObjId;
import com.velrino.management.upgrade.objects.ExtraDataInputObject;
import com.velrino.management.upgrade.objects.JsonUtils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

/**
 * Exports the duplicate Obj ID records queried from the database, one JSON object per line,
 * and imports them back from such a file.
 */
public class ExtraDataDuplicateObjIdHandler implements ExtraDataCustomHandler {

    /**
     * Passed to every TdLog call in this class.
     */
    private static final CPLogger logger = new CPLogger(ExtraDataDuplicateObjIdHandler.class);
    /**
     * Set through setPsqlUtils and null until then, so an export before injection fails with a
     * NullPointerException.
     */
    private PsqlUtils psqlUtils;

    private static final String[] messages = {xorDecode(stringToChars("")),
            xorDecode(stringToChars("")),
            xorDecode(stringToChars("")),
            xorDecode(stringToChars("")),
            xorDecode(stringToChars("")),
            xorDecode(stringToChars("")), xorDecode(stringToChars("")),
            xorDecode(stringToChars("")), xorDecode(stringToChars("")),
            xorDecode(stringToChars("")),
            xorDecode(stringToChars("")), xorDecode(stringToChars("")),
            xorDecode(stringToChars("")),
            xorDecode(stringToChars("")),
            xorDecode(stringToChars(""))};

    /**
     * The guid and input arguments are not used. Only an IOException from writing is turned into a
     * CpmGeneralException, which keeps the IOException as its cause.
     */
    @Override
    public <T extends ExtraDataInputObject> void exportHandler(String dest, CPUUID guid, T input) {

        List<DuplicateObjId> duplicateObjIds = getDuplicateObjId();

        try {
            writeExportObjects(dest, duplicateObjIds);
        } catch (IOException e) {
            TdLog.error(logger, messages[14], dest, e);
            throw new CpmGeneralException(messages[13], null, messages[12], e);
        }
    }

    private List<DuplicateObjId> getDuplicateObjId() {

        List<DuplicateObjId> duplicateObjIds = new ArrayList<DuplicateObjId>();

        // The query receives four aliases, and each returned row is read by position 0 to 3 in
        // getDuplicateObjId.
        String[] queryColsAlias = { messages[6], messages[7], messages[8], messages[10] };
        // The query text is made by inserting messages[11] into the format template messages[9].
        String preparedQuery = String.format(messages[9], messages[11]);

        List<Object[]> actionsFailedByDuplicateObjId = (List<Object[]>) psqlUtils.query(preparedQuery, queryColsAlias);
        // A null or empty result returns the empty list, because CollectionUtils.isEmpty treats
        // null as empty.
        if (CollectionUtils.isEmpty(actionsFailedByDuplicateObjId)) {
            return duplicateObjIds;
        }

        TdLog.info(logger, messages[5], actionsFailedByDuplicateObjId.size());
        for (Object[] action : actionsFailedByDuplicateObjId) {
            // Columns 0 and 1 are parsed as CPUUID, and columns 2 and 3 are kept as strings; a
            // column that is not a String fails the cast with a ClassCastException.
            duplicateObjIds.add(new DuplicateObjId(CPUUID.fromString((String) action[0]),
                    CPUUID.fromString((String) action[1]), (String) action[2], (String) action[3]));
        }

        return duplicateObjIds;
    }

    /**
     * The PrintWriter is created on the first element, so an empty list creates no file at dest.
     */
    private void writeExportObjects(String dest, List<DuplicateObjId> duplicateObjIds) throws IOException {
        TdLog.info(logger, messages[0], dest);
        PrintWriter printWriter = null;
        int counter = 0;
        try {
            for (DuplicateObjId duplicateObjId : duplicateObjIds) {
                // The counter counts every element tried, including any whose serialization fails,
                // so the logged total can be higher than the number of lines written.
                counter += 1;
                if (printWriter == null) {
                    printWriter = new PrintWriter(dest);
                }

                try {
                    // When one object fails to serialize, it is logged by objId and skipped, and
                    // the loop goes on with the next object.
                    printWriter.println(JacksonContext.getObjectMapper().writeValueAsString(duplicateObjId));
                } catch (IOException e) {
                    TdLog.error(logger, messages[1], duplicateObjId.getObjId(), e);
                }
            }

            if (counter == 0) {
                TdLog.info(logger, messages[2], dest);
            } else {
                TdLog.info(logger, messages[3], counter, dest);
                // PrintWriter swallows write errors; checkError reports them after the flush, and
                // the IOException carrying dest is then wrapped by exportHandler.
                printWriter.flush();
                if (printWriter.checkError()) {
                    throw new IOException(dest);
                }
            }
        } finally {
            // Closed in finally, so the file handle is released even when checkError leads to a
            // throw.
            if (printWriter != null) {
                printWriter.close();
            }
        }
    }

    /**
     * The guid argument is not used; the whole file at src is read in one call.
     */
    @Override
    public DuplicateObjIdExtraDataObject importHandler(String src, CPUUID guid) {

        File file = new File(src);
        DuplicateObjIdExtraDataObject duplicateObjIdExtraDataObject = new DuplicateObjIdExtraDataObject();
        // A missing file is not an error: the returned object is left without its DuplicateObjId
        // value set.
        if (!file.exists()) {
            TdLog.info(logger, messages[4], file);
            return duplicateObjIdExtraDataObject;
        }

        duplicateObjIdExtraDataObject
                .setDuplicateObjId(JsonUtils.deserializeJsonFile(file, DuplicateObjId.class));
        return duplicateObjIdExtraDataObject;
    }


    public void setPsqlUtils(PsqlUtils psqlUtils) {
        this.psqlUtils = psqlUtils;
    }

    /**
     * A one-character input gets an extra XOR with 0x63; the keys in this class differ from those
     * in the other handlers.
     */
    private static char[] stringToChars(String string) {
        final char[] chars = string.toCharArray();
        if (chars.length == 1)
            chars[0] ^= 0x63;
        return chars;
    }
    /**
     * The key depends on the position modulo 5, and the result is interned.
     */
    private static String xorDecode(char[] chars) {
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5) {
                case 0:
                    key = 91;
                    break;
                case 1:
                    key = 25;
                    break;
                case 2:
                    key = 106;
                    break;
                case 3:
                    key = 51;
                    break;
                default:
                    key = 99;
                    break;
            }
            chars[i] ^= key;
        }

        return new String(chars).intern();
    }
}
