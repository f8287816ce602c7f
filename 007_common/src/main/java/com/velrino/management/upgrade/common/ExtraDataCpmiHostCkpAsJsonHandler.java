/*
 * Serializes a newly constructed CpmiHostCkp with the shared Jackson mapper, parses that text back
 * into a JsonObject, wraps it in CpmiHostCkpAsJsonData and appends the result as one JSON line.
 * This only happens for the system domain. Import returns the first record in the file, or an
 * empty data object if the file is missing or has no records. The messages array used for log and
 * exception texts is built once by the static initializer through the two XOR helpers.
 */
package com.velrino.management.upgrade.common;

import com.velrino.infrastructure.jackson_context.JacksonContext;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.is.exceptions.CpmGeneralException;
import com.velrino.management.objects_constants.ObjectsConstants;
import com.velrino.management.upgrade.itf.ExtraDataCustomHandler;
import com.velrino.management.upgrade.objects.CpmiHostCkpAsJsonData;
import com.velrino.management.upgrade.objects.ExtraDataInputObject;
import com.velrino.management.upgrade.objects.JsonObject;
import com.velrino.management.upgrade.objects.JsonUtils;
import com.velrino.objects.classes.dummy.CpmiHostCkp;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;

/**
 * Exports a default CpmiHostCkp object, converted to a JSON object, to the extra data
 * file of the system domain, and reads that data back on import.
 */
public class ExtraDataCpmiHostCkpAsJsonHandler implements ExtraDataCustomHandler {

    private static final String[] messages;

    @Override
    public <T extends ExtraDataInputObject> void exportHandler(String fileName, CPUUID domain, T input) {
        // domain.equals is called on the argument, so a null domain throws a NullPointerException
        // here. Any non-system domain returns without touching the file.
        if (!domain.equals(ObjectsConstants.Domains.SYSTEM_DOMAIN)) {
            return;
        }
        // Nothing is set on this object, so its default field values are what get exported.
        CpmiHostCkp firewallObj = new CpmiHostCkp();
        PrintWriter out = null;
        CpmiHostCkpAsJsonData ex = new CpmiHostCkpAsJsonData();

        try {
            try {//Convert CpmiHostCkp -> json object -> readjson(ObjectMapper text)
                // writeValueAsString throws JsonProcessingException, a subclass of IOException, so
                // serialization failures reach the inner catch.
                String text = JacksonContext.getObjectMapper().writeValueAsString(firewallObj);
                Iterator<JsonObject> converted = JsonUtils.readJsonObject(text);

                // Only the first parsed object is used. next is called without hasNext, so this
                // step assumes the text yields at least one object.
                JsonObject hostJson = converted.next();
                TdLog.info(messages[1],hostJson);
                ex.setHostAsJson(hostJson);
                TdLog.info(messages[5],ex.getHostAsJson(),fileName);

                // The file is opened only after the conversion succeeds. If the conversion fails,
                // out is still null and the outer catch skips the close. The file is opened in
                // append mode.
                out = new PrintWriter(new BufferedWriter(new FileWriter(fileName, true)));
                out.println(JacksonContext.getObjectMapper().writeValueAsString(ex));
                out.flush();
            } catch (IOException e) {
                e.printStackTrace();
                throw new CpmGeneralException(messages[3], null, messages[0], e);
            }
        } catch (Throwable t) {
            if (out != null) {
                out.close();
            }
            TdLog.info(messages[4],fileName);
            throw t;
        }
        // There is no finally block, so the success path closes the writer itself.
        if (out != null) {
            out.close();
        }
        TdLog.info(messages[2],fileName);
    }

    @Override
    public CpmiHostCkpAsJsonData importHandler(String fileName, CPUUID domain) {
        TdLog.info(messages[6],fileName);
        File srcFile = new File(fileName);
        if (!srcFile.exists()) {
            TdLog.warn(messages[7],srcFile);
            return new CpmiHostCkpAsJsonData();
        }

        List<CpmiHostCkpAsJsonData> extraData = JsonUtils.deserializeJsonFile(srcFile, CpmiHostCkpAsJsonData.class);
        if (extraData == null || extraData.size() == 0) {
            TdLog.warn(messages[8]);
            return new CpmiHostCkpAsJsonData();
        }
        return extraData.get(0);
    }



    /**
     * Only a one-character string is XORed here. Its char then gets the position-0 key as well in
     * xorDecodeToString.
     */
    private static char[] toCharArrayXor(String str) {
        char[] strChars = str.toCharArray();
        if (strChars.length == 1){//Run only with the first char
            strChars[0] ^= 101;//xorSecondKey
        }
        return strChars;
    }
    /**
     * Applies a key that cycles by index modulo 5 to each char in place and interns the resulting
     * string.
     */
    private static String xorDecodeToString(char[] encStrChars) {
        int key;
        for (int i = 0, n = encStrChars.length; i < n; i++) {
            switch (i % 5) {
                case 0:key = 16;break;
                case 1:key = 100;break;
                case 2:key = 10;break;
                case 3:key = 80;break;
                default:key = 101;//xorSecondKey
            };
            encStrChars[i] ^= key;
        }
        return (new String(encStrChars)).intern();
    }

    static {
        String[] msgStrings = {
                "",//0
                "",//1
                "",//2
                "",//3
                "",//4
                "",//5
                "",//6
                "",//7
                ""}; //8
        // Replaces each literal with its decoded form before the array is published to messages.
        for (int i = 0, n = msgStrings.length; i < n; i++)
            msgStrings[i] = xorDecodeToString(toCharArrayXor(msgStrings[i]));
        messages = msgStrings;
    }

}
