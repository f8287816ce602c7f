/*
 * Records whether a fixed firewall-properties object has a host or user certificate key size
 * matching one of the expected message texts, and appends that is3kExists flag as one JSON line to
 * the export file. Built-in domains are skipped. Import scans every record in the file and returns
 * the first one whose flag is set. setObjectCrudSvc must be called before exporting a relevant
 * domain, because the lookup uses that field. Log texts, the fixed object id and the compared size
 * texts all come from the messages array, which the static initializer builds once.
 */
package com.velrino.management.upgrade.common;

import com.velrino.infrastructure.jackson_context.JacksonContext;
import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.coresvc.ObjectCrudSvc;
import com.velrino.management.coresvc.ObjectNotFoundException;
import com.velrino.management.is.exceptions.CpmGeneralException;
import com.velrino.management.objects_constants.ObjectsConstants;
import com.velrino.management.upgrade.itf.ExtraDataCustomHandler;
import com.velrino.management.upgrade.objects.CertsKey3kData;
import com.velrino.management.upgrade.objects.ExtraDataInputObject;
import com.velrino.management.upgrade.objects.JsonUtils;
import com.velrino.objects.classes.dummy.CpmiFirewallProperties;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

public class ExtraDataCertsKey3kHandler implements ExtraDataCustomHandler {

    private static final CPLogger logger = new CPLogger(ExtraDataCertsKey3kHandler.class);
    private static final String extraMessage;
    private ObjectCrudSvc objectCrudSvc;
    private static final String[] messages;

    @Override
    public <T extends ExtraDataInputObject> void exportHandler(String fileName, CPUUID domain, T input) {
        //skip the built-in domains
        if (!isRelevantDomain(domain)) {
            return;
        }

        CpmiFirewallProperties gw = null;
        CertsKey3kData ex = new CertsKey3kData();

        try {
            // The id of the fixed object is itself one of the decoded messages. BASIC_ONLY limits
            // how much of the object is loaded.
            gw = objectCrudSvc.getFixedObject(CPUUID.fromString(messages[2]), ObjectCrudSvc.ObjectInfo.BASIC_ONLY);
            // The flag is true when the host size or the user size, in string form, equals its
            // expected text. Because of ||, the user size is only checked when the host size does
            // not match.
            ex.setIs3kExists(gw.getHostCertsKeySize().toString().equals(messages[6]) ||
                    gw.getUserCertsKeySize().toString().equals(messages[4]));
        } catch (ObjectNotFoundException oe) {
            // When the object is not found, the error is logged and ex keeps its default flag, so
            // a record is still appended below.
            TdLog.error(logger, messages[3]);
        }

        TdLog.info(logger, messages[5],fileName);
        PrintWriter out = null;
        try {
            try {
                // Append mode means every exported domain adds its own line to the same file.
                out = new PrintWriter(new BufferedWriter(new FileWriter(fileName, true)));
                out.println(JacksonContext.getObjectMapper().writeValueAsString(ex));
                out.flush();
            } catch (IOException e) {
                e.printStackTrace();
                throw new CpmGeneralException(messages[0], null, messages[7], e);
            }
        } catch (Throwable t) {
            if (out != null) {
                out.close();
            }
            TdLog.info(logger, messages[1],fileName);
            throw t;
        }
        if (out != null) {
            out.close();
        }
        TdLog.info(logger, messages[8],fileName);
    }

    @Override
    public CertsKey3kData importHandler(String fileName, CPUUID domain) {
        TdLog.info(messages[11],fileName);
        File srcFile = new File(fileName);
        if (!srcFile.exists()) {
            TdLog.warn(messages[10],srcFile);
            return new CertsKey3kData();
        }

        List<CertsKey3kData> extraData = JsonUtils.deserializeJsonFile(srcFile, CertsKey3kData.class);
        if (extraData == null || extraData.size() == 0) {
            TdLog.warn(messages[9]);
            return new CertsKey3kData();
        }

        //return the first entry that reports a 3k key
        for (CertsKey3kData next : extraData) {
            if (next.isIs3kExists()){
                return next;
            }
        }
        // When no record has the flag set, a fresh default object is returned instead of any
        // record that was read.
        return  new CertsKey3kData();
    }

    public static boolean isRelevantDomain(CPUUID domain) {
        // The null check comes first in the && chain, so equals is never called on a null domain.
        return (domain!=null && !(domain.equals(ObjectsConstants.Domains.SYSTEM_DOMAIN) ||
                domain.equals(ObjectsConstants.Domains.CHECK_POINT_DATA_DOMAIN) ||
                domain.equals(ObjectsConstants.Domains.IPS_DOMAIN) ||
                domain.equals(ObjectsConstants.Domains.APPI_DOMAIN) ||
                domain.equals(ObjectsConstants.Domains.LOG_DOMAIN)));
    }

    /**
     * Needed before exportHandler runs for any relevant domain.
     */
    public void setObjectCrudSvc(ObjectCrudSvc objectCrudSvc){
        this.objectCrudSvc = objectCrudSvc;
    }

    /**
     * Only a one-character string gets this extra XOR, so its single char is XORed twice in total.
     * Longer strings are copied unchanged.
     */
    private static char[] toCharArrayXor(String str) {
        char[] strChars = str.toCharArray();
        if (strChars.length == 1){//Run only with the first char
            strChars[0] ^= 84;//xorSecondKey
        }
        return strChars;
    }
    /**
     * XORs each char with a key that cycles by index modulo 5 and returns the interned result.
     */
    private static String xorDecodeToString(char[] encStrChars) {
        int key;
        for (int i = 0, n = encStrChars.length; i < n; i++) {
            switch (i % 5) {
                case 0:key = 76;break;
                case 1:key = 30;break;
                case 2:key = 32;break;
                case 3:key = 126;break;
                default:key = 84;//xorSecondKey
            };
            encStrChars[i] ^= key;
        }
        return (new String(encStrChars)).intern();
    }

    static {
        // extraMessage passes through the same helpers as the message table.
        extraMessage = xorDecodeToString(toCharArrayXor(""));
        String[] msgStrings = {
                "",//0
                "",//1
                "",//2
                "",//3
                "",//4
                "",//5
                "",//6
                "",//7
                "",//8
                "",//9
                "",//10
                ""}; //11
        // The array is filled in place before messages is assigned, so the handler methods only
        // ever see the built table.
        for (int i = 0, n = msgStrings.length; i < n; i++)
            msgStrings[i] = xorDecodeToString(toCharArrayXor(msgStrings[i]));
        messages = msgStrings;
    }

}
