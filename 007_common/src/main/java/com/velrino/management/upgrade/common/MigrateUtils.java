/*
 * Builds and runs the migrate tool command for one domain, and also answers related environment
 * questions such as package-manager mode, hotfix takes and machine type. runMigrateTool first
 * filters domains through shouldRunMigrateToolForDomain. It then joins a domain-specific prefix,
 * an optional package-manager suffix and a formatted tool invocation. That invocation's parts come
 * from getPathMigrateTools, getMigrateType, getMigrateToolsFlags and getMigrateToolsPath. Every
 * text fragment is read by fixed index from the static lookupStrings table.
 * setVersionIndependentInterface must be called before any method that reads
 * versionIndependentInterface, or those calls fail with a NullPointerException.
 */
package com.velrino.management.upgrade.common;

import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.mgmt_blade.objects.DomainUtils;
import com.velrino.management.objects_constants.ObjectsConstants;
import com.velrino.management.upgrade.VersionIndependentInterface;
import com.velrino.management.upgrade.itf.MachineType;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Paths;

public class MigrateUtils
{

    /**
     * Built once during class initialization and read only by index (indexes 0 through 44 are
     * used), so inserting or reordering entries shifts the meaning of every later index.
     */
    private static final String[] lookupStrings = {decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars(""))};
    /**
     * Each instance copies entries 13 and 14 into final fields at construction time.
     */
    private final String firstConstant = lookupStrings[13];
    private final String secondConstant = lookupStrings[14];
    /**
     * Supplies the server version, domain IP, registry values and machine-role checks; it stays
     * null until the setter runs.
     */
    VersionIndependentInterface versionIndependentInterface;

    public MigrateUtils() {
    }

    public void setVersionIndependentInterface(VersionIndependentInterface versionIndependentInterface) {
        this.versionIndependentInterface = versionIndependentInterface;
    }

    public String getUpgradeToolsPath(String version) {
        // A null version is appended as the text "null" by StringBuilder, so callers should pass a
        // real version or go through getPathMigrateTools, which substitutes the server version.
        return new StringBuilder(lookupStrings[44]).append(version).toString();
    }

    /**
     * Convenience overload that resolves the IP or domain to connect to through
     * versionIndependentInterface and then delegates. The domain check runs here before that
     * lookup, so skipped domains never trigger it.
     */
    public void runMigrateTool(CPUUID domainUid, String path, MigrateType type, String migrateToolsFlags, String version, boolean isMigrate)
    {
        if(!shouldRunMigrateToolForDomain(domainUid, type))
        {
            TdLog.info(lookupStrings[25], new Object[] { domainUid });
            return;
        } else
        {
            String dbMgmtIpOrDomainToConnect = versionIndependentInterface.getDomainIpOnCurrentMds(domainUid);
            runMigrateTool(domainUid, path, type, migrateToolsFlags, version, dbMgmtIpOrDomainToConnect, isMigrate);
            return;
        }
    }

    /**
     * The domain check is repeated so this overload is guarded when it is called directly. Command
     * order is a multi-domain prefix, then the Export or Import suffix, then the package-manager
     * suffix, then the formatted tool call with its four parts.
     */
    public void runMigrateTool(CPUUID domainUID, String path, MigrateType type, String flags, String version, String dbMgmtIpOrDomainToConnect, boolean shouldMigrateSingleFirewall)
    {
        if(!shouldRunMigrateToolForDomain(domainUID, type))
        {
            TdLog.info(lookupStrings[43], new Object[] { domainUID });
            return;
        }
        String command = "";
        if(DomainUtils.isMultiDomain())
        {
            // The system domain gets a prefix built from one environment variable, and any other
            // domain gets a prefix that also carries dbMgmtIpOrDomainToConnect. On a single-domain
            // machine there is no prefix at all.
            if(ObjectsConstants.Domains.SYSTEM_DOMAIN.equals(domainUID))
                command = String.format(lookupStrings[30], new Object[] {
                    System.getenv(lookupStrings[38])
                });
            else
                command = String.format(lookupStrings[35], new Object[] {
                    System.getenv(lookupStrings[39]), dbMgmtIpOrDomainToConnect
                });
            if(type.equals(MigrateType.Export))
                command = (new StringBuilder(String.valueOf(command))).append(lookupStrings[40]).toString();
            if(type.equals(MigrateType.Import))
                command = (new StringBuilder(String.valueOf(command))).append(lookupStrings[32]).toString();
        }
        if(isCPUSE())
            command = (new StringBuilder(String.valueOf(command))).append(lookupStrings[33]).toString();
        String m = String.format(lookupStrings[37], new Object[] {
            getPathMigrateTools(version), getMigrateType(type), getMigrateToolsFlags(type, flags), getMigrateToolsPath(type, path, shouldMigrateSingleFirewall)
        });
        command = (new StringBuilder(String.valueOf(command))).append(m).toString();
        TdLog.info(lookupStrings[31], new Object[] {
            command
        });
        // Stays -1 if execution throws before an exit code is read.
        int exitCode = -1;
        try
        {
            // The whole command is passed as a single third argument after two fixed entries, so
            // it is handed over as one string rather than split into arguments here.
            String cmds[] = {
                lookupStrings[29], lookupStrings[41], command
            };
            CommandExec commandExec = new CommandExec(cmds, null, false);
            CommandExec.CommandExecResult res = commandExec.run(false, 1000);
            exitCode = res.getExitCode();
            TdLog.info(lookupStrings[26], new Object[] {
                res.getOutput(), res.getErrorOutput(), Integer.valueOf(exitCode)
            });
            if(exitCode != 0)
            {
                TdLog.error(lookupStrings[27], new Object[] {
                    command, Integer.valueOf(exitCode)
                });
                // This exception is caught by the Throwable handler below. The caller therefore
                // receives the wrapped message (entry 42 + command + entry 34 + this message),
                // which still carries the captured output and error output.
                throw new RuntimeException((new StringBuilder(lookupStrings[36])).append(res.getOutput()).append("\n").append(res.getErrorOutput()).toString());
            }
        }
        catch(Throwable t)
        {
            TdLog.error(lookupStrings[28], new Object[] {
                command, t
            });
            throw new RuntimeException((new StringBuilder(lookupStrings[42])).append(command).append(lookupStrings[34]).append(t.getMessage()).toString());
        }
    }

    private String getMigrateType(MigrateType type)
    {
        String migrateType = "";
        // Export maps to entry 23 and Import to entry 24; any other value yields an empty string,
        // and a null type throws NullPointerException at the switch.
        switch(type)
        {
        case Export:
            migrateType += lookupStrings[23];
            break;

        case Import:
            migrateType += lookupStrings[24];
            break;
        }
        return migrateType;
    }

    private boolean shouldRunMigrateToolForDomain(CPUUID domainUID, MigrateType type)
    {
        // The global, APPI, log and IPS domains are always skipped, whatever the migrate type.
        if(ObjectsConstants.Domains.GLOBAL_DOMAIN.equals(domainUID) || ObjectsConstants.Domains.APPI_DOMAIN.equals(domainUID) || ObjectsConstants.Domains.LOG_DOMAIN.equals(domainUID) || ObjectsConstants.Domains.IPS_DOMAIN.equals(domainUID))
            return false;
        boolean result = false;
        switch(type)
        {
        case Export:
            result = shouldRunMigrateToolForDomainDuringExport(domainUID);
            break;

        case Import:
            result = shouldRunMigrateToolForDomainDuringImport(domainUID);
            break;
        }
        return result;
    }

    /**
     * On a single-domain machine only the system domain qualifies; on a multi-domain machine every
     * domain that passed the exclusion list does. For example, a non-system UID on a single-domain
     * machine gives false.
     */
    private boolean shouldRunMigrateToolForDomainDuringExport(CPUUID domainUID)
    {
        boolean shouldRunFlag = false;
        if(!DomainUtils.isMultiDomain())
            shouldRunFlag = ObjectsConstants.Domains.SYSTEM_DOMAIN.equals(domainUID);
        else
            shouldRunFlag = true;
        return shouldRunFlag;
    }

    /**
     * Currently the same rule as the export check, kept as a separate method so import and export
     * can diverge without affecting each other.
     */
    private boolean shouldRunMigrateToolForDomainDuringImport(CPUUID domainUID)
    {
        boolean shouldRunFlag = false;
        if(!DomainUtils.isMultiDomain())
            shouldRunFlag = ObjectsConstants.Domains.SYSTEM_DOMAIN.equals(domainUID);
        else
            shouldRunFlag = true;
        return shouldRunFlag;
    }

    // Drains both streams on separate threads: standard output to debug log, error output to error log.
    private void consumeOutAndErrStreams(InputStream outStream, InputStream errStream)
    {
        Thread t1 = new Thread(new MigrateUtils$1(this, outStream));
        Thread t2 = new Thread(new MigrateUtils$2(this, errStream));
        // Both threads are started before either join, so a full output pipe cannot block while
        // the other stream is still being read.
        t1.start();
        t2.start();
        try
        {
            t1.join();
            t2.join();
        }
        catch(InterruptedException ex)
        {
            throw new RuntimeException(ex);
        }
    }

    private String getPathMigrateTools(String version)
    {
        String versionPrefix = "";
        // With no version given, the server version from versionIndependentInterface is used with
        // subdirectory entry 22; an explicit version uses entry 20 instead. In both cases
        // Paths.get then appends entry 21 as the last path element.
        if(version == null || version.isEmpty())
            versionPrefix = (new StringBuilder(String.valueOf(getUpgradeToolsPath(versionIndependentInterface.getServerVersion())))).append(File.separator).append(lookupStrings[22]).toString();
        else
            versionPrefix = (new StringBuilder(String.valueOf(getUpgradeToolsPath(version)))).append(File.separator).append(lookupStrings[20]).toString();
        return Paths.get(versionPrefix, new String[] {
            lookupStrings[21]
        }).toString();
    }

    public boolean isCPUSE()
    {
        String pkgMngStr = System.getenv(lookupStrings[7]);
        String pkgMngPropStr = System.getProperty(lookupStrings[10]);
        // Either source is enough: the environment variable matching entry 8 or the system
        // property matching entry 9 returns true. Null values simply fail their comparison.
        return pkgMngStr != null && pkgMngStr.equals(lookupStrings[8]) || pkgMngPropStr != null && pkgMngPropStr.equals(lookupStrings[9]);
    }

    public String getBlinkHfTake()
    {
        // The environment variable wins over the system property; if neither is set the result is
        // null.
        String hfTake = System.getenv(lookupStrings[11]);
        if(hfTake != null)
            return hfTake;
        else
            return System.getProperty(lookupStrings[12]);
    }

    public String getJumboHfTake()
    {
        String value = "";
        // The registry lookup path has two levels, entry 6 then entry 5, and the interface's value
        // is returned as is.
        String pathToRegistry[] = {
            lookupStrings[6], lookupStrings[5]
        };
        value = versionIndependentInterface.getValueFromRegistryByPath(pathToRegistry);
        return value;
    }

    private String getMigrateToolsFlags(MigrateType type, String flags)
    {
        String migrateToolFlags = lookupStrings[1];
        // Computed once so the single-domain suffix and the export check below both see the same
        // answer.
        boolean isCPUSE = isCPUSE();
        if(flags != null)
            migrateToolFlags = (new StringBuilder(String.valueOf(migrateToolFlags))).append(flags).toString();
        // Example: a single-domain export with no caller flags in package-manager mode gives entry
        // 1 + entry 0 + entry 3, and skips entry 2 because entry 2 is added only when not in
        // package-manager mode.
        if(DomainUtils.isMultiDomain())
            migrateToolFlags = (new StringBuilder(String.valueOf(migrateToolFlags))).append(lookupStrings[4]).toString();
        else
        {
            migrateToolFlags = (new StringBuilder(String.valueOf(migrateToolFlags))).append(lookupStrings[0]).toString();
            if(isCPUSE)
                migrateToolFlags = (new StringBuilder(String.valueOf(migrateToolFlags))).append(lookupStrings[3]).toString();
        }
        if(type.equals(MigrateType.Export) && !isCPUSE)
            migrateToolFlags = (new StringBuilder(String.valueOf(migrateToolFlags))).append(lookupStrings[2]).toString();
        return migrateToolFlags;
    }

    private String getMigrateToolsPath(MigrateType type, String path, boolean shouldMigrateSingleFirewall)
    {
        String migrateToolPath = path;
        // For a single firewall, the path is formatted together with entry 17. Only Export creates
        // that directory; Import reuses the formatted path without checking that it exists.
        if(shouldMigrateSingleFirewall)
        {
            migrateToolPath = String.format(lookupStrings[16], new Object[] {
                path, lookupStrings[17]
            });
            if(MigrateType.Export.equals(type))
                try
                {
                    UpgradeFileUtils.createDirectoryIfDoesNotExist(migrateToolPath);
                }
                catch(IOException e)
                {
                    TdLog.error(lookupStrings[18], new Object[] {
                        migrateToolPath, e
                    });
                    // The IOException is kept as the cause, so the original failure reason
                    // survives in the stack trace.
                    throw new RuntimeException((new StringBuilder(lookupStrings[15])).append(migrateToolPath).toString(), e);
                }
        } else
        if(MigrateType.Import.equals(type))
            migrateToolPath = (new StringBuilder(String.valueOf(path))).append(lookupStrings[19]).toString();
        return migrateToolPath;
    }

    public MachineType getMachineType()
    {
        // Order matters: standalone is checked first, then multi-domain (log-server variant MLM,
        // otherwise MDS); only then is the single-domain log-server check made, with SMC as the
        // fallback.
        if(versionIndependentInterface.isStandalone())
            return MachineType.SA;
        if(versionIndependentInterface.isMultiDomain())
        {
            if(versionIndependentInterface.isMultiDomainLogServer())
                return MachineType.MLM;
            else
                return MachineType.MDS;
        }
        return !versionIndependentInterface.isLogServer() ? MachineType.SMC : MachineType.LOG_SERVER;
    }

    // Single-character inputs get an extra XOR on their only character before decoding.
    private static char[] prepareChars(String string)
    {
        char chars[] = string.toCharArray();
        if(chars.length == 1)
        {
            char original = chars[0];
            // The extra XOR uses the same value that the main loop applies at position 4.
            chars[0] = (char)(original ^ 100);
        }
        return chars;
    }

    // XORs each character with a repeating five-value key and interns the result.
    private static String decodeString(char chars[])
    {
        for(int i = 0; i < (chars = chars).length; i++)
        {
            char original = chars[i];
            // The key is chosen by position modulo 5, so positions 0 and 5 use the same key, as do
            // 1 and 6, and so on. Because the array is changed in place, the caller's array no
            // longer holds the input.
            chars[i] = (char)(original ^ (i % 5 != 0 ? i % 5 != 1 ? i % 5 != 2 ? i % 5 != 3 ? 100 : 99 : 126 : 61 : 39));
        }

        // intern returns the canonical pooled instance, so equal decoded entries share one String
        // object.
        return (new String(chars)).intern();
    }
}
