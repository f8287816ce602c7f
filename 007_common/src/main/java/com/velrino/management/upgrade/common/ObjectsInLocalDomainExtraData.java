/*
 * Exports one domain's objects, read from the database through PsqlUtils as id, class and name
 * rows, to a file with one JSON object per line, and loads them back into a
 * UserDomainObjectsExtraDataObject on import. exportHandler calls getUserDomainObjects for the
 * rows and writeExportObjects for the file, and turns any IOException into a CpmGeneralException.
 * psqlUtils must be set through its setter before export. A missing import file gives an empty
 * result object rather than an error.
 */
package com.velrino.management.upgrade.common;

import com.velrino.infrastructure.jackson_context.JacksonContext;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.is.exceptions.CpmGeneralException;
import com.velrino.management.upgrade.itf.ExtraDataCustomHandler;
import com.velrino.management.upgrade.objects.ExtraDataInputObject;
import com.velrino.management.upgrade.objects.JsonUtils;
import com.velrino.management.upgrade.objects.UserDomainObjectsExtraDataObject;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

public class ObjectsInLocalDomainExtraData
implements ExtraDataCustomHandler {
    /**
     * Runs the export query; null until setPsqlUtils is called.
     */
    private PsqlUtils psqlUtils;
    /**
     * Column names, query format and log or exception texts, used by position and filled in the
     * static block.
     */
    private static final String[] strings;

    /**
     * Only a one-character input is XORed here, with 59; longer inputs are changed only by decode.
     */
    private static char[] prepareChars(String string) {
        char[] chars = string.toCharArray();
        if (chars.length == 1) {
            chars[0] = (char)(59 ^ chars[0]);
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
            // The key repeats every five characters, for example index 6 gives position 1 and key
            // 38.
            int position = index % 5;
            if (position == 0) {
                key = 28;
            } else if (position == 1) {
                key = 38;
            } else if (position == 2) {
                key = 90;
            } else if (position != 3) {
                key = 59;
            } else {
                key = 127;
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
        List<UserDomainObjectsExtraDataObject.UserDomainObject> list = this.getUserDomainObjects(domainId);
        try {
            this.writeExportObjects(path, list);
        }
        catch (IOException e) {
            throw new CpmGeneralException(strings[5], null, strings[6], e);
        }
    }

    private List<UserDomainObjectsExtraDataObject.UserDomainObject> getUserDomainObjects(CPUUID domainId) {
        // The loop below reads each row as id, class, name by position, so this column order must
        // match.
        String[] columns = new String[]{strings[2], strings[1], strings[4]};
        // The domain id is inserted into the query text through String.format, using its string
        // form.
        String query = String.format(strings[3], domainId);
        List list = this.psqlUtils.query(query, columns);
        ArrayList<UserDomainObjectsExtraDataObject.UserDomainObject> arrayList = new ArrayList<UserDomainObjectsExtraDataObject.UserDomainObject>(list.size());
        if (CollectionUtils.isEmpty(list)) {
            return arrayList;
        }
        for (Object[] objectArray : (List<Object[]>) list) {
            UserDomainObjectsExtraDataObject.UserDomainObject userDomainObject = new UserDomainObjectsExtraDataObject.UserDomainObject();
            // The id column must hold text that CPUUID.fromString can parse, or the whole export
            // fails at this row.
            userDomainObject.setObjId(CPUUID.fromString((String)objectArray[0]));
            userDomainObject.setObjClass((String)objectArray[1]);
            userDomainObject.setName((String)objectArray[2]);
            arrayList.add(userDomainObject);
        }
        return arrayList;
    }

    @Override
    public UserDomainObjectsExtraDataObject importHandler(String path, CPUUID domainId) {
        File file = new File(path);
        UserDomainObjectsExtraDataObject userDomainObjectsExtraDataObject = new UserDomainObjectsExtraDataObject();
        if (!file.exists()) {
            TdLog.warn(strings[0], file);
            return userDomainObjectsExtraDataObject;
        }
        userDomainObjectsExtraDataObject.setUserDomainObjects(JsonUtils.deserializeJsonFile(file, UserDomainObjectsExtraDataObject.UserDomainObject.class));
        return userDomainObjectsExtraDataObject;
    }

    /**
     * The file is opened only when the first object arrives, so an empty list leaves any existing
     * file untouched and returns after a log line; otherwise PrintWriter(path) truncates the file.
     * An object that fails to serialize is logged and skipped, yet still counted, so with three
     * objects and the second failing, the log reports 3 while the file holds 2 lines. PrintWriter
     * does not throw on write errors, so checkError after flush is the only signal, reported as an
     * IOException carrying the path.
     */
    private void writeExportObjects(String path, List<UserDomainObjectsExtraDataObject.UserDomainObject> list) throws IOException {
        TdLog.info(strings[9], path);
        PrintWriter printWriter = null;
        try {
            int count = 0;
            for (UserDomainObjectsExtraDataObject.UserDomainObject userDomainObject : list) {
                // Incremented before serializing, so the count is of attempted objects, not
                // written lines.
                ++count;
                if (printWriter == null) {
                    printWriter = new PrintWriter(path);
                }
                try {
                    printWriter.println(JacksonContext.getObjectMapper().writeValueAsString(userDomainObject));
                }
                catch (IOException e) {
                    TdLog.error(strings[10], userDomainObject.getObjId(), e);
                }
            }
            if (count == 0) {
                TdLog.info(strings[8], path);
                return;
            }
            TdLog.info(strings[7], count, path);
            printWriter.flush();
            if (printWriter.checkError()) {
                throw new IOException(path);
            }
        }
        finally {
            // Closes the writer even when the error check throws; stays null when the list was
            // empty.
            if (printWriter != null) {
                printWriter.close();
            }
        }
    }

    public void setPsqlUtils(PsqlUtils psqlUtils) {
        this.psqlUtils = psqlUtils;
    }

    static {
        // Eleven entries, each run through prepareChars and then decode, before strings is
        // assigned.
        String[] values = new String[11];
        values[0] = ObjectsInLocalDomainExtraData.decode(ObjectsInLocalDomainExtraData.prepareChars(""));
        values[1] = ObjectsInLocalDomainExtraData.decode(ObjectsInLocalDomainExtraData.prepareChars(""));
        values[2] = ObjectsInLocalDomainExtraData.decode(ObjectsInLocalDomainExtraData.prepareChars(""));
        values[3] = ObjectsInLocalDomainExtraData.decode(ObjectsInLocalDomainExtraData.prepareChars(""));
        values[4] = ObjectsInLocalDomainExtraData.decode(ObjectsInLocalDomainExtraData.prepareChars(""));
        values[5] = ObjectsInLocalDomainExtraData.decode(ObjectsInLocalDomainExtraData.prepareChars(""));
        values[6] = ObjectsInLocalDomainExtraData.decode(ObjectsInLocalDomainExtraData.prepareChars(""));
        values[7] = ObjectsInLocalDomainExtraData.decode(ObjectsInLocalDomainExtraData.prepareChars(""));
        values[8] = ObjectsInLocalDomainExtraData.decode(ObjectsInLocalDomainExtraData.prepareChars(""));
        values[9] = ObjectsInLocalDomainExtraData.decode(ObjectsInLocalDomainExtraData.prepareChars(""));
        values[10] = ObjectsInLocalDomainExtraData.decode(ObjectsInLocalDomainExtraData.prepareChars(""));
        strings = values;
    }
}
