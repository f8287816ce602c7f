/*
 * Holds the per-domain IPS upgrade state. It loads, once each, a JSON list of revision export
 * records keyed by work session id and a uid mapping, both read from the IPS domain folder under
 * the upgrade root. ensureInit must run before getIpsRevisionDataForWorkSession, because a lookup
 * asserts that the session was loaded. Both loads run under the application context's class
 * loader, which is swapped back afterwards. isHybridWorkSession is separate from this state: it
 * reads a system property and, only on a match, scans a JSON list of work sessions for the given
 * uid.
 */
package com.velrino.management.threat.upgrade_import;

import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.infrastructure.utils.FileUtils;
import com.velrino.infrastructure.utils.runtime.CpAssert;
import com.velrino.management.dlecommon.ngm_api.WorkSession;
import com.velrino.management.objects_constants.ObjectsConstants;
import com.velrino.management.threat.upgrade_common.IpsDataUidMapping;
import com.velrino.management.threat.upgrade_common.IpsRevisionDataForExport;
import com.velrino.management.upgrade.objects.JsonUtils;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.management.upgrade.objects.UpgradeEnvironmentForDomain;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class IpsDomainUpgradeEnvironment extends UpgradeEnvironmentForDomain {
    /**
     * Filled only by initIpsRevisionByWorksession; if two records share a work session id, the
     * later one in the file replaces the earlier.
     */
    private Map<CPUUID, IpsRevisionDataForExport> revisionByWorkSession = new HashMap();
    private IpsDataUidMapping uidMapping = new IpsDataUidMapping();
    private IpsPackageHandler packageHandler = new IpsPackageHandler();
    private static final CPLogger logger = new CPLogger(IpsDomainUpgradeEnvironment.class);
    /**
     * Built once at class load; its entries supply the file-name suffixes, the system property
     * name and value, and the log and assertion message texts used below.
     */
    private static final String[] strings = new String[]{decode(toMaskedChars("")), decode(toMaskedChars("")), decode(toMaskedChars("")), decode(toMaskedChars("")), decode(toMaskedChars("")), decode(toMaskedChars("")), decode(toMaskedChars("")), decode(toMaskedChars("")), decode(toMaskedChars("")), decode(toMaskedChars("")), decode(toMaskedChars(""))};

    IpsDomainUpgradeEnvironment(Map<CPUUID, String> uidToNameMap, Map<String, CPUUID> nameToUidMap) {
        super(uidToNameMap, nameToUidMap);
    }

    public void ensureInit(UpgradeEnvironment globalUpgradeEnvironment) {
        // The original loader is saved so that the finally block can put it back even if a load
        // throws.
        ClassLoader orig = Thread.currentThread().getContextClassLoader();
        // JSON deserialization resolves the exported classes through the thread's context loader,
        // so it must point at the application context's loader during the loads.
        Thread.currentThread().setContextClassLoader(globalUpgradeEnvironment.getApplicationContext().getClassLoader());

        try {
            this.initIpsRevisionByWorksession(globalUpgradeEnvironment);
            this.initIpsUidByName(globalUpgradeEnvironment);
        } finally {
            Thread.currentThread().setContextClassLoader(orig);
        }

    }

    private void initIpsRevisionByWorksession(UpgradeEnvironment globalUpgradeEnvironment) {
        // The emptiness check makes repeated ensureInit calls cheap, but a file holding zero
        // records leaves the map empty, so the file is read again on every call.
        if (this.revisionByWorkSession.isEmpty()) {
            File ipsDomainFolder = new File(globalUpgradeEnvironment.getRootPath(), ObjectsConstants.Domains.IPS_DOMAIN.toString());
            String ipsRevisionDataForExportFileName = IpsRevisionDataForExport.class.getName() + strings[0];
            File ipsRevisionDataForExportFile = new File(FileUtils.joinPath(new Object[]{ipsDomainFolder, ipsRevisionDataForExportFileName}));
            // The file name is the fully qualified class name of IpsRevisionDataForExport plus the
            // suffix in strings[0]; a read or parse failure propagates to ensureInit's caller.
            Iterator revisionIterator = ((List) JsonUtils.deserializeJsonFile(ipsRevisionDataForExportFile, IpsRevisionDataForExport.class)).iterator();

            while (revisionIterator.hasNext()) {
                IpsRevisionDataForExport data = (IpsRevisionDataForExport) revisionIterator.next();
                this.revisionByWorkSession.put(data.getWorkSessionId(), data);
            }

        }
    }

    private void initIpsUidByName(UpgradeEnvironment globalUpgradeEnvironment) {
        // Same read-once guard as above, applied to the mapping that read loads from the IPS
        // domain directory.
        if (this.uidMapping.isEmpty()) {
            String domainDirPath = FileUtils.joinPath(new Object[]{globalUpgradeEnvironment.getRootPath(), ObjectsConstants.Domains.IPS_DOMAIN.toString()}).toString();
            this.uidMapping.read(domainDirPath);
        }
    }

    public IpsRevisionDataForExport getIpsRevisionDataForWorkSession(CPUUID workSessionUid) {
        // Only sessions loaded by ensureInit pass this assertion; the failure message puts the
        // requested uid between two table entries.
        CpAssert.cpassert(this.revisionByWorkSession.containsKey(workSessionUid), strings[2] + workSessionUid + strings[1], new Object[0]);
        return this.revisionByWorkSession.get(workSessionUid);
    }

    IpsPackageHandler getIpsPackageHandler() {
        return this.packageHandler;
    }

    IpsDataUidMapping getIpsDataUidMapping() {
        return this.uidMapping;
    }

    public boolean isHybridWorkSession(UpgradeEnvironment globalUpgradeEnvironment, CPUUID wsUid) {
        TdLog.info(logger, strings[9], new Object[]{wsUid});
        // Hybrid detection is enabled only when this property is set to exactly strings[7]; if it
        // is unset or holds any other value, the method goes straight to the false path at the
        // end.
        String prop = System.getProperty(strings[3]);
        if (prop != null) {
            if (prop.equals(strings[7])) {
                TdLog.info(logger, strings[4]);
                File ipsDomainFolder = new File(globalUpgradeEnvironment.getRootPath(), ObjectsConstants.Domains.IPS_DOMAIN.toString());
                // The sessions file name is WorkSession's fully qualified class name followed by
                // two suffixes from the table, and the file lives in the same IPS domain folder as
                // the revision file.
                String filename = WorkSession.class.getName() + strings[5] + strings[10];
                File filePath = new File(FileUtils.joinPath(new Object[]{ipsDomainFolder, filename}));
                List deserialized = (List) JsonUtils.deserializeJsonFile(filePath, WorkSession.class);
                Iterator sessionIterator = deserialized.iterator();

                WorkSession ws;
                // The loop stops at the first session whose object id equals wsUid and returns
                // true; if the list runs out without a match it returns false, and an empty list
                // returns false at once.
                do {
                    if (!sessionIterator.hasNext()) {
                        TdLog.info(logger, strings[6], new Object[]{wsUid});
                        return false;
                    }

                    ws = (WorkSession) sessionIterator.next();
                } while (!wsUid.equals(ws.getObjId()));

                TdLog.info(logger, strings[8], new Object[]{ws.getObjId(), wsUid});
                return true;
            }
        }

        TdLog.info(logger, strings[6], new Object[]{wsUid});
        return false;
    }

    /**
     * A one-character input has its character XORed with 125; any other length comes back as the
     * plain char array, which decode then transforms.
     */
    private static char[] toMaskedChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] = (char) ((short) chars[0] ^ 125);
        }

        return chars;
    }

    // XORs each char with a repeating 5-char key and interns the result
    private static String decode(char[] chars) {
        char[] originalChars = chars;
        int length = chars.length;

        for (int i = 0; i < length; ++i) {
            chars[i] = (char) (originalChars[i] ^ ("5g>V}".toCharArray())[i % 5]);
        }

        return (new String(chars)).intern();
    }
}
