/*
 * Runs once after the whole upgrade and asks the injected database helper to analyze the database,
 * logging a message before the attempt and another after it succeeds. A failure is logged with the
 * exception text, and apply still returns UPGRADE, so the analysis can never stop the upgrade. The
 * helper must be set through the setter before apply runs.
 */
package com.velrino.management.upgradeRules.PrePostRules;

import com.velrino.infrastructure.logging.TdLog;
import com.velrino.management.object_store.DatabaseOperationsHelperBean;
import com.velrino.management.upgrade.anno.RunPost;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.itf.UpgradeRulePrePost;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;

@RunPost(phase = RunPost.RunPostPhase.POST_UPGRADE)
public class AnalyzePostgresUpgradeRule implements UpgradeRulePrePost {


    private DatabaseOperationsHelperBean databaseOperationsHelperBean;

    /**
     * Decoded once at class load: index 0 is logged before the analysis, index 1 with the
     * exception text on failure, and index 2 after success.
     */
    private static final String[] messages = new String[]{
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars(""))
    };

    public UpgradeRuleAction apply(UpgradeEnvironment env) {
        TdLog.info(messages[0]);
        try {
            databaseOperationsHelperBean.analyzeDb();
        } catch (Exception e) {
            TdLog.error(messages[1], e.getMessage());
            // The failure is swallowed here, and this path gives the same result as success.
            return UpgradeRuleAction.UPGRADE;
        }
        TdLog.info(messages[2]);
        return UpgradeRuleAction.UPGRADE;
    }


    public DatabaseOperationsHelperBean getDatabaseOperationsHelperBean() {
        return databaseOperationsHelperBean;
    }

    public void setDatabaseOperationsHelperBean(DatabaseOperationsHelperBean databaseOperationsHelperBean) {
        this.databaseOperationsHelperBean = databaseOperationsHelperBean;
    }

    /**
     * Each char is XORed in place with the key char at index i mod 5, so a 7-char input uses key
     * positions 0,1,2,3,4,0,1; the result is interned.
     */
    private static String xorDecode(char[] xorChars) {
        final char key[] = {3, 'm', 'e', 2, ':'};
        for (int i = 0; i < xorChars.length; i++) {
            xorChars[i] ^= key[i % key.length];
        }
        return new String(xorChars).intern();
    }

    private static char[] toXorChars(String str) {
        char[] result = str.toCharArray();
        // Only a one-char input gets this extra XOR with ':' before xorDecode also applies key[0]
        // to it.
        if ((result.length == 1)) {
            result[0] ^= ':';
        }
        return result;
    }


}
