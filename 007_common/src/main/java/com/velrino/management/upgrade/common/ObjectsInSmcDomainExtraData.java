/*
 * Exports the domain list read from the database through PsqlUtils as uid and name rows to a file
 * with one JSON object per line, and loads it back into a SmcDomainExtraDataObject on import.
 * exportHandler calls getSmcDomainObjects for the rows and writeExportObjects for the file, and
 * turns an IOException into a CpmGeneralException. The query takes no domain id, so the same list
 * is produced for any domainId. psqlUtils must be set through its setter before export.
 */
package com.velrino.management.upgrade.common;

import com.velrino.infrastructure.jackson_context.JacksonContext;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.is.exceptions.CpmGeneralException;
import com.velrino.management.upgrade.itf.ExtraDataCustomHandler;
import com.velrino.management.upgrade.objects.ExtraDataInputObject;
import com.velrino.management.upgrade.objects.JsonUtils;
import com.velrino.management.upgrade.objects.SmcDomainExtraDataObject;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

public class ObjectsInSmcDomainExtraData
implements ExtraDataCustomHandler {
    /**
     * Runs the domain query; null until setPsqlUtils is called.
     */
    private PsqlUtils psqlUtils;
    /**
     * Column names, query text and log or exception texts, used by position and filled in the
     * static block.
     */
    private static final String[] strings;

    /**
     * Only a one-character input is XORed here, with 74; longer inputs are changed only by decode.
     */
    private static char[] prepareChars(String string) {
        char[] chars = string.toCharArray();
        if (chars.length == 1) {
            chars[0] = (char)(74 ^ chars[0]);
        }
        return chars;
    }

    // XOR-decodes an obfuscated string constant with a rotating key
    private static String decode(char[] chars) {
        char[] buffer = chars;
        int length = buffer.length;
        int index = 0;
        while (length > index) {
            int key;
            // The key repeats every five characters, for example index 8 gives position 3 and key
            // 28.
            int position = index % 5;
            if (position == 0) {
                key = 91;
            } else if (position == 1) {
                key = 113;
            } else if (position == 2) {
                key = 56;
            } else if (position != 3) {
                key = 74;
            } else {
                key = 28;
            }
            buffer[index] = (char)(key ^ buffer[index]);
            index++;
            length = buffer.length;
        }
        String string = new String(buffer);
        return string.intern();
    }

    @Override
    public <T extends ExtraDataInputObject> void exportHandler(String path, CPUUID domainId, T inputObject) {
        List<SmcDomainExtraDataObject.SmcDomainObject> list = this.getSmcDomainObjects();
        try {
            this.writeExportObjects(path, list);
        }
        catch (IOException e) {
            // Wraps an IOException from opening or writing the file, keeping it as the cause.
            throw new CpmGeneralException(strings[1], null, strings[2], e);
        }
    }

    @Override
    public SmcDomainExtraDataObject importHandler(String path, CPUUID domainId) {
        File file = new File(path);
        SmcDomainExtraDataObject smcDomainExtraDataObject = new SmcDomainExtraDataObject();
        if (!file.exists()) {
            TdLog.warn(strings[0], file);
            return smcDomainExtraDataObject;
        }
        smcDomainExtraDataObject.setSmcDomainObjects(JsonUtils.deserializeJsonFile(file, SmcDomainExtraDataObject.SmcDomainObject.class));
        return smcDomainExtraDataObject;
    }

    private List<SmcDomainExtraDataObject.SmcDomainObject> getSmcDomainObjects() {
        // The loop below reads each row as uid then name by position, so this column order must
        // match.
        String[] columns = new String[]{strings[7], strings[9]};
        // Formatted with no arguments, so the query text must contain no argument specifiers or
        // String.format throws.
        String query = String.format(strings[8]);
        List list = this.psqlUtils.query(query, columns);
        ArrayList<SmcDomainExtraDataObject.SmcDomainObject> arrayList = new ArrayList<SmcDomainExtraDataObject.SmcDomainObject>(list.size());
        if (CollectionUtils.isEmpty(list)) {
            return arrayList;
        }
        for (Object[] objectArray : (List<Object[]>) list) {
            SmcDomainExtraDataObject.SmcDomainObject smcDomainObject = new SmcDomainExtraDataObject.SmcDomainObject();
            // The uid column must hold text that CPUUID.fromString can parse, or the export fails
            // at this row.
            smcDomainObject.setDomainUid(CPUUID.fromString((String)objectArray[0]));
            smcDomainObject.setDomainName((String)objectArray[1]);
            arrayList.add(smcDomainObject);
        }
        return arrayList;
    }

    /**
     * The file is opened only on the first domain, so an empty list leaves any existing file
     * untouched and returns after a log line; otherwise PrintWriter(path) truncates it. A domain
     * that fails to serialize is logged and skipped but still counted. Since PrintWriter does not
     * throw on write errors, checkError after flush is the only signal and is reported as an
     * IOException with the path; the finally block closes the writer in every case.
     */
    private void writeExportObjects(String path, List<SmcDomainExtraDataObject.SmcDomainObject> list) throws IOException {
        TdLog.info(strings[6], path);
        PrintWriter printWriter = null;
        try {
            int count = 0;
            for (SmcDomainExtraDataObject.SmcDomainObject smcDomainObject : list) {
                // Counted before serializing, so a skipped domain still adds to the logged total.
                ++count;
                if (printWriter == null) {
                    printWriter = new PrintWriter(path);
                }
                try {
                    printWriter.println(JacksonContext.getObjectMapper().writeValueAsString(smcDomainObject));
                }
                catch (IOException e) {
                    TdLog.error(strings[4], smcDomainObject.getDomainUid(), e);
                }
            }
            if (count == 0) {
                TdLog.info(strings[5], path);
                return;
            }
            TdLog.info(strings[3], count, path);
            printWriter.flush();
            if (printWriter.checkError()) {
                throw new IOException(path);
            }
        }
        finally {
            if (printWriter != null) {
                printWriter.close();
            }
        }
    }

    public void setPsqlUtils(PsqlUtils psqlUtils) {
        this.psqlUtils = psqlUtils;
    }

    static {
        // Ten entries, each run through prepareChars and then decode, before strings is assigned.
        String[] values = new String[10];
        values[0] = ObjectsInSmcDomainExtraData.decode(ObjectsInSmcDomainExtraData.prepareChars(""));
        values[1] = ObjectsInSmcDomainExtraData.decode(ObjectsInSmcDomainExtraData.prepareChars(""));
        values[2] = ObjectsInSmcDomainExtraData.decode(ObjectsInSmcDomainExtraData.prepareChars(""));
        values[3] = ObjectsInSmcDomainExtraData.decode(ObjectsInSmcDomainExtraData.prepareChars(""));
        values[4] = ObjectsInSmcDomainExtraData.decode(ObjectsInSmcDomainExtraData.prepareChars(""));
        values[5] = ObjectsInSmcDomainExtraData.decode(ObjectsInSmcDomainExtraData.prepareChars(""));
        values[6] = ObjectsInSmcDomainExtraData.decode(ObjectsInSmcDomainExtraData.prepareChars(""));
        values[7] = ObjectsInSmcDomainExtraData.decode(ObjectsInSmcDomainExtraData.prepareChars(""));
        values[8] = ObjectsInSmcDomainExtraData.decode(ObjectsInSmcDomainExtraData.prepareChars(""));
        values[9] = ObjectsInSmcDomainExtraData.decode(ObjectsInSmcDomainExtraData.prepareChars(""));
        strings = values;
    }
}
