/*
 * Exports ICA data for the system domain as one JSON line appended to a file, and imports the
 * first such object back. The data holds the IP read from the registry and the name of the network
 * object with that IPv4 address. An export call passes a closure to the retry aspect, and the body
 * runs between the transaction aspect's hooks. Log messages and join-point names come from a
 * string table built at class load. The join-point setup reads that table afterwards.
 */
package com.velrino.management.upgrade.common;

import com.velrino.infrastructure.jackson_context.JacksonContext;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.dle.aspects.TransactionRetryAspect;
import com.velrino.management.is.cpprod.CpprodUtils;
import com.velrino.management.is.exceptions.CpmGeneralException;
import com.velrino.management.mgmt_blade.objects.CpNetworkObject;
import com.velrino.management.objects_constants.ObjectsConstants;
import com.velrino.management.upgrade.VersionIndependentInterface;
import com.velrino.management.upgrade.itf.ExtraDataCustomHandler;
import com.velrino.management.upgrade.objects.ExtraDataInputObject;
import com.velrino.management.upgrade.objects.IcaExtraData;
import com.velrino.management.upgrade.objects.JsonUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.aspectj.AnnotationTransactionAspect;

/**
 * Class to handle ICA related upgrade extra data.
 *
 *
 */

public class ExtraDataIcaHandler implements ExtraDataCustomHandler {

    /**
     * Set through the setter; the export body and the machine-name lookup use it without a null
     * check, so it must be set before exporting.
     */
    private VersionIndependentInterface versionIndependentInterface;

    /**
     * Built once by initJoinPoints during class initialization and shared by every export call.
     */
    private static JoinPoint.StaticPart exportStaticPart;

    @Override
    @Transactional
    public <T extends ExtraDataInputObject> void exportHandler(String filePath, CPUUID level, T objToExport) {
        // the actual export runs inside the transaction retry aspect
        JoinPoint joinPoint = Factory.makeJP(exportStaticPart, this, this, new Object[]{filePath, level, objToExport});
        // The body runs only when the aspect calls the closure's run method. Each call captures
        // all arguments plus the join point, so the closure has the full call state.
        TransactionRetryAspect.aspectOf().aroundOperation(
                new ExtraDataIcaHandler$AjcClosure1(new Object[]{this, filePath, level, objToExport, joinPoint})
                        .linkClosureAndJoinPoint(69648));
    }

    /**
     * Called through the closure. The before hook runs first. After-throwing runs on failure and
     * after-returning on success. The after hook in finally runs on every exit path.
     */
    static final void exportHandler_aroundBody0(ExtraDataIcaHandler handler, String filePath, CPUUID level,
            ExtraDataInputObject objToExport, JoinPoint joinPoint) {
        try {
            try {
                AnnotationTransactionAspect.aspectOf()
                        .ajc$before$org_springframework_transaction_aspectj_AbstractTransactionAspect$1$2a73e96c(handler,
                        exportStaticPart);
                // Any other level writes nothing, but the transaction hooks still run.
                if (level.equals(ObjectsConstants.Domains.SYSTEM_DOMAIN)) {
                    IcaExtraData icaExtraData = new IcaExtraData();

                    // get current ICA IP from registry anyway, and find machine name with this IP, if there is any
                    String icaIp = handler.versionIndependentInterface.getValueFromRegistryByPath(CpprodUtils.Question.REMOTE_SIC_IP.getPath());
                    icaExtraData.setIcaIp(icaIp);
                    // The lookup is skipped for a null or empty IP, so the machine name stays
                    // unset; the IP itself is stored even when null.
                    if (icaIp != null && !icaIp.isEmpty()) {
                        String machineName = handler.getMachineNameForIcaIp(icaIp);
                        icaExtraData.setIcaMachineName(machineName);
                    }
                    TdLog.info(encodedStrings[3], icaExtraData.getIcaMachineName(), filePath);
                    PrintWriter pwout = null;
                    try {
                        try {
                            // Append mode, so each export adds one JSON line after any existing
                            // content instead of overwriting the file.
                            pwout = new PrintWriter(new BufferedWriter(new FileWriter(filePath, true)));
                            pwout.println(JacksonContext.getObjectMapper().writeValueAsString(icaExtraData));
                            pwout.flush();
                        } catch (IOException e) {
                            e.printStackTrace();
                            // The wrapped exception reaches the outer catch, which closes the
                            // writer and logs before rethrowing.
                            throw new CpmGeneralException(encodedStrings[4], null, encodedStrings[5], e);
                        }
                    } catch (Throwable e) {
                        if (pwout != null) {
                            pwout.close();
                        }
                        TdLog.info(encodedStrings[2], filePath);
                        throw e;
                    }
                    // Only the success path reaches here; the failure path closed the writer in
                    // the catch above.
                    if (pwout != null) {
                        pwout.close();
                    }
                    TdLog.info(encodedStrings[1], filePath);
                }
            } catch (Throwable e) {
                // Any failure, including the wrapped IOException, is reported to the transaction
                // aspect before being rethrown to the caller.
                AnnotationTransactionAspect.aspectOf()
                        .ajc$afterThrowing$org_springframework_transaction_aspectj_AbstractTransactionAspect$2$2a73e96c(handler,
                        e);
                throw e;
            }
            AnnotationTransactionAspect.aspectOf()
                    .ajc$afterReturning$org_springframework_transaction_aspectj_AbstractTransactionAspect$3$2a73e96c(handler);
        } finally {
            AnnotationTransactionAspect.aspectOf()
                    .ajc$after$org_springframework_transaction_aspectj_AbstractTransactionAspect$4$2a73e96c(handler);
        }
    }

    /**
     * Never returns null: a missing file or a null or empty list yields a new empty IcaExtraData.
     * Otherwise only the first element is returned and any others are ignored.
     */
    @Override
    public IcaExtraData importHandler(String filePath, CPUUID level) {
        TdLog.info(encodedStrings[14], filePath);
        File extraDataFile = new File(filePath);
        if (!extraDataFile.exists()) {
            TdLog.warn(encodedStrings[13], extraDataFile);
            return new IcaExtraData();
        }
        List<IcaExtraData> importedObjects = JsonUtils.deserializeJsonFile(extraDataFile, IcaExtraData.class);
        if (importedObjects == null || importedObjects.isEmpty()) { // should be only one in the list
            TdLog.warn(encodedStrings[15]);
            return new IcaExtraData();
        }
        IcaExtraData result = importedObjects.get(0);
        return result;
    }

    private String getMachineNameForIcaIp(String icaIp) {
        if (icaIp == null || icaIp.isEmpty()) {
            return null;
        }
        Iterable<CpNetworkObject> iterable = null;
        try {
            iterable = versionIndependentInterface.buildNamedQueryByDomainAndReturnCursor(CpNetworkObject.class, encodedStrings[0], new HashMap(), true);
            for (CpNetworkObject networkObject : iterable) {
                if (icaIp.equals(networkObject.getIpAddress4())) {
                    return networkObject.getName();
                }
            }
            return null;
        } finally {
            if (iterable != null) {
                versionIndependentInterface.closeCursor(iterable);
            }
        }
    }

    /**
     * Indexed by position for log messages, the query name and the join-point signature. It must
     * be initialized before the static block below, which reads it through initJoinPoints.
     */
    private static final String[] encodedStrings = {
            decodeChars(stringToChars("")), decodeChars(stringToChars("")), decodeChars(stringToChars("")), decodeChars(stringToChars("")), decodeChars(stringToChars("")), decodeChars(stringToChars("")), decodeChars(stringToChars("")), decodeChars(stringToChars("")), decodeChars(stringToChars("")), decodeChars(stringToChars("")), decodeChars(stringToChars("")), decodeChars(stringToChars("")), decodeChars(stringToChars("")), decodeChars(stringToChars("")), decodeChars(stringToChars("")), decodeChars(stringToChars("")) };

    public void setVersionIndependentInterface(VersionIndependentInterface versionIndependentInterface) {
        this.versionIndependentInterface = versionIndependentInterface;
    }

    // single-character strings get an extra XOR before decoding
    private static char[] stringToChars(String encoded) {
        char[] chars = encoded.toCharArray();
        // Only one-character input gets this XOR, applied before decodeChars XORs the same
        // character again with the position-0 key. Empty input yields an empty array.
        if (chars.length == 1) chars[0] ^= 0x46;

        return chars;

    }

    // XORs each character with a key cycling over five values
    private static String decodeChars(char[] encodedChars) {
        char[] chars = encodedChars;
        int length = chars.length;
        for (int i = 0; i < length; i++) {
            // The key index repeats every five characters: position 5 uses key 0 again, and
            // position 7 uses key 2.
            chars[i] = (char) (chars[i] ^ xorKey(i % 5));
        }
        // Interned, so equal results share one instance.
        return new String(chars).intern();

    }

    /**
     * Positions 0 to 3 get fixed keys. Position 4 and any other value take the default.
     */
    private static int xorKey(int position) {
        switch (position) {
            case 0:
                return 0x35;
            case 1:
                return 0x6c;
            case 2:
                return 0x5a;
            case 3:
                return 0x0c;
            default:
                return 0x46;
        }
    }

    static {
        // Runs after the string table is initialized, since static initializers run in declaration
        // order.
        initJoinPoints();

    }

    private static void initJoinPoints() {
        // Builds the export static part from table entries. Empty strings fill two of the
        // signature slots.
        Factory factory = new Factory(encodedStrings[6], ExtraDataIcaHandler.class);
        exportStaticPart
                = factory.makeSJP(encodedStrings[12], factory.makeMethodSig("", encodedStrings[10], encodedStrings[11], encodedStrings[7], encodedStrings[9], "", encodedStrings[8]), 27);
    }

}
