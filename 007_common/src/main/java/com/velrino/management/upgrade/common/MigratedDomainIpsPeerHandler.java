/*
 * Writes the work session id that a domain holds in the IPS global domain to a file as a JSON
 * line, and reads it back on import. exportHandler packs its call into an AspectJ join point and
 * closure and gives it to TransactionRetryAspect's around advice. The closure calls
 * exportHandler_aroundBody0, which wraps the real work in Spring AnnotationTransactionAspect
 * before, afterThrowing, afterReturning and after advice. versionIndependentInterface must be set
 * through its setter before any export. importHandler returns the first record in the file, or an
 * empty MigratedDomainIpsPeer when the file is missing or has no records.
 */
package com.velrino.management.upgrade.common;

import com.velrino.infrastructure.jackson_context.JacksonContext;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.dle.aspects.TransactionRetryAspect;
import com.velrino.management.is.exceptions.CpmGeneralException;
import com.velrino.management.objects_constants.ObjectsConstants;
import com.velrino.management.upgrade.VersionIndependentInterface;
import com.velrino.management.upgrade.itf.ExtraDataCustomHandler;
import com.velrino.management.upgrade.objects.ExtraDataInputObject;
import com.velrino.management.upgrade.objects.JsonUtils;
import com.velrino.management.upgrade.objects.MigratedDomainIpsPeer;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.aspectj.AbstractTransactionAspect;
import org.springframework.transaction.aspectj.AnnotationTransactionAspect;

public class MigratedDomainIpsPeerHandler implements ExtraDataCustomHandler {
    /**
     * Supplies the map from global domain id to work session id; stays null until
     * setVersionIndependentInterface is called.
     */
    private VersionIndependentInterface versionIndependentInterface;
    /**
     * Texts used by position for the join point signature (0 to 6) and for log and exception
     * messages (7 to 13); filled in the static block.
     */
    private static final String[] strings;
    /**
     * Describes exportHandler as a join point; built once in ajc$preClinit and shared by every
     * call and by the transaction aspect's before advice.
     */
    private static JoinPoint.StaticPart staticPart;

    /**
     * Reads strings, so it must run after strings is assigned, which the static block ensures by
     * calling it last.
     */
    private static void ajc$preClinit() {
        Factory factory = new Factory(strings[4], MigratedDomainIpsPeerHandler.class);
        staticPart = factory.makeSJP(strings[2], factory.makeMethodSig("", strings[0], strings[3], strings[5], strings[1], "", strings[6]), 27);
    }

    /**
     * Only a one-character input is XORed here, with 92; longer inputs are returned as their char
     * array and are changed only by decode.
     */
    private static char[] prepareChars(String string) {
        char[] chars = string.toCharArray();
        if (chars.length == 1) {
            chars[0] = (char)(92 ^ chars[0]);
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
            // The key repeats every five characters, so for example index 7 gives position 2 and
            // key 52; XOR with the same key twice restores a character.
            int position = index % 5;
            if (position == 0) {
                key = 17;
            } else if (position == 1) {
                key = 118;
            } else if (position == 2) {
                key = 52;
            } else if (position != 3) {
                key = 92;
            } else {
                key = 106;
            }
            buffer[index] = (char)(key ^ buffer[index]);
            index++;
            length = buffer.length;
        }
        String string = new String(buffer);
        // Interning makes equal decoded texts share one String instance.
        return string.intern();
    }

    /**
     * The body does not run here: the retry aspect's around advice decides when to proceed through
     * the closure into exportHandler_aroundBody0.
     */
    @Override
    @Transactional
    public <T extends ExtraDataInputObject> void exportHandler(String path, CPUUID domainId, T inputObject) {
        JoinPoint joinPoint = Factory.makeJP(staticPart, this, this, new Object[]{path, domainId, inputObject});
        // The closure state order (this, path, domainId, inputObject, joinPoint) is what
        // AjcClosure1.run casts back by index.
        TransactionRetryAspect.aspectOf().aroundOperation(new MigratedDomainIpsPeerHandler$AjcClosure1(new Object[]{this, path, domainId, inputObject, joinPoint}).linkClosureAndJoinPoint(69648));
    }

    /**
     * A missing file is logged and gives an empty object; a null or empty list from the file is
     * also logged and gives an empty object; with several records only the first is used.
     */
    @Override
    public MigratedDomainIpsPeer importHandler(String path, CPUUID domainId) {
        MigratedDomainIpsPeer migratedDomainIpsPeer = new MigratedDomainIpsPeer();
        File file = new File(path);
        if (!file.exists()) {
            TdLog.warn(strings[12], file);
            return migratedDomainIpsPeer;
        }
        List list = JsonUtils.deserializeJsonFile(file, MigratedDomainIpsPeer.class);
        if (list != null && list.size() > 0) {
            migratedDomainIpsPeer = (MigratedDomainIpsPeer)list.get(0);
        } else {
            TdLog.warn(strings[13]);
        }
        return migratedDomainIpsPeer;
    }

    /**
     * Transaction advice order: before runs first, afterThrowing sees any throwable and it is
     * rethrown, afterReturning runs only on success, and after runs in every case from the finally
     * block.
     */
    static final void exportHandler_aroundBody0(MigratedDomainIpsPeerHandler handler, String path, CPUUID domainId, ExtraDataInputObject inputObject, JoinPoint joinPoint) {
        try {
            try {
                ((AbstractTransactionAspect) AnnotationTransactionAspect.aspectOf()).ajc$before$org_springframework_transaction_aspectj_AbstractTransactionAspect$1$2a73e96c(handler, staticPart);
                MigratedDomainIpsPeer migratedDomainIpsPeer = new MigratedDomainIpsPeer();
                // Keys are global domain ids and values are the work session ids the given domain
                // has in them.
                Map map = handler.versionIndependentInterface.getGlobalDomainsWorkSessionsByDomainId(domainId);
                for (Object key : map.keySet()) {
                    CPUUID globalDomainId = (CPUUID) key;
                    // Only the IPS domain key sets the id; map keys are unique, so it is set at
                    // most once, and with no IPS entry the record is written without an id.
                    if (!globalDomainId.equals(ObjectsConstants.Domains.IPS_DOMAIN)) continue;
                    migratedDomainIpsPeer.setIpsWorksessionId((CPUUID)map.get(globalDomainId));
                }
                TdLog.info(strings[9], migratedDomainIpsPeer, path);
                PrintWriter printWriter = null;
                try {
                    try {
                        // The writer opens in append mode, so each export adds one more line to an
                        // existing file, while importHandler reads back just the first record.
                        printWriter = new PrintWriter(new BufferedWriter(new FileWriter(path, true)));
                        printWriter.println(JacksonContext.getObjectMapper().writeValueAsString(migratedDomainIpsPeer));
                        printWriter.flush();
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        throw new CpmGeneralException(strings[10], null, strings[7], e);
                    }
                }
                catch (Throwable throwable) {
                    if (printWriter != null) {
                        printWriter.close();
                    }
                    TdLog.info(strings[11], path);
                    throw throwable;
                }
                // Normal path: close the writer, then log that the file was written.
                if (printWriter != null) {
                    printWriter.close();
                }
                TdLog.info(strings[8], path);
            }
            catch (Throwable throwable) {
                ((AbstractTransactionAspect) AnnotationTransactionAspect.aspectOf()).ajc$afterThrowing$org_springframework_transaction_aspectj_AbstractTransactionAspect$2$2a73e96c(handler, throwable);
                throw throwable;
            }
            ((AbstractTransactionAspect) AnnotationTransactionAspect.aspectOf()).ajc$afterReturning$org_springframework_transaction_aspectj_AbstractTransactionAspect$3$2a73e96c(handler);
        }
        finally {
            ((AbstractTransactionAspect) AnnotationTransactionAspect.aspectOf()).ajc$after$org_springframework_transaction_aspectj_AbstractTransactionAspect$4$2a73e96c(handler);
        }
    }

    public void setVersionIndependentInterface(VersionIndependentInterface versionIndependentInterface) {
        this.versionIndependentInterface = versionIndependentInterface;
    }

    static {
        // Assigned before ajc$preClinit runs, because that method builds the join point signature
        // from these entries.
        strings = new String[]{MigratedDomainIpsPeerHandler.decode(MigratedDomainIpsPeerHandler.prepareChars("")), MigratedDomainIpsPeerHandler.decode(MigratedDomainIpsPeerHandler.prepareChars("")), MigratedDomainIpsPeerHandler.decode(MigratedDomainIpsPeerHandler.prepareChars("")), MigratedDomainIpsPeerHandler.decode(MigratedDomainIpsPeerHandler.prepareChars("")), MigratedDomainIpsPeerHandler.decode(MigratedDomainIpsPeerHandler.prepareChars("")), MigratedDomainIpsPeerHandler.decode(MigratedDomainIpsPeerHandler.prepareChars("")), MigratedDomainIpsPeerHandler.decode(MigratedDomainIpsPeerHandler.prepareChars("")), MigratedDomainIpsPeerHandler.decode(MigratedDomainIpsPeerHandler.prepareChars("")), MigratedDomainIpsPeerHandler.decode(MigratedDomainIpsPeerHandler.prepareChars("")), MigratedDomainIpsPeerHandler.decode(MigratedDomainIpsPeerHandler.prepareChars("")), MigratedDomainIpsPeerHandler.decode(MigratedDomainIpsPeerHandler.prepareChars("")), MigratedDomainIpsPeerHandler.decode(MigratedDomainIpsPeerHandler.prepareChars("")), MigratedDomainIpsPeerHandler.decode(MigratedDomainIpsPeerHandler.prepareChars("")), MigratedDomainIpsPeerHandler.decode(MigratedDomainIpsPeerHandler.prepareChars(""))};
        MigratedDomainIpsPeerHandler.ajc$preClinit();
    }
}
