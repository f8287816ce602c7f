/*
 * Exports and imports the IPS objects linked to a user domain as part of upgrade extra-data
 * handling. On export, exportHandler wraps its arguments in a closure and hands it to
 * TransactionRetryAspect. That closure runs exportHandler_aroundBody0, which brackets a database
 * query and a file write with transaction advice. On import, importHandler reads a JSON file back
 * into UserDomainLinkToIpsParameters. The static STRINGS table and the join-point descriptor
 * ajc$tjp_0 are shared by every instance, and psqlUtils must be injected before an export.
 */
package com.velrino.management.upgrade.common;

import com.velrino.infrastructure.jackson_context.JacksonContext;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.dle.aspects.TransactionRetryAspect;
import com.velrino.management.is.exceptions.CpmGeneralException;
import com.velrino.management.upgrade.VersionIndependentInterface;
import com.velrino.management.upgrade.itf.ExtraDataCustomHandler;
import com.velrino.management.upgrade.objects.ExtraDataInputObject;
import com.velrino.management.upgrade.objects.JsonUtils;
import com.velrino.management.upgrade.objects.UserDomainLinkToIpsParameters;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.aspectj.AbstractTransactionAspect;
import org.springframework.transaction.aspectj.AnnotationTransactionAspect;

public class LinksToIpsFromUserDomainExtraData implements ExtraDataCustomHandler {

    private VersionIndependentInterface versionIndependentInterface;
    private PsqlUtils psqlUtils;

    /**
     * Entries supply the query, column names, log messages, exception texts and join-point
     * signature parts used below, always by index.
     */
    private static final String[] STRINGS = {charsToString(stringToChars("")),
            charsToString(stringToChars("")), charsToString(stringToChars("")),
            charsToString(stringToChars("")), charsToString(stringToChars("")),
            charsToString(stringToChars("")),
            charsToString(stringToChars("")),
            charsToString(stringToChars("")), charsToString(stringToChars("")),
            charsToString(stringToChars("")),
            charsToString(stringToChars("")),
            charsToString(stringToChars("")),
            charsToString(stringToChars("")),
            charsToString(stringToChars("")),
            charsToString(stringToChars("")),
            charsToString(stringToChars("")),
            charsToString(stringToChars("")), charsToString(stringToChars("")), charsToString(stringToChars(""))};

    private static JoinPoint.StaticPart ajc$tjp_0;

    /**
     * Static initializers run in textual order, so STRINGS is already filled when ajc$preClinit
     * reads it here; moving this block above STRINGS would hand it null entries.
     */
    static
    {
        ajc$preClinit();
    }

    public void setVersionIndependentInterface(VersionIndependentInterface versionIndependentInterface) {
        this.versionIndependentInterface = versionIndependentInterface;
    }

    public void setPsqlUtils(PsqlUtils psqlUtils) {
        this.psqlUtils = psqlUtils;
    }

    @Override
    @Transactional
    public <T extends ExtraDataInputObject> void exportHandler(String destinationPath, CPUUID ipsItemObjectId, T inputObject) {
        JoinPoint joinPoint = Factory.makeJP(ajc$tjp_0, this, this,
                new Object[]{destinationPath, ipsItemObjectId, inputObject});
        TransactionRetryAspect retryAspect = TransactionRetryAspect.aspectOf();
        // The closure state order (handler, path, id, input, join point) must match the casts in
        // the closure's run method.
        retryAspect.aroundOperation(new LinksToIpsFromUserDomainExtraData$AjcClosure1(
                new Object[]{this, destinationPath, ipsItemObjectId, inputObject, joinPoint})
                .linkClosureAndJoinPoint(69648));
    }

    @Override
    public UserDomainLinkToIpsParameters importHandler(String ipsFileName, CPUUID uid) {
        File ipsFile = new File(ipsFileName);
        UserDomainLinkToIpsParameters result = new UserDomainLinkToIpsParameters();
        if (!ipsFile.exists()) {
            TdLog.warn(STRINGS[7], new Object[]{ipsFile});
            return result;
        }

        // Every IPS object in the file is deserialized into one list, which replaces the result's
        // included objects.
        result.setIpsObjectsIncludedInLinks(JsonUtils.deserializeJsonFile(ipsFile, UserDomainLinkToIpsParameters.IpsObject.class));
        return result;
    }


    /**
     * Substitutes the object id into the query format and maps each row by position: index 0 is
     * parsed as the CPUUID, index 1 is the class and index 2 is the name, matching the order of
     * the columns array.
     */
    private List<UserDomainLinkToIpsParameters.IpsObject> getUserDomainLinkToIps(CPUUID objId) {
        String[] columns = {STRINGS[17], STRINGS[18], STRINGS[16]};
        String query = String.format(STRINGS[15], objId);
        List<Object[]> users = psqlUtils.query(query, columns);
        // With no rows the loop is skipped and an empty list is returned.
        List<UserDomainLinkToIpsParameters.IpsObject> userDomainLinkToIps = new ArrayList<>(users.size());
        if (!CollectionUtils.isEmpty(users)) {
            for (Object[] user : users) {
                UserDomainLinkToIpsParameters.IpsObject userDomainLinkToIp = new UserDomainLinkToIpsParameters.IpsObject();
                userDomainLinkToIp.setObjId(CPUUID.fromString((String) user[0]));
                userDomainLinkToIp.setObjClass((String) user[1]);
                userDomainLinkToIp.setName((String) user[2]);
                userDomainLinkToIps.add(userDomainLinkToIp);
            }
        }
        return userDomainLinkToIps;
    }

    /**
     * Writes one JSON object per line. A per-object serialization failure is logged and skipped,
     * but write errors from the stream itself surface as an IOException.
     */
    private void writeExportObjects(String destinationPath, List<UserDomainLinkToIpsParameters.IpsObject> ipsObjects) throws IOException {
        TdLog.info(STRINGS[9], new Object[]{destinationPath});
        int itemCount = 0;
        PrintWriter writer = null;
        try {
            for (UserDomainLinkToIpsParameters.IpsObject ipsObject : ipsObjects) {
                // The count includes objects that later fail to serialize; for three objects with
                // the second failing, two lines are written and three are reported.
                ++itemCount;
                // The writer is opened on the first object, so an empty list never creates or
                // truncates the destination file.
                if (null == writer) {
                    writer = new PrintWriter(destinationPath);
                }

                try {
                    writer.println(JacksonContext.getObjectMapper().writeValueAsString(ipsObject));
                } catch (IOException e) {
                    TdLog.error(STRINGS[10] + ipsObject + STRINGS[8], e);
                }
            }

            if (0 == itemCount) {
                TdLog.info(STRINGS[12], new Object[]{destinationPath});
            } else {
                TdLog.info(STRINGS[11], new Object[]{itemCount, destinationPath});
                // PrintWriter does not throw on write errors, so the flush followed by checkError
                // is the only way a failed write becomes an IOException.
                writer.flush();
                if (writer.checkError()) {
                    throw new IOException(destinationPath);
                }
            }
        } finally {
            // Closed on every path, including the exception thrown just above.
            if (null != writer) {
                writer.close();
            }
        }
    }

    // Body of exportHandler, run inside the transaction advice
    static final void exportHandler_aroundBody0(LinksToIpsFromUserDomainExtraData handler, String destinationPath,
            CPUUID ipsItemObjectId, ExtraDataInputObject inputObject, JoinPoint joinPoint) {
        try {
            try {
                ((AbstractTransactionAspect) AnnotationTransactionAspect.aspectOf())
                        .ajc$before$org_springframework_transaction_aspectj_AbstractTransactionAspect$1$2a73e96c(handler,
                        ajc$tjp_0);
                List<UserDomainLinkToIpsParameters.IpsObject> userDomainLinkToIps = handler.getUserDomainLinkToIps(ipsItemObjectId);
                try {
                    handler.writeExportObjects(destinationPath, userDomainLinkToIps);
                } catch (IOException e) {
                    // Turns the checked write failure into CpmGeneralException so it can pass
                    // through the transaction advice and the void signature.
                    throw new CpmGeneralException(STRINGS[13], null, STRINGS[14], e);
                }
            } catch (Throwable e) {
                ((AbstractTransactionAspect) AnnotationTransactionAspect.aspectOf())
                        .ajc$afterThrowing$org_springframework_transaction_aspectj_AbstractTransactionAspect$2$2a73e96c(handler,
                        e);
                throw e;
            }
            ((AbstractTransactionAspect) AnnotationTransactionAspect.aspectOf())
                    .ajc$afterReturning$org_springframework_transaction_aspectj_AbstractTransactionAspect$3$2a73e96c(handler);
        } finally {
            ((AbstractTransactionAspect) AnnotationTransactionAspect.aspectOf())
                    .ajc$after$org_springframework_transaction_aspectj_AbstractTransactionAspect$4$2a73e96c(handler);
        }
    }

    /**
     * Builds the static join-point descriptor for exportHandler once, before any call, because
     * exportHandler passes ajc$tjp_0 to Factory.makeJP.
     */
    private static void ajc$preClinit() {
        Factory factory = new Factory(STRINGS[0], LinksToIpsFromUserDomainExtraData.class);
        ajc$tjp_0 = factory.makeSJP(STRINGS[4], factory.makeMethodSig("", STRINGS[3], STRINGS[5], STRINGS[6], STRINGS[2], "", STRINGS[1]), 42);
    }

    /**
     * Applies an extra XOR only to one-character inputs; empty and longer inputs pass through to
     * charsToString unchanged.
     */
    private static char[] stringToChars(String str) {
        char[] chr = str.toCharArray();
        if (chr.length == 1) {
            chr[0] ^= 30;
        }
        return chr;
    }

    /**
     * Rewrites each char in place using a key chosen by index modulo 5, then interns the String so
     * entries with equal contents share one instance.
     */
    private static String charsToString(final char[] charArray) {
        for (int i = 0, n = charArray.length; i< n; i++) {
            switch (i % 5) {
                case 0:
                    charArray[i] ^= 30;
                    break;
                case 1:
                    charArray[i] ^= 119;
                    break;
                case 2:
                    charArray[i] ^= 71;
                    break;
                case 3:
                    charArray[i] ^= 45;
                    break;
                default:
                    charArray[i] ^= 30;
            }
        }
        return new String(charArray).intern();
    }
}
