/*
 * Exports and imports, for each domain, a list of deleted default object identifiers kept in a
 * file. exportHandler places its arguments in a closure that the transaction retry aspect runs.
 * That closure calls exportHandler_aroundBody0, which wraps the work in the Spring transaction
 * aspect's before, after-returning, after-throwing and after advice, queries identifiers through
 * psqlUtils and writes them as one JSON value per line. importHandler reads the file back into a
 * DeletedDefaultObjectsData. Both directions skip four fixed domains, which are loaded into
 * irrelevantDomains the first time either handler runs, and psqlUtils must be set before a
 * relevant domain is exported.
 */
package com.velrino.management.upgrade.common;

import com.velrino.infrastructure.jackson_context.JacksonContext;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.dle.aspects.TransactionRetryAspect;
import com.velrino.management.is.exceptions.CpmGeneralException;
import com.velrino.management.objects_constants.ObjectsConstants;
import com.velrino.management.upgrade.itf.ExtraDataCustomHandler;
import com.velrino.management.upgrade.objects.DeletedDefaultObjectsData;
import com.velrino.management.upgrade.objects.ExtraDataInputObject;
import com.velrino.management.upgrade.objects.JsonUtils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.reflect.Factory;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.aspectj.AbstractTransactionAspect;
import org.springframework.transaction.aspectj.AnnotationTransactionAspect;

public class DeletedDefaultObjectsHandler implements ExtraDataCustomHandler {

    /**
     * Used only by getDeletedObjects and null until setPsqlUtils is called.
     */
    private PsqlUtils psqlUtils;
    /**
     * Lists the domains whose export and import are skipped; it stays empty until the first
     * handler call fills it and is then kept for the life of this instance.
     */
    private List<CPUUID> irrelevantDomains = new ArrayList<>();
    /**
     * Static description of exportHandler, built once by initJoinPoints and handed to each join
     * point and to the transaction aspect.
     */
    private static JoinPoint.StaticPart exportHandlerJoinPoint;
    /**
     * Constants looked up by index for log messages, the query, exception arguments and join point
     * signature parts, decoded once when the class loads.
     */
    private static final String[] STRINGS = {decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars(""))};

    static {
        // Static initializers run in textual order, so STRINGS is already filled when
        // initJoinPoints reads it.
        initJoinPoints();
    }

    public void setPsqlUtils(PsqlUtils psqlUtils) {
        this.psqlUtils = psqlUtils;
    }

    @Override
    @Transactional
    public <T extends ExtraDataInputObject> void exportHandler(String path, CPUUID domainUid, T extraDataInputObject) {
        // Holds the three call arguments for the join point that describes this call to the
        // aspects.
        Object[] joinPointArgs = new Object[3];
        joinPointArgs[0] = path;
        joinPointArgs[1] = domainUid;
        joinPointArgs[2] = extraDataInputObject;
        JoinPoint joinPoint = Factory.makeJP(exportHandlerJoinPoint, this, this, joinPointArgs);
        TransactionRetryAspect retryAspect = TransactionRetryAspect.aspectOf();
        // The slot order must match the casts in DeletedDefaultObjectsHandler$AjcClosure1.run,
        // which reads slots 0 to 4 by position.
        Object[] closureState = new Object[5];
        closureState[0] = this;
        closureState[1] = path;
        closureState[2] = domainUid;
        closureState[3] = extraDataInputObject;
        closureState[4] = joinPoint;
        // The actual export runs inside the transaction retry aspect
        retryAspect.aroundOperation(((AroundClosure) new DeletedDefaultObjectsHandler$AjcClosure1(closureState))
                .linkClosureAndJoinPoint(69648));
    }

    @Override
    public DeletedDefaultObjectsData importHandler(String path, CPUUID domainUid) {
        // Returned empty when the domain is skipped or the file is missing, so the caller always
        // gets an object.
        DeletedDefaultObjectsData defaultObjectsData = new DeletedDefaultObjectsData();

        // The list is only ever added to, so this fill happens once per instance.
        if(irrelevantDomains.isEmpty()){
            setIrrelevantDomains();
        }
            // For a skipped domain the file is never read, even if it exists.
            if (!irrelevantDomains.contains(domainUid)) {
                File deletedDefaultObjectsFile = new File(path);
                // A missing file only logs a warning, and the import still succeeds with empty
                // data.
                if (!deletedDefaultObjectsFile.exists()) {
                    TdLog.warn(STRINGS[2], deletedDefaultObjectsFile);
                    return defaultObjectsData;
                }
                // Reads the file as CPUUID values, which is the type that writeExportObjects
                // serializes one per line.
                defaultObjectsData.setDeletedDefaultObjects(JsonUtils.deserializeJsonFile(deletedDefaultObjectsFile, CPUUID.class));
            }
        return defaultObjectsData;
    }

    /**
     * Substitutes the domain identifier into the STRINGS[4] query with String.format and turns the
     * single selected column of each row into a CPUUID.
     */
    private List<CPUUID> getDeletedObjects(CPUUID domainUid) {
        String fieldsToExport[] = {STRINGS[3]};
        String query = String.format(STRINGS[4], domainUid);

        List<Object[]> results = psqlUtils.query(query, fieldsToExport);
        // results.size() is called before the emptiness check, so the query is expected to return
        // a list, possibly empty; an empty list gives an empty result.
        List<CPUUID> deletedObjects = new ArrayList<>(results.size());
        if (!CollectionUtils.isEmpty(results)) {
            for (Object[] result : results) {
                // The cast assumes the column comes back as a String.
                String deletedObjectUid = (String) result[0];
                deletedObjects.add(CPUUID.fromString(deletedObjectUid));
            }
        }
        return deletedObjects;
    }

    /**
     * The file is opened only when the first element arrives, so an empty list creates no file and
     * leaves any existing one untouched.
     */
    private void writeExportObjects(String outputFilePath, DeletedDefaultObjectsData deletedObjectsData) throws IOException {

        TdLog.info(STRINGS[14], outputFilePath);
        int counter = 0;
        PrintWriter printWriter = null;

        try {
            // The raw cast treats the stored elements as CPUUID whatever the list's declared type.
            for (CPUUID defaultDeletedObject : (List<CPUUID>) (List) deletedObjectsData.getDeletedDefaultObjects()) {
                counter++;

                if (printWriter == null) {
                    printWriter = new PrintWriter(outputFilePath);
                }

                try {
                    // A failed element is logged and skipped but still counted; for example, three
                    // elements with one failure log a count of 3 and write two lines.
                    printWriter.println(JacksonContext.getObjectMapper().writeValueAsString(defaultDeletedObject));
                } catch (IOException e) {
                    TdLog.error(STRINGS[16] + defaultDeletedObject + STRINGS[13], e);
                }
            }

            // A counter of zero also means no writer was ever created.
            if (counter == 0) {
                TdLog.info(STRINGS[15], outputFilePath);
            } else {
                TdLog.info(STRINGS[12], counter, outputFilePath);
                // PrintWriter does not throw on write errors, so flush followed by checkError is
                // how a failed write shows up, rethrown as an IOException that carries the path.
                printWriter.flush();
                if (printWriter.checkError()) {
                    throw new IOException(outputFilePath);
                }
            }
        } finally {
            // Closes the writer on every path, including the IOException thrown above.
            if (printWriter != null) {
                printWriter.close();
            }
        }
    }

    /**
     * Callers invoke this only while the list is empty, so the four domains are not added twice.
     */
    private void setIrrelevantDomains(){
        this.irrelevantDomains.add(ObjectsConstants.Domains.SYSTEM_DOMAIN);
        this.irrelevantDomains.add(ObjectsConstants.Domains.IPS_DOMAIN);
        this.irrelevantDomains.add(ObjectsConstants.Domains.APPI_DOMAIN);
        this.irrelevantDomains.add(ObjectsConstants.Domains.LOG_DOMAIN);
    }

    /**
     * Runs inside the closure. The before advice starts transaction handling, any Throwable gets
     * the after-throwing advice and is rethrown, normal completion gets the after-returning
     * advice, and the after advice runs in both cases.
     */
    static final void exportHandler_aroundBody0(DeletedDefaultObjectsHandler handler, String path, CPUUID domainUid,
            ExtraDataInputObject extraDataInputObject, JoinPoint joinPoint) {
        try {
            try {
                ((AbstractTransactionAspect) AnnotationTransactionAspect.aspectOf())
                        .ajc$before$org_springframework_transaction_aspectj_AbstractTransactionAspect$1$2a73e96c(handler,
                        exportHandlerJoinPoint);

                if(handler.irrelevantDomains.isEmpty()){
                    handler.setIrrelevantDomains();
                }

                if(!handler.irrelevantDomains.contains(domainUid)) {
                    DeletedDefaultObjectsData defaultObjectsExport = new DeletedDefaultObjectsData();
                    // Identifiers are read from the database first and then written to path.
                    defaultObjectsExport.setDeletedDefaultObjects(handler.getDeletedObjects(domainUid));
                    try {
                        handler.writeExportObjects(path, defaultObjectsExport);
                    } catch (IOException e) {
                        // The wrapped exception still passes through the outer catch, so the
                        // after-throwing advice sees it before it propagates.
                        throw new CpmGeneralException(STRINGS[1], null, STRINGS[0], e);
                    }
                }
            } catch (Throwable e) {
                ((AbstractTransactionAspect) AnnotationTransactionAspect.aspectOf())
                        .ajc$afterThrowing$org_springframework_transaction_aspectj_AbstractTransactionAspect$2$2a73e96c(handler,
                        e);
                // Precise rethrow lets this compile, since only unchecked exceptions can reach
                // here after the IOException is wrapped.
                throw e;
            }
            ((AbstractTransactionAspect) AnnotationTransactionAspect.aspectOf())
                    .ajc$afterReturning$org_springframework_transaction_aspectj_AbstractTransactionAspect$3$2a73e96c(handler);
        } finally {
            ((AbstractTransactionAspect) AnnotationTransactionAspect.aspectOf())
                    .ajc$after$org_springframework_transaction_aspectj_AbstractTransactionAspect$4$2a73e96c(handler);
        }
    }

    private static void initJoinPoints() {
        // The name and signature parts are taken from STRINGS by index, so reordering that array
        // changes what the aspects see for this method.
        Factory factory = new Factory(STRINGS[10], DeletedDefaultObjectsHandler.class);
        exportHandlerJoinPoint = factory.makeSJP(STRINGS[7],
                factory.makeMethodSig("", STRINGS[11], STRINGS[9], STRINGS[5], STRINGS[8], "", STRINGS[6]), 36);
    }

    // First step of decoding an obfuscated string constant
    private static char[] toChars(String value) {
        char[] chars = value.toCharArray();
        // Only single-character inputs get this extra XOR; longer and empty inputs pass through
        // unchanged.
        if (chars.length == 1) {
            chars[0] ^= 0x50;
        }
        return chars;
    }

    // Second step of decoding: XOR with a repeating five-value key
    private static String decode(char[] chars) {
        int length = chars.length;
        for (int i = 0; i < length; i++) {
            int key;
            // The key is chosen by position modulo 5; for example, indices 0, 5 and 10 use the
            // first key, and indices 4 and 9 use the last.
            switch (i % 5) {
                case 0:
                    key = 59;
                    break;
                case 1:
                    key = 95;
                    break;
                case 2:
                    key = 47;
                    break;
                case 3:
                    key = 18;
                    break;
                default:
                    key = 80;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // The array is changed in place and the result is interned, so equal constants share one
        // String instance.
        return new String(chars).intern();
    }
}
