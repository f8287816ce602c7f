/*
 * Saves a required-space extra-data record to a file as JSON and reads it back. Export checks the
 * input's type, takes the RequiredSpaceExtraData it holds, and writes it with the shared Jackson
 * mapper, replacing the file. Import returns the first record read from the file, or a new
 * RequiredSpaceExtraData when the file is missing or reads as empty. Log texts come from a static
 * array built when the class loads.
 */
package com.velrino.management.upgrade.common;

import com.velrino.infrastructure.jackson_context.JacksonContext;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.upgrade.itf.ExtraDataCustomHandler;
import com.velrino.management.upgrade.objects.ExtraDataInputObject;
import com.velrino.management.upgrade.objects.ExtraDataObject;
import com.velrino.management.upgrade.objects.JsonUtils;
import com.velrino.management.upgrade.objects.RequiredSpaceExtraData;
import com.velrino.management.upgrade.objects.RequiredSpaceInputExtraData;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.List;

public class ExtraDataRequiredSpaceHandler implements ExtraDataCustomHandler {

    /**
     * Built once at class load, before either handler runs; each entry goes through prepareChars
     * and then decode, and the handlers pick entries by fixed index 0 to 6.
     */
    private static final String[] logMessages = new String[] {	decode(prepareChars("")),
                                                                decode(prepareChars("")),
                                                                decode(prepareChars("")),
                                                                decode(prepareChars("")),
                                                                decode(prepareChars("")),
                                                                decode(prepareChars("")),
                                                                decode(prepareChars("")) };

    @Override
    public <T extends ExtraDataInputObject> void exportHandler(String fileName, CPUUID versionCpuUid, T object) {
        // A wrong input subtype is logged and the method returns, so nothing is written and the
        // caller gets no exception.
        if (! (object instanceof RequiredSpaceInputExtraData)) {
            TdLog.error(logMessages[6], object.toString());
            return;
        }

        PrintWriter pr = null;
        try {
            RequiredSpaceInputExtraData i = (RequiredSpaceInputExtraData) object;
            RequiredSpaceExtraData instanceToWrite = i.getRequiredSpaceExtraData();
            TdLog.info(logMessages[5], instanceToWrite.toString(), fileName);
			// Passing false to FileWriter truncates an existing file, so each export replaces what
			// an earlier export wrote.
			pr = new PrintWriter(new BufferedWriter(new FileWriter(fileName, false)));
            pr.println(JacksonContext.getObjectMapper().writeValueAsString(instanceToWrite));
            pr.flush();
            TdLog.info(logMessages[4], fileName);
        } catch (Exception e) {
            e.printStackTrace();
            TdLog.error(logMessages[3]);
        } finally {
            // Runs on success and on failure; pr is still null if the failure happened before the
            // writer was built.
            if (pr != null) pr.close();
        }

    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends ExtraDataObject> T importHandler(String fileName, CPUUID createdFromCpuId) {
        TdLog.info(logMessages[1], fileName);
        File file = new File(fileName);
        // A missing file is not an error: the caller gets a new RequiredSpaceExtraData.
        if (!file.exists()) {
            TdLog.warn(logMessages[2], file);
            return (T) new RequiredSpaceExtraData();
        }

        List<RequiredSpaceExtraData> requiredSpaceList = JsonUtils.deserializeJsonFile(file, RequiredSpaceExtraData.class);
        // Only the first record is used; any further records in the file are ignored.
        if (requiredSpaceList != null && requiredSpaceList.size() > 0) {
            return (T) requiredSpaceList.get(0);
        } else {
            TdLog.warn(logMessages[0]);
            return (T) new RequiredSpaceExtraData();
        }
    }

    /**
     * Works on a copy of the input's characters; only a one-character input gets an extra XOR with
     * 5 here.
     */
    private static char[] prepareChars(String string) { char[] chars = string.toCharArray(); if (chars.length == 1) { chars[0] ^= 0x5;} return chars; }
    private static String decode(char[] string) {
        // Changes the array in place: each character is XORed with one of five keys, chosen by its
        // index mod 5.
        for (int i = 0, length = string.length; i < length; i++) {
            switch (i % 5) {
                case 3: string[i] ^= (char) 0x33; break;
                case 2: string[i] ^= (char) 0x4F; break;
                case 1: string[i] ^= (char) 0x5B; break;
                case 0: string[i] ^= (char) 0x27; break;
                default: string[i] ^= (char) 0x5;
            }
        }
        // intern returns the pooled copy, so equal results share one String instance.
        return new String(string).intern();
    }
}
