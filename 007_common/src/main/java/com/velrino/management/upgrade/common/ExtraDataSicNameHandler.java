/*
 * Exports and imports a machine's SIC identity for upgrade or domain migration. On export, the
 * retry aspect runs the closure, which calls exportHandler_aroundBody0. That method acts only for
 * the system domain, decides whether a domain export is in progress, and then writes the SIC name
 * and ICA data as a JSON line, copies the SIC certificate and copies the internal CA files into
 * the export folder. On import, importHandler reads that JSON, copies the certificate and CA files
 * into place, and returns the first record with the certificate path filled in. The
 * duringDomainExport flag is instance state set at the start of each export and read by the export
 * helpers, and the injected services must be set before the handlers use them.
 */
package com.velrino.management.upgrade.common;

import com.velrino.infrastructure.jackson_context.JacksonContext;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.dle.aspects.TransactionRetryAspect;
import com.velrino.management.is.cpprod.CpprodUtils;
import com.velrino.management.is.exceptions.CpmGeneralException;
import com.velrino.management.mgmt_blade.objects.CpNetworkObject;
import com.velrino.management.objects_constants.ObjectsConstants.Domains;
import com.velrino.management.upgrade.VersionIndependentInterface;
import com.velrino.management.upgrade.itf.DomainMigrateSvc;
import com.velrino.management.upgrade.itf.ExtraDataCustomHandler;
import com.velrino.management.upgrade.objects.ExtraDataInputObject;
import com.velrino.management.upgrade.objects.JsonUtils;
import com.velrino.management.upgrade.objects.UpgradeSicData;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import org.aspectj.util.FileUtil;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.aspectj.AnnotationTransactionAspect;

/**
 * Handle the ExtraDataSicName process
 */
public class ExtraDataSicNameHandler implements ExtraDataCustomHandler{

    /**
     * Registry, query and environment access used by the export helpers and by the CA import; set
     * through setVersionIndependentInterface.
     */
    private VersionIndependentInterface versionIndependent;
    /**
     * Tells whether a domain export task is running and which domain is being exported; only the
     * export path reads it.
     */
    private DomainMigrateSvc domainMigrateSvc;
    /**
     * Recomputed at the start of each system-domain export; when true, the SIC name and
     * certificate come from the exported domain's environment and the internal CA export is
     * skipped.
     */
    private boolean duringDomainExport = false;

    private final String primaryFileName = STRINGS[48];
    private final String secondaryFileName = STRINGS[51];
    /**
     * Both CA copy methods walk these five names in order, copying each between a folder under the
     * installation directory and the flat export or import folder under the same file name.
     */
    private final String[] internalCaFileNames = {
        STRINGS[52],
        STRINGS[50],
        STRINGS[49],
        STRINGS[53],
        STRINGS[47] };

    // join point of exportHandler, created in ajc$preClinit
    private static JoinPoint.StaticPart exportHandlerStaticPart;

    // encoded texts, decoded once when the class is loaded
    private static final String[] STRINGS = {decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")), decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")), decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")), decode(unmask("")), decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")), decode(unmask("")),
            decode(unmask("")), decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")), decode(unmask("")),
            decode(unmask("")), decode(unmask("")), decode(unmask("")),
            decode(unmask("")), decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")), decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")), decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")), decode(unmask("")),
            decode(unmask("")), decode(unmask("")),
            decode(unmask("")), decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")), decode(unmask("")),
            decode(unmask("")), decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")), decode(unmask("")), decode(unmask("")), decode(unmask("")),
            decode(unmask("")), decode(unmask("")), decode(unmask("")), decode(unmask("")),
            decode(unmask("")), decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")), decode(unmask("")), decode(unmask("")), decode(unmask("")),
            decode(unmask("")), decode(unmask("")),
            decode(unmask("")), decode(unmask("")),
            decode(unmask("")),
            decode(unmask(""))};

    static {
        // Must stay after the STRINGS initializer: static initialization runs in textual order and
        // ajc$preClinit reads STRINGS, which would still be null if this block ran earlier.
        ajc$preClinit();
    }

    /**
     * Export the SIC name, the SIC certificate and the internal CA files,
     * run through the retry and transaction aspects
     */
    @Override
    @Transactional
    public <T extends ExtraDataInputObject> void exportHandler(String targetFolderToExport, CPUUID dbUID, T inputObject) {
        // Builds the join point from this call's arguments and hands a closure holding them to the
        // retry aspect; the actual work runs when the aspect invokes the closure, which calls
        // exportHandler_aroundBody0.
        JoinPoint joinPoint = Factory.makeJP(exportHandlerStaticPart, this, this,
                new Object[]{targetFolderToExport, dbUID, inputObject});
        TransactionRetryAspect.aspectOf().aroundOperation(new ExtraDataSicNameHandler$AjcClosure1(
                new Object[]{this, targetFolderToExport, dbUID, inputObject, joinPoint}).linkClosureAndJoinPoint(69648));
    }

    /**
     * Copy internal CA files from the given folder to the installation folder
     */
    private void copyInternalCAFilesFromFolder(String targetFolderToImport){
        // Internal CA files are imported only on multi-domain installations; otherwise the method
        // logs and returns without touching the filesystem.
        if(!versionIndependent.isMultiDomain()){
            TdLog.info(STRINGS[25]);
            return;
        }

        String installDir;
        if(versionIndependent.isMultiDomain()){
            installDir = System.getenv(STRINGS[21]);
        }else{
            installDir = System.getenv(STRINGS[27]);
        }
        // A missing or empty installation directory aborts the import with CpmGeneralException,
        // which propagates out of importHandler, unlike the per-file copy failures below, which
        // are only logged.
        if(installDir == null || installDir.isEmpty()){
            TdLog.error(STRINGS[17]);
            throw new CpmGeneralException(STRINGS[20], null, STRINGS[18]);
        }

        for(String fileName : internalCaFileNames){
            // destination
            String caFilePath = installDir + File.separator + STRINGS[19] + File.separator + fileName;
            File caFile = new File(caFilePath);

            // source
            String targetCaFilePath = Paths.get(targetFolderToImport, fileName).toString();
            File targetCaFile = new File(targetCaFilePath);

            // No internal CA file to import
            if(!targetCaFile.exists()){
                // Absent source files are skipped, so an export that lacked some CA files still
                // imports the rest.
                TdLog.info(STRINGS[28], targetCaFile.getAbsolutePath());
                continue;
            }

            try{
                // An IOException on one file is logged and the loop moves on, leaving earlier
                // copies in place.
                FileUtil.copyFile(targetCaFile, caFile);
                TdLog.info(STRINGS[26], targetCaFile.getAbsolutePath(),caFile.getAbsolutePath());
            }catch(IOException e){
                TdLog.warn(STRINGS[22], targetCaFile.getAbsolutePath(),caFile.getAbsolutePath());
                // do not throw
            }
        }

        // Copy the files of the import folder that have the matching prefix
        File importFolderFile = new File(targetFolderToImport);
        if(importFolderFile.exists() && importFolderFile.isDirectory()){
            // Besides the fixed CA names, every file in the import folder whose name starts with
            // the prefix is copied into a second installation subfolder.
            for(File fileToCopy:importFolderFile.listFiles()){
                if(fileToCopy.getName() == null){
                    continue;
                }

                if(fileToCopy.getName().startsWith(STRINGS[23])){

                    // dest
                    String targetFilePath = installDir + File.separator + STRINGS[30] + File.separator + fileToCopy.getName();
                    File file = new File(targetFilePath);
                    try{
                        FileUtil.copyFile(fileToCopy, file);
                        TdLog.info(STRINGS[29], fileToCopy.getAbsolutePath(),file.getAbsolutePath());
                    }catch(IOException e){
                        TdLog.warn(STRINGS[24], fileToCopy.getAbsolutePath(),file.getAbsolutePath());
                        // do not throw
                    }
                }
            }
        }
    }

    /**
     * Copy internal CA files to the given folder to export
     */
    private void copyInternalCAFilesToFolder(String targetFolderToExport){
        // Skipped on single-domain installations and during a domain export, so CA files are
        // exported only by a multi-domain export that is not a domain export.
        if(!versionIndependent.isMultiDomain()){
            TdLog.info(STRINGS[4]);
            return;
        }

        if (duringDomainExport){
            TdLog.info(STRINGS[5]);
            return;
        }

        String installDir;
        if(versionIndependent.isMultiDomain()){
            installDir = System.getenv(STRINGS[9]);
        }else{
            installDir = System.getenv(STRINGS[0]);
        }
        // Same rule as on import: without an installation directory the export fails with
        // CpmGeneralException.
        if(installDir == null || installDir.isEmpty()){
            TdLog.error(STRINGS[7]);
            throw new CpmGeneralException(STRINGS[15], null, STRINGS[2]);
        }

        // Copy internal ca file
        for(String fileName : internalCaFileNames){
            // source
            String caFilePath = installDir + File.separator + STRINGS[10] + File.separator + fileName;
            File caFile = new File(caFilePath);

            // No internal CA file to export
            if(!caFile.exists()){
                TdLog.info(STRINGS[8], caFile.getAbsolutePath());
                continue;
            }

            // destination
            String targetCaFilePath = Paths.get(targetFolderToExport, fileName).toString();
            File targetCaFile = new File(targetCaFilePath);

            try{
                // Copy errors are logged per file and never abort the export.
                FileUtil.copyFile(caFile, targetCaFile);
                TdLog.info(STRINGS[11], targetCaFile.getAbsolutePath(),caFile.getAbsolutePath());
            }catch(IOException e){
                TdLog.warn(STRINGS[12], targetCaFile);
                // do not throw
            }
        }

        // Copy the files of the source folder that have the matching prefix
        // source
        String sourceFolderPath = installDir + File.separator + STRINGS[13];
        File sourceFolderFile = new File(sourceFolderPath);
        // Every listed file is logged, but only those whose name starts with the prefix are copied
        // into the export folder.
        if(sourceFolderFile.exists() && sourceFolderFile.isDirectory()){
            for(File fileToCopy:sourceFolderFile.listFiles()){
                TdLog.info(STRINGS[3], fileToCopy.getName());
                if(fileToCopy.getName() == null || !fileToCopy.getName().startsWith(STRINGS[6])){
                    continue;
                }

                // destination
                String targetFilePath = Paths.get(targetFolderToExport, fileToCopy.getName()).toString();
                File targetFile = new File(targetFilePath);
                try{
                    FileUtil.copyFile(fileToCopy, targetFile);
                    TdLog.info(STRINGS[1], targetFile.getAbsolutePath(),fileToCopy.getAbsolutePath());
                }catch(IOException e){
                    TdLog.warn(STRINGS[14], targetFilePath);
                    // do not throw
                }
            }
        }
    }

    /**
     * Collect the data from the registry, write a json string into the given file name
     * @param targetFolderToExport - local file path
     */
    private void writingSicNameToFile(String targetFolderToExport){

        // verify that folder exist
        File folder = new File(targetFolderToExport);
        // mkdir creates only the last path level; if a parent is missing, the folder stays absent
        // and the FileWriter below fails with an IOException.
        if(!folder.exists()){
            folder.mkdir();
        }

        // The path is built by plain concatenation, so any separator between folder and file name
        // has to come from the appended strings.
        String targetFile = targetFolderToExport + STRINGS[37]
                + STRINGS[35];

        UpgradeSicData sicNameAndIpObject = new UpgradeSicData();

        // Get the sic name from the registry
        String sicName;
        // During a domain export, the SIC name is read from the registry of the exported domain,
        // located through getDomainIpOnCurrentMds; otherwise it is read from the global registry.
        if(duringDomainExport){
            sicName = versionIndependent.getValueFromRegistryByPathForDomain(versionIndependent.getDomainIpOnCurrentMds(domainMigrateSvc.getLocalExportedDomain()), CpprodUtils.Question.MY_SIC_NAME.getPath());
        }else{
            sicName = versionIndependent.getValueFromRegistryByPath(CpprodUtils.Question.MY_SIC_NAME.getPath());
        }
        sicNameAndIpObject.setSicName(sicName);

        // The ICA IP always comes from the global registry, even during a domain export; the
        // machine name is looked up only when the IP is non-empty and otherwise stays unset.
        String icaIp = versionIndependent.getValueFromRegistryByPath(CpprodUtils.Question.REMOTE_SIC_IP.getPath());
        sicNameAndIpObject.setIcaIp(icaIp);
        if(icaIp != null && !icaIp.isEmpty()){
            String icaMachineName = getMachineNameForIcaIp(icaIp);
            sicNameAndIpObject.setIcaMachineName(icaMachineName);
        }

        TdLog.info(STRINGS[31], sicNameAndIpObject.getSicName(), targetFile);

        PrintWriter fileWriter = null;
        String toFile = "";
        try {
            try {
                // The file is opened in append mode, so each call adds one more JSON line after
                // any existing content.
                fileWriter = new PrintWriter(new BufferedWriter(new FileWriter(targetFile, true)));
                toFile = JacksonContext.getObjectMapper().writeValueAsString(sicNameAndIpObject);
                fileWriter.println(toFile);
                fileWriter.flush();
            }catch (IOException e){
                e.printStackTrace();
                // Write or serialisation IOExceptions are wrapped in CpmGeneralException, so the
                // export fails instead of continuing.
                throw new CpmGeneralException(STRINGS[33], null, STRINGS[34], e);
            }
        } catch (Throwable t) {
            // The outer catch closes the writer on any failure, including the wrapped exception,
            // and rethrows it unchanged; the normal path closes it below.
            if (fileWriter != null) {
                fileWriter.close();
            }
            TdLog.info(STRINGS[36], targetFile);
            throw t;
        }
        if (fileWriter != null) {
            fileWriter.close();
        }
        TdLog.info(STRINGS[32], targetFile);
    }

    /**
     * Find the object name in the table
     * @param key - the ip to find
     * @return - the machine name of the given ip
     */
    private String getMachineNameForIcaIp(String key){
        // A null or empty IP returns null without running the query.
        if(key == null || key.isEmpty()) {
            return null;
        }

        Iterable<CpNetworkObject> cursor = null;
        try{
            cursor = versionIndependent.buildNamedQueryByDomainAndReturnCursor(CpNetworkObject.class, STRINGS[66], new HashMap<String, Object>(), true);

            // go over the cursor
            for (CpNetworkObject object: cursor){
                if(key.equals(object.getIpAddress4())){
                    // The first match wins; the finally block still closes the cursor on this
                    // early return.
                    return object.getName();
                }
            }
            // no result found in DB
            return null;
        }finally{
            if(cursor != null){
                versionIndependent.closeCursor(cursor);
            }
        }
    }

    /**
     * Copy the file that contains the sic cert of the current machine to the given folder
     */
    private void copySicCertFileToFolder(String targetFolderToExport){

        String cpPath = System.getenv(STRINGS[62]);

        String cuid = null;
        if(duringDomainExport){
            try{
                // For a domain export, the registry environment is switched to the exported domain
                // only to read its directory; the finally block passes the value returned by the
                // switch back to setMdsEnvForRegistry even if the read throws, and passes null if
                // the switch itself threw.
                cuid = versionIndependent.setMdsEnvForRegistry(versionIndependent.getDomainIpOnCurrentMds(domainMigrateSvc.getLocalExportedDomain()));
                cpPath = versionIndependent.getCpDirOfCurrentEnv();
            }finally{
                versionIndependent.setMdsEnvForRegistry(cuid);
            }
        }

        String ckpFilePath = cpPath + STRINGS[61];
        File ckpFile = new File(ckpFilePath);

        String targetCkpFilePath = Paths.get(targetFolderToExport, STRINGS[64]).toString();
        File targetCkpFile = new File(targetCkpFilePath);

        try{
            // A missing or unreadable certificate is logged and the export continues.
            FileUtil.copyFile(ckpFile, targetCkpFile);
            TdLog.info(STRINGS[65], ckpFile.getAbsolutePath());
        }catch(IOException e){
            TdLog.warn(STRINGS[63], targetCkpFile);
            // do not throw
        }
    }

    /**
     * Returns an empty UpgradeSicData, without copying the certificate or CA files, when the JSON
     * file is missing or yields no records; otherwise it uses only the first record.
     */
    @Override
    public UpgradeSicData importHandler(String targetFolderToImport, CPUUID dbUID) {
        TdLog.info(STRINGS[43], targetFolderToImport);

        String importSourceJsonFile = targetFolderToImport + STRINGS[41];
        File importSourceJsonFileFile = new File(importSourceJsonFile);

        // No sic name file to import
        if(!importSourceJsonFileFile.exists()){
            // do not throw
            TdLog.warn(STRINGS[42], importSourceJsonFileFile);
            return new UpgradeSicData();
        }

        List<UpgradeSicData> importObjectsList = JsonUtils.deserializeJsonFile(importSourceJsonFileFile, UpgradeSicData.class);
        if(importObjectsList == null || importObjectsList.isEmpty()){
            // do not throw
            TdLog.warn(STRINGS[39]);
            return new UpgradeSicData();
        }
        UpgradeSicData sicNameAndIpObj = importObjectsList.get(0);

        // Import sic certificate
        String importSourceCkpFile = targetFolderToImport + STRINGS[45];
        File importSourceCkpFileFile = new File(importSourceCkpFile);
        // The destination is an environment variable value with a fixed suffix appended, with no
        // separator added by this code.
        String targetCkpFilePath = System.getenv(STRINGS[40]) + STRINGS[46];
        File targetCkpFile = new File(targetCkpFilePath);
        try{
            // A copy failure is only logged, and the returned record still gets this target path
            // below, so it can point to a file this call did not write.
            FileUtil.copyFile(importSourceCkpFileFile, targetCkpFile);
            TdLog.info(STRINGS[44], importSourceCkpFileFile.getAbsolutePath());
        }catch(IOException e){
            TdLog.warn(STRINGS[38], targetCkpFilePath);
            // do not throw
        }

        // copy internal CA file from the folder to the installation folder
        copyInternalCAFilesFromFolder(targetFolderToImport);

        // Fill there a value the path to the sic cert
        sicNameAndIpObj.setSicCert(targetCkpFile);

        // Reached only if the CA import did not throw.
        return sicNameAndIpObj;
    }

    /**
     * Must be called before any export, and before any import that reaches the CA copy, because
     * those paths use this field without a null check.
     */
    public void setVersionIndependentInterface(
            VersionIndependentInterface versionIndependentInterface) {
        this.versionIndependent = versionIndependentInterface;
    }

    /**
     * Needed only by the export path, which asks it whether a domain export task is running and,
     * if so, which domain is being exported.
     */
    public void setDomainMigrateSvc(DomainMigrateSvc domainMigrateSvc) {
        this.domainMigrateSvc = domainMigrateSvc;
    }

    /**
     * Body of exportHandler, wrapped by the transaction aspect advice
     */
    static final void exportHandler_aroundBody0(ExtraDataSicNameHandler handler, String targetFolderToExport, CPUUID dbUID,
            ExtraDataInputObject inputObject, JoinPoint joinPoint) {
        // Transaction advice wraps the body: before advice first, then after-throwing with a
        // rethrow or after-returning, and after advice on every exit through the finally block.
        try {
            try {
                AnnotationTransactionAspect.aspectOf()
                        .ajc$before$org_springframework_transaction_aspectj_AbstractTransactionAspect$1$2a73e96c(handler,
                        exportHandlerStaticPart);
                // Only the system domain is exported; for any other dbUID nothing is written and
                // duringDomainExport keeps its value from the previous call.
                if(dbUID.equals(Domains.SYSTEM_DOMAIN)){
                    handler.duringDomainExport = false;
                    // The flag is reset first so that a previous domain export cannot leak into
                    // this call; it becomes true only when a domain export task is running on a
                    // multi-domain installation.
                    if(handler.domainMigrateSvc.isDuringExportDomainTask() && handler.versionIndependent.isMultiDomain()){
                        TdLog.info(STRINGS[16], handler.domainMigrateSvc.getLocalExportedDomain());
                        handler.duringDomainExport = true; // setting global to true only in case its a Domain Export
                    }

                    // All three helpers read the flag set above, and writingSicNameToFile creates
                    // the export folder that the two copy helpers then write into.
                    handler.writingSicNameToFile(targetFolderToExport);
                    handler.copySicCertFileToFolder(targetFolderToExport);
                    handler.copyInternalCAFilesToFolder(targetFolderToExport);
                }
            } catch (Throwable t) {
                AnnotationTransactionAspect.aspectOf()
                        .ajc$afterThrowing$org_springframework_transaction_aspectj_AbstractTransactionAspect$2$2a73e96c(handler,
                        t);
                throw t;
            }
            AnnotationTransactionAspect.aspectOf()
                    .ajc$afterReturning$org_springframework_transaction_aspectj_AbstractTransactionAspect$3$2a73e96c(handler);
        } finally {
            AnnotationTransactionAspect.aspectOf()
                    .ajc$after$org_springframework_transaction_aspectj_AbstractTransactionAspect$4$2a73e96c(handler);
        }
    }

    private static void ajc$preClinit() {
        // Builds the static join-point data that exportHandler and exportHandler_aroundBody0 pass
        // to the aspects.
        Factory factory = new Factory(STRINGS[54], ExtraDataSicNameHandler.class);
        exportHandlerStaticPart = factory.makeSJP(STRINGS[59],
                factory.makeMethodSig("", STRINGS[60], STRINGS[55], STRINGS[56], STRINGS[57], "", STRINGS[58]), 46);
    }

    private static char[] unmask(String value) {
        char[] chars = value.toCharArray();
        // Only one-character strings get this extra XOR with 0x26; empty and longer inputs pass
        // through unchanged.
        if (chars.length == 1) {
            chars[0] ^= 0x26;
        }
        return chars;
    }

    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key repeats every five characters by position: index 0 uses 20, index 7 gives 7
            // % 5 = 2 and so uses 50, and index 9 uses 38.
            switch (i % 5) {
                case 0:
                    key = 20;
                    break;
                case 1:
                    key = 49;
                    break;
                case 2:
                    key = 50;
                    break;
                case 3:
                    key = 8;
                    break;
                default:
                    key = 38;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning makes equal decoded texts share one String instance.
        return new String(chars).intern();
    }
}
