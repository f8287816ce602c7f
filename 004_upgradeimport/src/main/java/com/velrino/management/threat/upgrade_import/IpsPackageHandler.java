/*
 * Picks which IPS package path an import should use and which paths the caller must clean up. When
 * a silent package work session is set, or the call comes from a download, getCorrectIpsPath opens
 * the package and hands off to a recursive walk. The walk reads each level's version file and
 * unpacks nested archives until it reaches a package whose major version matches the installed
 * basic package. At that level it returns the package path, or skipPath if the package is older
 * than the installed basic package. shouldImportProtectionsFromPath then uses the two work session
 * fields to decide whether a returned path is imported.
 */
package com.velrino.management.threat.upgrade_import;

import com.velrino.infrastructure.cp_registry.CpRegistry;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.infrastructure.utils.TarGzArchiver;
import com.velrino.infrastructure.utils.runtime.CpAssert;
import com.velrino.management.threat.coresvc.IpsUpdateUtils;
import com.velrino.management.threat.upgrade_common.IpsDataFileHandler;
import com.velrino.objects.constants.ThreatObjectsConstants;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.List;

public class IpsPackageHandler {
    /**
     * A non-null value makes getCorrectIpsPath inspect the package instead of returning
     * defaultPath at once.
     */
    private CPUUID silentPackageWorkSessionId;
    /**
     * A non-null value makes shouldImportProtectionsFromPath refuse skipPath.
     */
    private CPUUID basicPackageWorkSessionId;
    /**
     * The only major version accepted for a basic package; packages with a lower major are treated
     * as wrappers and unpacked one more level.
     */
    private static final int MAJOR_VERSION_DIVISOR_BASE = 635;
    /**
     * The major version is the package version divided by this, e.g. 635000200 / 1000000 = 635.
     */
    private static final int VERSION_DIVISOR = 1000000;
    /**
     * Joins a value from the CpRegistry environment with three fixed segments; defaultPath and
     * skipPath both live under it.
     */
    private static final String baseDir = java.nio.file.Paths.get((String)CpRegistry.getEnv().get(decodeString(decodeChars(""))),decodeString(decodeChars("")),decodeString(decodeChars("")),decodeString(decodeChars(""))).toString();
    public static final String defaultPath = java.nio.file.Paths.get(baseDir, decodeString(decodeChars(""))).toString();
    public static final String skipPath = java.nio.file.Paths.get(baseDir, decodeString(decodeChars(""))).toString();
    private static final int sessionTimeoutMillis = 30 * 60 * 1000; // 30 minutes in milliseconds
    /**
     * Entries are picked by index in logs and assertion texts below, so reordering changes which
     * text each call site uses.
     */
    private static final String[] messages = {decodeString(decodeChars(
            "")),decodeString(decodeChars(
            "")),decodeString(decodeChars(
            "")),decodeString(decodeChars(
            "")),decodeString(decodeChars(
            "")),decodeString(decodeChars(
            "")),decodeString(decodeChars(
            "")),decodeString(decodeChars(
            "")),decodeString(decodeChars(
            "")),decodeString(decodeChars(
            "")),decodeString(decodeChars(
            "")),decodeString(decodeChars(
            ""))};

    public CPUUID getSilentPackageWorkSessionId(){
        return this.silentPackageWorkSessionId;
    }

    public void setSilentPackageWorkSessionId(CPUUID silentPackageWorkSessionId){
        this.silentPackageWorkSessionId = silentPackageWorkSessionId;
    }

    public CPUUID getBasicPackageWorkSessionId(){
        return this.basicPackageWorkSessionId;
    }

    public void setBasicPackageWorkSessionId(CPUUID basicPackageWorkSessionId){
        this.basicPackageWorkSessionId = basicPackageWorkSessionId;
    }

    /**
     * paths is an output list: the caller receives every temporary folder created here, including
     * ones from nested extraction.
     */
    public String getCorrectIpsPath(String ipsPath, List<String> paths, IpsUpdateUtils ipsUpdateUtils, boolean fromIPSDownoload) throws IOException {
        // If there is no silent package work session and we are not downloading IPS
        if (silentPackageWorkSessionId == null && !fromIPSDownoload ) {
            return defaultPath;
        }

        // This handler opens the package and exposes its temporary folders, the decompressed inner
        // directory and the inner version file, which feed the recursive walk.
        IpsDataFileHandler ipsDataFileHandler = new IpsDataFileHandler();
        ipsDataFileHandler.open(ipsPath);
        // Temporary folders are recorded before the walk starts, so the caller still holds them if
        // a later assertion throws.
        paths.addAll(ipsDataFileHandler.getTempFolders());
        TdLog.info(messages[0], ipsPath);
        return getCorrectIpsPathFromUnzippedFolderRecursive(ipsPath, ipsDataFileHandler.getDecompressedInnerDir(), ipsDataFileHandler.getInnerVersionFile(), paths, ipsUpdateUtils);
    }

    /**
     * Each call handles one nesting level, and the path it returns comes from the innermost level
     * it reaches.
     */
    private String getCorrectIpsPathFromUnzippedFolderRecursive(String ipsPath, File decompressedInnerDir, File innerVersionFile, List<String> paths, IpsUpdateUtils ipsUpdateUtils) throws IOException {
        // Is version file existed
        CpAssert.cpassert(innerVersionFile.exists(), messages[7] + innerVersionFile + messages[11]);
        // Valid version in file
        Integer ipsPacakgeVersion = ipsUpdateUtils.GetPackageVersionFromSdFile(innerVersionFile.toString());
        // The version must be above 1000000, which guarantees a major of at least 1 after the
        // division below.
        CpAssert.cpassert(ipsPacakgeVersion != null && ipsPacakgeVersion > VERSION_DIVISOR, messages[5] +
                (ipsPacakgeVersion == null ? messages[10] : ipsPacakgeVersion));
        // If this is a silent package and not a basic package
        int silentIPSVersion = ipsPacakgeVersion / VERSION_DIVISOR;
        // A major above 635 fails here, so only the two branches below (below 635, or exactly 635)
        // are reachable.
        CpAssert.cpassert(silentIPSVersion <= MAJOR_VERSION_DIVISOR_BASE, messages[8] + silentIPSVersion);
        if (silentIPSVersion < MAJOR_VERSION_DIVISOR_BASE) {
            // Inner sub-package archive
            File tgzFile = new File(decompressedInnerDir, messages[6]);
            if (!tgzFile.exists()){
                return skipPath;
            }

            // Extract  recursively
            File subUnzippedFolder = new File(decompressedInnerDir, messages[9]);
            // The sub-folder is recorded before extraction so it is tracked for cleanup even if
            // extraction fails.
            paths.add(subUnzippedFolder.toString());
            TarGzArchiver.extractTar(tgzFile, subUnzippedFolder);
            // The inner archive becomes the new ipsPath, so a match at the next level returns that
            // archive's path.
            return getCorrectIpsPathFromUnzippedFolderRecursive(
                    tgzFile.getPath(), // The sub package IPS that we want to decompress
                    subUnzippedFolder, // The directory we want to decompress the sub-package in
                    IpsDataFileHandler.getInnerVersionFile(subUnzippedFolder), // Version file of the sub-package
                    paths,
                    ipsUpdateUtils);
        } else {
            Integer basicPackageVersion = ipsUpdateUtils.getIPSPackageVersion(ThreatObjectsConstants.IPSPackageType.BASIC_IPS_PACKAGE);
            verifyBasicVersionProperties(basicPackageVersion);
            // Skip if the silent version is smaller then the basic package
            if (ipsPacakgeVersion < basicPackageVersion){
                return skipPath;
            }
            return ipsPath;
        }
    }

    /**
     * Fails unless a basic version exists and its major equals 635, e.g. 634000900 gives 634 and
     * fails the assertion.
     */
    private void verifyBasicVersionProperties(Integer basicPackageVersion) {
        CpAssert.cpassert(basicPackageVersion != null, messages[4] + skipPath);
        int basicIPSVersion = basicPackageVersion/VERSION_DIVISOR;
        CpAssert.cpassert(basicIPSVersion == MAJOR_VERSION_DIVISOR_BASE,
                messages[1] + skipPath + messages[3] +
                basicIPSVersion + messages[2] + MAJOR_VERSION_DIVISOR_BASE);
    }

    /**
     * Returns false only for exactly skipPath while a basic session is set; any other path, or no
     * basic session, means import.
     */
    public boolean shouldImportProtectionsFromPath(String path){
        if (path.equals(skipPath) && basicPackageWorkSessionId != null){
            return false;
        }
        return true;
    }

    /**
     * Single-character input is XORed with 54 here, and decodeString then applies its index-0 key
     * as well.
     */
    private static char[] decodeChars(String s){

        char[] chars = s.toCharArray();
        if(chars.length == 1){
            chars[0] = (char) (chars[0] ^ 54);
        }
        return chars;
    }

    // XOR-decodes the characters with a repeating five-value key
    private static String decodeString(char[] chars){
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key cycles with the index, e.g. index 7 gives 7 % 5 = 2 and uses 109.
            switch (i % 5) {
                case 0:
                    key = 22;
                    break;
                case 1:
                    key = 66;
                    break;
                case 2:
                    key = 109;
                    break;
                case 3:
                    key = 82;
                    break;
                default:
                    key = 54;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning returns the canonical String instance for equal contents.
        return new String(chars).intern();
    }

}
