/*
 * Exports the results of one named query to a file when the ExtraData entry given is an
 * ExtraDataQuery. extraDataHandler resolves the entity class from its name and picks the domain:
 * the query's own id if it is non-empty, otherwise the caller's. It then calls performExport,
 * which opens a cursor through the injected VersionIndependentInterface and writes its objects out
 * through ExportFileUtils. The cursor is closed in a finally block once it has been opened.
 * setVersionIndependentInterface has to be called before any export is run.
 */
package com.velrino.management.upgrade.export.internal;

import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.coresvc.annotations.SyncReadOperation;
import com.velrino.management.dlecommon.ngm_api.BlobObjectBaseInt;
import com.velrino.management.is.exceptions.CpmGeneralException;
import com.velrino.management.upgrade.VersionIndependentInterface;
import com.velrino.management.upgrade.itf.ExportExtraDataHandler;
import com.velrino.management.upgrade.objects.ExtraData;
import com.velrino.management.upgrade.objects.ExtraDataInputObject;
import com.velrino.management.upgrade.objects.ExtraDataQuery;

import java.io.IOException;
import java.util.HashMap;

import org.springframework.transaction.annotation.Transactional;

public class ExportExtraDataQueryHandler implements ExportExtraDataHandler {

    /**
     * Collaborator set through setVersionIndependentInterface; performExport uses it both to build
     * the query cursor and to close it.
     */
    VersionIndependentInterface versionIndependentInterface;
    /**
     * Log and exception text table of fourteen entries, each built at class initialization through
     * mask and then decode; both handler methods index into it directly.
     */
    private static final String[] STRINGS = {decode(mask("")), decode(mask("")),
            decode(mask("")),
            decode(mask("")), decode(mask("")),
            decode(mask("")),
            decode(mask("")), decode(mask("")),
            decode(mask("")),
            decode(mask("")), decode(mask("")),
            decode(mask("")),
            decode(mask("")),
            decode(mask(""))};

    @Override
    public <T extends ExtraDataInputObject> void extraDataHandler(ExtraData extraData, String outFileBase, CPUUID domainId, T uidTracker) {
        // Any other ExtraData subtype is logged with its runtime class name and skipped without an
        // exception; uidTracker is not used on either path.
        if (!(extraData instanceof ExtraDataQuery)) {
            TdLog.error(STRINGS[8], extraData.getClass().getName());
            return;
        }

        ExtraDataQuery extraDataQuery = (ExtraDataQuery) extraData;

        Class<?> theClass;
        try {
            // Class.forName needs the fully qualified name; an unknown name is rethrown as
            // CpmGeneralException with that name in the message and the original exception as the
            // cause.
            theClass = Class.forName(extraDataQuery.getClassName());
        } catch (ClassNotFoundException e) {
            throw new CpmGeneralException(STRINGS[9], null,
                    STRINGS[7] + extraDataQuery.getClassName() + STRINGS[10], e);
        }
        // An empty domain id on the query falls back to the caller's domainId, while a non-empty
        // one is parsed with CPUUID.fromString and takes its place.
        performExport(theClass, extraDataQuery.getQuery(), extraDataQuery.getFileName(), outFileBase, extraDataQuery.getDomainId().isEmpty() ? domainId : CPUUID.fromString(extraDataQuery.getDomainId()));
    }

    @Transactional
    @SyncReadOperation
    private void performExport(Class<?> theClass, String query, String fileName, String outFileBase, CPUUID domainId) {
        TdLog.info(STRINGS[11], theClass.getName(), fileName, query, outFileBase, domainId);
        // Declared outside the try so that the finally block can reach it; it stays null if
        // building the query throws, and then there is nothing to close.
        Iterable closeCursor = null;
        try {
            // The empty HashMap supplies no named parameters, so the named query must run without
            // any bound values.
            closeCursor = versionIndependentInterface.buildNamedQueryByDomainAndReturnCursor(theClass, query, new HashMap(), domainId, true);
            // Classes implementing BlobObjectBaseInt are flagged so that writeExportObjects is
            // told it is writing blob objects.
            boolean isBlobs = BlobObjectBaseInt.class.isAssignableFrom(theClass);
            ExportFileUtils efu = new ExportFileUtils(fileName, outFileBase).init();
            efu.writeExportObjects(closeCursor, isBlobs, theClass, false);
        } catch (IOException e) {
            throw new CpmGeneralException(STRINGS[12], null,
                    STRINGS[13] + theClass.getName(), e);
        } finally {
            if (closeCursor != null) {
                versionIndependentInterface.closeCursor(closeCursor);
            }
        }
    }

    public void setVersionIndependentInterface(VersionIndependentInterface versionIndependentInterface) {
        this.versionIndependentInterface = versionIndependentInterface;
    }

    // First step of decoding the obfuscated string table
    private static char[] mask(String s) {
        // Only a one-character string is changed, by XOR of that char with 0x13; other lengths
        // return toCharArray's fresh array untouched, for decode to rewrite.
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x13;
        }
        return chars;
    }

    // Second step: xor with a repeating five-value key
    private static String decode(char[] chars) {
        // The key cycles by index modulo 5 through 19, 56, 46, 84 and 19, so positions 0 and 4
        // share the same key; for example index 8 gives 8 % 5 = 3, so key 84.
        int length = chars.length;
        for (int i = 0; i < length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 19;
                    break;
                case 1:
                    key = 56;
                    break;
                case 2:
                    key = 46;
                    break;
                case 3:
                    key = 84;
                    break;
                default:
                    key = 19;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // intern returns the pooled canonical instance, so equal decoded texts share one String
        // object.
        return new String(chars).intern();
    }
}
