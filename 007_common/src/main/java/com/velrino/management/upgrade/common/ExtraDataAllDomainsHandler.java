/*
 * Writes the list of all domains, taken from the injected version-independent interface, as one
 * JSON line appended to the export file, and on import reads back the first record from that file.
 * setVersionIndependentInterface must be called before exportHandler, because the export reads
 * that field without a null check. Log and exception texts come from the messages array, which the
 * static initializer builds once at class load by passing each literal through the two XOR
 * helpers.
 */
package com.velrino.management.upgrade.common;

import com.velrino.infrastructure.jackson_context.JacksonContext;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.is.exceptions.CpmGeneralException;
import com.velrino.management.upgrade.VersionIndependentInterface;
import com.velrino.management.upgrade.itf.ExtraDataCustomHandler;
import com.velrino.management.upgrade.objects.ExtraDataInputObject;
import com.velrino.management.upgrade.objects.JsonUtils;
import com.velrino.management.upgrade.objects.UpgradeAllDomainsData;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

public class ExtraDataAllDomainsHandler implements ExtraDataCustomHandler {


    /**
     * Stays null until the setter runs, so exportHandler throws a NullPointerException if it is
     * called first.
     */
    private VersionIndependentInterface versionIndependentInterface;

    public void setVersionIndependentInterface(VersionIndependentInterface versionIndependentInterface){
        this.versionIndependentInterface = versionIndependentInterface;
    }

    private static final String[] messages;

    @Override
    public <T extends ExtraDataInputObject> void exportHandler(String fileName, CPUUID domain, T input) {
        //need to get list of all domains
        UpgradeAllDomainsData ex = new UpgradeAllDomainsData();
        ex.setAllDomains(versionIndependentInterface.getAllDomains());
        TdLog.info(messages[2],fileName);
        PrintWriter out = null;
        try {
            try {
                // The FileWriter opens in append mode, so each export adds one JSON line to the
                // file rather than replacing what is already there.
                out = new PrintWriter(new BufferedWriter(new FileWriter(fileName, true)));
                out.println(JacksonContext.getObjectMapper().writeValueAsString(ex));
                out.flush();
            } catch (IOException e) {
                e.printStackTrace();
                // The IOException is wrapped in a CpmGeneralException, and the outer catch then
                // closes the writer, logs and rethrows it.
                throw new CpmGeneralException(messages[3], null, messages[1], e);
            }
        } catch (Throwable t) {
            if (out != null) {
                out.close();
            }
            TdLog.info(messages[4],fileName);
            throw t;
        }
        // There is no finally block, so the success path needs its own close.
        if (out != null) {
            out.close();
        }
        TdLog.info(messages[5],fileName);
    }

    @Override
    public UpgradeAllDomainsData importHandler(String fileName, CPUUID domain) {
        File srcFile = new File(fileName);
        if (!srcFile.exists()) {
            TdLog.warn(messages[0],srcFile);
            return new UpgradeAllDomainsData();
        }

        List<UpgradeAllDomainsData> extraData = JsonUtils.deserializeJsonFile(srcFile, UpgradeAllDomainsData.class);
        if (extraData == null || extraData.size() == 0) {
            return new UpgradeAllDomainsData();
        }
        return extraData.get(0);
    }





    /**
     * Copies the string into a new char array and XORs the char only when the string is one
     * character long; that char is then XORed again with the position-0 key in xorDecodeToString.
     * Longer strings pass through unchanged.
     */
    private static char[] toCharArrayXor(String str) {
        char[] strChars = str.toCharArray();
        if (strChars.length == 1){//Run only with the first char
            strChars[0] ^= 89;//xorSecondKey
        }
        return strChars;
    }
    /**
     * XORs each char in place with a key chosen by its index modulo 5, so the keys repeat every
     * five chars. intern returns the pooled instance for equal text.
     */
    private static String xorDecodeToString(char[] encStrChars) {
        int key;
        for (int i = 0, n = encStrChars.length; i < n; i++) {
            switch (i % 5) {
                case 0:key = 17;break;
                case 1:key = 114;break;
                case 2:key = 28;break;
                case 3:key = 16;break;
                default:key = 89;//xorSecondKey
            };
            encStrChars[i] ^= key;
        }
        return (new String(encStrChars)).intern();
    }

    static {
        String[] msgStrings = {
                "",//0
                "",//1
                "", //2
                "",//3
                "",//4
                ""}; //5
        // Each slot is replaced in place before the array is published to messages.
        for (int i = 0, n = msgStrings.length; i < n; i++)
            msgStrings[i] = xorDecodeToString(toCharArrayXor(msgStrings[i]));
        messages = msgStrings;
    }

}
