/*
 * Records the Jackson databind version in a JSON file during export and reads it back during
 * import. Export acts only for the system domain: it fills an UpgradeJacksonVersionData from
 * PackageVersion.VERSION and appends one JSON line to the file named by dirPath. Import
 * deserializes that file and returns its first record. It falls back to an empty
 * UpgradeJacksonVersionData when the file is missing or holds no records.
 */
package com.velrino.management.upgrade.common;

import com.velrino.infrastructure.jackson_context.JacksonContext;
import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.is.exceptions.CpmGeneralException;
import com.velrino.management.objects_constants.ObjectsConstants;
import com.velrino.management.upgrade.itf.ExtraDataCustomHandler;
import com.velrino.management.upgrade.objects.ExtraDataInputObject;
import com.velrino.management.upgrade.objects.JsonUtils;
import com.velrino.management.upgrade.objects.UpgradeJacksonVersionData;
import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.databind.cfg.PackageVersion;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

public class ExtraDataJacksonVersionHandler implements ExtraDataCustomHandler {

    private static final CPLogger logger = new CPLogger(ExtraDataJacksonVersionHandler.class);

    private static final String[] messages = {
            xorToString(xorToChars("")),
            xorToString(xorToChars("")),
            xorToString(xorToChars("")),
            xorToString(xorToChars("")),
            xorToString(xorToChars("")),
            xorToString(xorToChars("")),
            xorToString(xorToChars("")),
            xorToString(xorToChars("")),
    };

    /**
     * exports the jackson version to json file
     */
    @Override
    public <T extends ExtraDataInputObject> void exportHandler(String dirPath, CPUUID domainId, T extraDataInputObject) {
        // Any other domainId, null included, since equals(null) is false, makes export a no-op.
        if (ObjectsConstants.Domains.SYSTEM_DOMAIN.equals(domainId)) {
            TdLog.info(logger, messages[2]);

            UpgradeJacksonVersionData upgradeJacksonVersionData = new UpgradeJacksonVersionData();
            Version jacksonVersion = getJacksonVersion();
            // Keeps the full version text alongside its three numeric parts so import can compare
            // either form.
            upgradeJacksonVersionData.setJacksonVersion(jacksonVersion.toString());
            upgradeJacksonVersionData.setMajorVersion(jacksonVersion.getMajorVersion());
            upgradeJacksonVersionData.setMinorVersion(jacksonVersion.getMinorVersion());
            upgradeJacksonVersionData.setPatchLevel(jacksonVersion.getPatchLevel());

            // write data to file
            TdLog.info(logger, messages[0], jacksonVersion.toString(), dirPath);

            PrintWriter out = null;
            try {
                try {
                    // The second FileWriter argument, true, opens dirPath as a file in append
                    // mode, not as a directory. Repeated exports therefore add further JSON lines,
                    // and import reads only the first.
                    out = new PrintWriter(new BufferedWriter(new FileWriter(dirPath, true)));

                    out.println(JacksonContext.getObjectMapper().writeValueAsString(upgradeJacksonVersionData));
                    out.flush();

                } catch (IOException e) {
                    e.printStackTrace();
                    // The IOException is wrapped in CpmGeneralException; the outer catch then
                    // closes the writer and lets the wrapped exception propagate.
                    throw new CpmGeneralException(messages[4], null, messages[1], e);
                }
            } catch (Throwable t) {
                // Closes the writer on any failure, including a runtime exception from
                // serialization, and logs before rethrowing. out stays null when the FileWriter
                // constructor itself failed.
                if (out != null) {
                    out.close();
                }
                TdLog.info(logger, messages[3], dirPath);
                throw t;
            }
            // Normal-path close; the success log follows only when writing and flushing finished.
            if (out != null) {
                out.close();
            }

            TdLog.info(logger, messages[5], dirPath);
        }
    }

    /**
     * imports the jackson version
     */
    @Override
    public UpgradeJacksonVersionData importHandler(String dirPath, CPUUID domainId) {

        TdLog.info(logger, messages[6]);

        UpgradeJacksonVersionData upgradeJacksonVersionData = new UpgradeJacksonVersionData();

        // dirPath names the JSON file that exportHandler appends to, not a directory.
        File jacksonVersionFile = new File(dirPath);

        // a missing file leaves the default, empty data
        if(!jacksonVersionFile.exists()) {
            TdLog.warn(logger, messages[7], jacksonVersionFile);
            return upgradeJacksonVersionData;
        }

        // The returned list may be null or empty, and both cases keep the default object through
        // the isNotEmpty check below.
        List<UpgradeJacksonVersionData> jacksonVersionData = JsonUtils.deserializeJsonFile(jacksonVersionFile, UpgradeJacksonVersionData.class);

        if(CollectionUtils.isNotEmpty(jacksonVersionData)){
            // Only the first record is used; after several appended exports that is the oldest
            // one.
            upgradeJacksonVersionData = jacksonVersionData.get(0);
        }

        return upgradeJacksonVersionData;
    }

    private Version getJacksonVersion() {
        // This is the version constant of the jackson-databind package on the classpath.
        return PackageVersion.VERSION;
    }

    /**
     * Changes only a one-character string, with a fixed key; other lengths pass through unchanged.
     */
    private static char[] xorToChars(String str) {
        char[] charArray = str.toCharArray();
        if (charArray.length == 1) {
            charArray[0] ^= 0x76;
        }
        return charArray;
    }

    /**
     * XORs each character with a key picked by index modulo 5; index 6, for example, uses the case
     * 1 key. The result is interned.
     */
    private static String xorToString(char[] cArr) {
        for (int i = 0; cArr.length > i; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 79;
                    break;
                case 1:
                    key = 27;
                    break;
                case 2:
                    key = 48;
                    break;
                case 3:
                    key = 48;
                    break;
                default:
                    key = 118;
                    break;
            }
            cArr[i] = (char) (cArr[i] ^ key);
        }
        return new String(cArr).intern();
    }
}
