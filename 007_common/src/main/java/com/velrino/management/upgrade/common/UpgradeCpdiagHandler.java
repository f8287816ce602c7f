/*
 * Writes upgrade statistics out as diagnostic XML. UpgradeStatsToCPDiag reads the stats map and
 * the import domain list from UpgradeStatsUtils. It wraps each entry in an UpgradeStatisticsCPDiag
 * whose operation name depends on the phase and on whether the entry has a domain id, then hands
 * it to VersionIndependentInterface.dumpObjToXml. Both collaborators must be set through the
 * setters before the call.
 */
package com.velrino.management.upgrade.common;

import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.management.upgrade.VersionIndependentInterface;
import com.velrino.management.upgrade.objects.UpgradeStatisticsCPDiag;
import com.velrino.management.upgrade.objects.UpgradeStatsData;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class UpgradeCpdiagHandler {

    private VersionIndependentInterface versionInterface;
    private UpgradeStatsUtils statsUtils;
    private static final CPLogger logger = new CPLogger(UpgradeCpdiagHandler.class);

    /**
     * Index roles: 0 is the skipped-domain log, 1 is the start log, 2 is the exception log and 3
     * is the error log.
     */
    private static final String[] messages = {
            decodeString(toScrambledChars("")),
            decodeString(toScrambledChars("")),
            decodeString(toScrambledChars("")),
            decodeString(toScrambledChars("")) };

    /**
     * The phase chooses between the Export and Import families of operation names.
     */
    public enum Phase{EXPORT, IMPORT}

    public void UpgradeStatsToCPDiag(Phase phase){
        TdLog.info(messages[1]);
        // These two reads sit outside the try, so a null statsUtils or a failure here propagates
        // to the caller instead of being logged.
        HashMap<String, UpgradeStatsData> upgradeStatsDataHashMap = statsUtils.getUpgradeStatsDataHashMap();
        List<String> domainsListImport = statsUtils.getUpgradeStatsAllDomains().getDomainListImport();

        try {

            // HashMap key order is unspecified, so entries may be dumped in a different order on
            // each run.
            Set<String> keys = upgradeStatsDataHashMap.keySet();
            for (String key:keys) {
                UpgradeStatsData upgradeStatsData = upgradeStatsDataHashMap.get(key);
                UpgradeStatisticsCPDiag.OperationName operationName;

                if (Phase.EXPORT.equals(phase)) {

                    // A null domain id marks the all-domains entry, and any other entry is treated
                    // as per-domain.
                    operationName = (upgradeStatsData.getDomainId() == null) ? UpgradeStatisticsCPDiag.OperationName.ExportInfoAllDomains : UpgradeStatisticsCPDiag.OperationName.ExportInfoPerDomain;

                } else {
                    // On import, a per-domain entry is written only if its map key is in the
                    // import domain list; for example, a key absent from that list is logged and
                    // skipped.
                    if (upgradeStatsData.getDomainId() == null || domainsListImport.contains(key)) {
                        operationName = (upgradeStatsData.getDomainId() == null) ? UpgradeStatisticsCPDiag.OperationName.ImportInfoAllDomains : UpgradeStatisticsCPDiag.OperationName.ImportInfoPerDomain;
                    } else {
                        TdLog.info(messages[0], key);
                        continue;
                    }
                }

                UpgradeStatisticsCPDiag upgradeStatisticsCPDiag = new UpgradeStatisticsCPDiag(upgradeStatsData, operationName);
                versionInterface.dumpObjToXml(upgradeStatisticsCPDiag);

            }
        } catch (Exception e) {
            TdLog.error(logger, e, messages[2]);
        } catch (Error error) {
            TdLog.error(logger, error, messages[3]);
        }
    }

    public void setVersionIndependentInterface(VersionIndependentInterface versionInterface) {
        this.versionInterface = versionInterface;
    }

    public void setUpgradeStatsUtils(UpgradeStatsUtils statsUtils) {
        this.statsUtils = statsUtils;
    }

    private static char[] toScrambledChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x75;
        }
        return chars;
    }

    // Reverses the XOR scrambling applied to the string constants
    private static String decodeString(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 93;
                    break;
                case 1:
                    key = 52;
                    break;
                case 2:
                    key = 117;
                    break;
                case 3:
                    key = 71;
                    break;
                default:
                    key = 117;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
