/*
 * Appends objects as JSON lines to the file at directory plus File.separator plus fileName, then
 * reports summary data about what was written. The bulk path takes each element in turn: it skips
 * it if its class is not exactly type, or if objectFilter rejects it. Otherwise it optionally
 * rebuilds the element from fwset text or database rows, clears its lock state, serializes it, and
 * gathers per-type upgrade data. Callers call init first so the directory exists. A separate
 * method appends one object per call. Both paths open the file in append mode, so repeated calls
 * add to it rather than replace it.
 */
package com.velrino.management.upgrade.export.internal;

import com.velrino.infrastructure.data_structures.FwsetIo;
import com.velrino.infrastructure.jackson_context.JacksonContext;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.coresvc.ngm_api.SerializationContext;
import com.velrino.management.dlecommon.ngm_api.BlobObjectBase;
import com.velrino.management.dlecommon.ngm_api.BlobOnlyInfo;
import com.velrino.management.dlecommon.ngm_api.CheckPointObject;
import com.velrino.management.mgmt_blade.objects.DomainAssignmentStatus;
import com.velrino.management.mgmt_blade.objects.GlobalDomainAssignment;
import com.velrino.management.objects_constants.ObjectsConstants;
import com.velrino.management.upgrade.common.UpgradeFileUtils;
import com.velrino.management.upgrade.common.impl.RulebaseInstruction;
import com.velrino.management.upgrade.itf.ObjectFilter;
import com.velrino.objects.DleObjectDeref;
import com.velrino.objects.classes.dummy.CpmiHostCkp;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Objects;

public class ExportFileUtils {
    /**
     * Set only by the two-argument constructor; joined with directory to form the target path on
     * every write.
     */
    private String fileName;
    private String directory;
    /**
     * Log messages and map keys looked up by index throughout the class, built once at class load
     * by passing each literal through prepareChars and then decodeString.
     */
    private static final String[] strings = new String[]{decodeString(prepareChars("")),
            decodeString(prepareChars("")),
            decodeString(prepareChars("")),
            decodeString(prepareChars("")), decodeString(prepareChars("")),
            decodeString(prepareChars("")),
            decodeString(prepareChars("")),
            decodeString(prepareChars("")),
            decodeString(prepareChars("")),
            decodeString(prepareChars("")),
            decodeString(prepareChars("")),
            decodeString(prepareChars("")),
            decodeString(prepareChars("")), decodeString(prepareChars("")),
            decodeString(prepareChars("")),
            decodeString(prepareChars("")),
            decodeString(prepareChars("")),
            decodeString(prepareChars("")),
            decodeString(prepareChars("")),
            decodeString(prepareChars("")), decodeString(prepareChars("")),
            decodeString(prepareChars("")),
            decodeString(prepareChars(""))};

    public ExportFileUtils() {
    }

    public ExportFileUtils(String fileName, String directory) {
        this.fileName = fileName;
        this.directory = directory;
    }

    /**
     * Delegates with fromDb false and discards the returned upgrade data.
     */
    public <T> void writeExportObjects(Iterable<T> objects, boolean fromFwset, Class<?> type, boolean specificClassOnly) throws IOException {
        writeExportObjects(objects, fromFwset,type,specificClassOnly,false);
    }

    public <T> HashMap<String, Object> writeExportObjects(Iterable<T> objects, boolean fromFwset, Class<?> type, boolean specificClassOnly, boolean fromDb) throws IOException {
        return writeExportObjectsInternal(objects, fromFwset, type, specificClassOnly, fromDb, null);
    }

    /**
     * Same as {@link ExportFileUtils#writeExportObjects(Iterable, boolean, Class, boolean, boolean)}, except that objects
     * rejected by the additional "objectFilter" parameter are not exported.
     */
    public <T> HashMap<String, Object> writeFilteredExportObjects(Iterable<T> objects, boolean fromFwset, Class<?> type, boolean specificClassOnly, boolean fromDb, ObjectFilter objectFilter) throws IOException {
        return writeExportObjectsInternal(objects, fromFwset, type, specificClassOnly, fromDb, objectFilter);
    }

    /**
     * Returns the upgrade-data map built for the last exported object, or an empty map when
     * nothing passed the filters.
     */
    public <T> HashMap<String, Object> writeExportObjectsInternal(Iterable<T> objects, boolean fromFwset, Class<?> type, boolean specificClassOnly, boolean fromDb, ObjectFilter objectFilter) throws IOException {
        String filePath = this.directory + File.separator + this.fileName;
        int dataSize = 0;
        HashMap<String, Object> extraUpgradeData = new HashMap<>();
        HashSet<String> domains = new HashSet<>();
        TdLog.info(strings[1], filePath);
        PrintWriter exportObjectsWriter = null;
        try {
            for (Object obj : objects) {
                // Requires an exact class match, so instances of subclasses of type are logged and
                // skipped as well.
                if (specificClassOnly && !obj.getClass().equals(type)) {
                    TdLog.info(strings[0], obj.getClass().getName(), type.getName());
                    continue;
                }

                if (objectFilter != null) {
                    // The filter sees the four-entry row array when a DleObjectDeref comes from
                    // fwset, and the raw element in every other case.
                    Object objectToFilter = fromFwset && obj instanceof DleObjectDeref ? parseDleObjectDerefToRows((DleObjectDeref) obj) : obj;
                    if (!objectFilter.shouldBeExported(objectToFilter)) {
                        TdLog.debug(strings[2], objectFilter.getClass(), obj.getClass().getName());
                        continue;
                    }
                }

                // Counts only objects that passed both checks; the count is taken before
                // conversion, so an object whose serialization later fails is still counted.
                dataSize++;
                // The writer is opened lazily, so a run where every object is skipped never opens
                // the file.
                if (Objects.isNull(exportObjectsWriter)) {
                    exportObjectsWriter = new PrintWriter(new BufferedWriter(new FileWriter(filePath, true)));
                }
                Object rule = obj;
                // Without fromFwset the element is exported as is. With fromDb it must be a
                // DleObjectDeref or an Object[] row, which becomes a BlobObjectBase. Otherwise it
                // must be a String of fwset text.
                if (fromFwset) {
                    if (fromDb) {
                        rule = initBlobObject(rule instanceof DleObjectDeref ? parseDleObjectDerefToRows((DleObjectDeref) rule) : (Object[]) rule, type);
                    } else {
                        rule = SerializationContext.fromFwset(FwsetIo.readBuffer((String) obj), type.getCanonicalName());
                    }
                }

                // Done before serialization so the lock state is left out of the exported JSON;
                // the object is changed in place.
                removeLockStateResponse(rule);
                // The map is replaced on each pass, but domains is shared across passes. The
                // returned map therefore holds every collected domain, and a dataCount equal to
                // the final dataSize.
                extraUpgradeData = collectUpgradeDataFromDbObjects(type, rule, dataSize, domains);

                // A serialization failure for one object is logged and the loop continues, so that
                // object produces no line.
                try {
                    exportObjectsWriter.println(JacksonContext.getObjectMapper().writeValueAsString(rule));
                } catch (IOException e) {
                    TdLog.error(strings[5] + obj + strings[3], e);
                }
            }

            // When dataSize is 0 the writer is still null, which is why flush and checkError are
            // reached only in the other branch.
            if (dataSize == 0) {
                TdLog.info(strings[6], filePath);
            } else {
                TdLog.info(strings[4], dataSize, filePath);
                exportObjectsWriter.flush();
                // PrintWriter swallows write errors, so checkError is the only way a failed write
                // surfaces; it is rethrown with the path as the message.
                if (exportObjectsWriter.checkError()) {
                    throw new IOException(filePath);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (Objects.nonNull(exportObjectsWriter)) {
                exportObjectsWriter.close();
            }
        }

        return extraUpgradeData;
    }

    /**
     * Two independent try blocks. A failure in one sets extractSuccess to false but does not stop
     * the other, and the three trailing entries are always put.
     */
    private <T> HashMap<String, Object> collectUpgradeDataFromDbObjects(Class<?> type, Object entity, int dataCount, HashSet<String> domains) {
        HashMap<String, Object> extraUpgradeData = new HashMap<>();
        boolean extractSuccess = true;
        try {
            // The type name is compared as a string, and entity is then cast. A mismatch between
            // type and entity lands in the catch block and marks extraction as failed.
            if (type.getName().equals(strings[14])) {
                boolean isOpsecConnection = ((CpmiHostCkp) entity).isIntegrityServer();
                extraUpgradeData.put(strings[9], isOpsecConnection);
            }
        } catch (Exception e) {
            TdLog.error(strings[7]);
            extractSuccess = false;
            e.printStackTrace();
        }

        try {
            // add domain when export global objects to be exported in global
            if (type.getName().equals(strings[8])) {
                GlobalDomainAssignment assignment = (GlobalDomainAssignment) entity;
                // Only assignments whose global domain is the global domain and whose status is
                // not NOT_ASSIGNED add their assigned domain. The domain is stored as a string,
                // and because the set is shared, repeats collapse.
                if (ObjectsConstants.Domains.GLOBAL_DOMAIN.equals(assignment.getGlobalDomain())) {
                    if (!assignment.getAssignmentStatus().equals(DomainAssignmentStatus.NOT_ASSIGNED)) {
                        domains.add(assignment.getAssignedDomain().toString());
                    } else {
                        TdLog.info(strings[15]);
                    }
                }
            }
        } catch (Exception e) {
            TdLog.error(strings[10]);
            extractSuccess = false;
            e.printStackTrace();
        }

        extraUpgradeData.put(strings[11], domains);
        extraUpgradeData.put(strings[13], dataCount);
        extraUpgradeData.put(strings[12], extractSuccess);

        return extraUpgradeData;
    }

    /**
     * Expects fromDbResult laid out as parseDleObjectDerefToRows builds it. Index 0 is fwset text,
     * 1 is a BlobOnlyInfo or null, 2 is a domain id and 3 is a folder id.
     */
    private BlobObjectBase initBlobObject(Object[] fromDbResult, Class<?> type) throws IOException {
        BlobOnlyInfo blobOnlyInfo;
        BlobObjectBase blobObjectBase = (BlobObjectBase) SerializationContext.fromFwset(FwsetIo.readBuffer((String) fromDbResult[0]), type.getCanonicalName());
        blobOnlyInfo = (BlobOnlyInfo) fromDbResult[1];
        // A null BlobOnlyInfo leaves tags, features preset, meta info and display name as
        // deserialized from the fwset text.
        if (!Objects.isNull(blobOnlyInfo)) {
            blobObjectBase.setTags(blobOnlyInfo.getTags());
            blobObjectBase.setFeaturesPreset(blobOnlyInfo.getFeaturesPreset());
            blobObjectBase.setMetaInfo(blobOnlyInfo.getMetaInfo());
            blobObjectBase.setDisplayName(blobOnlyInfo.getDisplayName());
        }
        // Rows of two entries carry no domain or folder; null ids also leave the deserialized
        // values untouched.
        if (fromDbResult.length > 2) {
            CPUUID domainId = (CPUUID) fromDbResult[2];
            if (!Objects.isNull(domainId)) {
                blobObjectBase.setDomainId(domainId);
            }
            CPUUID folderId = (CPUUID) fromDbResult[3];
            if (!Objects.isNull(folderId)) {
                blobObjectBase.setFolder(folderId);
            }
        }
        return blobObjectBase;
    }

    // Single object exporter
    public <T> void writeExportObjects(T obj) {
        String filePath = this.directory + File.separator + this.fileName;
        PrintWriter exportObjectsWriter;

        try {
            exportObjectsWriter = new PrintWriter(new BufferedWriter(new FileWriter(filePath, true)));
        } catch (Exception e) {
            TdLog.error(strings[22], filePath);
            TdLog.error(strings[19], e);
            throw new RuntimeException(e);
        }

        boolean writeFailed = false;
        try {
            // A serialization IOException is logged but not thrown, and only switches the final
            // log message.
            try {
                exportObjectsWriter.println(JacksonContext.getObjectMapper().writeValueAsString(obj));
                exportObjectsWriter.flush();
            } catch (IOException e) {
                TdLog.error(strings[16] + obj + strings[20], e);
                writeFailed = true;
            }
        } catch (Throwable e) {
            exportObjectsWriter.close();
            TdLog.info(strings[21], filePath);
            throw e;
        }
        exportObjectsWriter.close();
        TdLog.info(writeFailed ? strings[18] : strings[17], filePath);
    }


    /**
     * Returns this so construction and directory creation can be chained before writing.
     */
    public ExportFileUtils init() throws IOException {
        UpgradeFileUtils.createDirectoryIfDoesNotExist(this.directory);
        return this;
    }

    /**
     * A RulebaseInstruction is unwrapped to its rulebase object. Only a CheckPointObject that has
     * both meta info and a lock-state response is changed.
     */
    private void removeLockStateResponse(Object entity) {
        Object extractedEntity = entity;
        if (entity instanceof RulebaseInstruction) {
            extractedEntity = ((RulebaseInstruction) entity).getRulebaseObject();
        }

        if (Objects.nonNull(extractedEntity) && extractedEntity instanceof CheckPointObject) {
            CheckPointObject checkPointObject = (CheckPointObject) extractedEntity;
            if (Objects.nonNull(checkPointObject.getMetaInfo()) && Objects.nonNull(checkPointObject.getMetaInfo().getLockStateResponse())) {
                checkPointObject.getMetaInfo().setLockStateResponse(null);
            }
        }
    }

    /**
     * The entry order matches the indices initBlobObject reads.
     */
    private Object[] parseDleObjectDerefToRows(DleObjectDeref dleObjectDeref) {
        return new Object[]{dleObjectDeref.getFwset(), dleObjectDeref.getBlobOnlyInfo(), dleObjectDeref.getDomainId(), dleObjectDeref.getFolder()};
    }

    /**
     * Returns the input's characters unchanged, except that a one-character array gets an extra
     * XOR before decodeString applies its own keys.
     */
    private static char[] prepareChars(String in) {
        char[] out = in.toCharArray();
        if (out.length == 1) {
            out[0] ^= 49;
        }
        return out;
    }

    /**
     * XORs each character in place with a key chosen by its index modulo 5; index 4 keeps the
     * initial key. For example, index 7 gives 7 % 5 = 2, so the key is 67. The result is interned,
     * so equal results share one instance.
     */
    private static String decodeString(char[] in) {
        int len = in.length;
        int i = 0;
        while (true) {
            if (len > i) {
                int key = 49;
                switch (i % 5) {
                    case 0:
                        key = 81;
                        break;
                    case 1:
                        key = 115;
                        break;
                    case 2:
                        key = 67;
                        break;
                    case 3:
                        key = 107;
                        break;
                }
                int i2 = i;
                in[i2] = (char) (in[i2] ^ key);
                i++;
            } else {
                return new String(in).intern();
            }
        }
    }
}
