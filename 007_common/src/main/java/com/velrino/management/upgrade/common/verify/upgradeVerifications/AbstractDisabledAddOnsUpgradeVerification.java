/*
 * Base for export-phase checks that run a script from the target version's upgrade tools directory
 * and report any failure as a warning. verify stores the target version from the environment and
 * then delegates to ShellCommandUpgradeVerification.verify. getCommand builds the script path from
 * that stored version and from MigrateUtils, so setMigrateUtils and a verify call must both come
 * first. Subclasses can call ChangeStringToPrintFormat to turn script output into a key-to-values
 * map; as a side effect it writes any leading segment into the shared prefix field.
 */
package com.velrino.management.upgrade.common.verify.upgradeVerifications;

import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.management.upgrade.common.MigrateUtils;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationActionPhase;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationFailureSeverity;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationResult;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationSetup;
import com.velrino.management.upgrade.common.verify.anno.RunVerification;
import com.velrino.management.upgrade.common.verify.upgradeVerifications.infrastructure.ShellCommandUpgradeVerification;
import com.velrino.management.upgrade.objects.UpgradeVerificationEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunVerification(phase = { UpgradeVerificationActionPhase.EXPORT_ACTION },
        setup = { UpgradeVerificationSetup.ALL })
public abstract class AbstractDisabledAddOnsUpgradeVerification extends ShellCommandUpgradeVerification {

    private static final CPLogger logger = new CPLogger(AbstractDisabledAddOnsUpgradeVerification.class);

    // Written by ChangeStringToPrintFormat with the text before the first code-45 character; if
    // the input has no such character, the field keeps its previous value.
    protected String prefix;

    private MigrateUtils migrateUtils;

    String targetVersion;

    // Built once at class load through xorToChars and decodeString. Entries 3 and 4 form the
    // script path, entry 2 is the parse-failure log text, and entries 0 and 1 frame the
    // run-failure log line.
    private static final String[] messages = {decodeString(xorToChars("")), decodeString(xorToChars("")),
            decodeString(xorToChars("")),
            decodeString(xorToChars("")), decodeString(xorToChars(""))};

    @Override
    public UpgradeVerificationResult verify(UpgradeVerificationEnvironment upgradeVerificationEnvironment) {

        // Must be stored before delegating, because getScriptPath reads this field to choose the
        // tools directory.
        targetVersion = upgradeVerificationEnvironment.getTargetVersion();

        return super.verify(upgradeVerificationEnvironment);
    }

    private String getScriptPath() {
        String toolsPath = migrateUtils.getUpgradeToolsPath(targetVersion);

        // Joins the tools path, messages[4] as a subdirectory and messages[3] as the file name
        // with the platform separator.
        return toolsPath + File.separator + messages[4] + File.separator + messages[3];
    }

    @Override
    protected String getCommand() {
        return getScriptPath();
    }

    protected Map<String, List<String>> ChangeStringToPrintFormat(String info)
    {
        try
        {
            // Only the first code-45 character counts: the text before it becomes prefix, and
            // parsing continues on the text after it.
            if (info.indexOf(45)!=-1)
            {
                prefix = info.substring(0, info.indexOf(45));
                info = info.substring(info.indexOf(45) + 1);
            }
            Map<String, List<String>> infoMap = new HashMap<>();
            for (String item : info.split(""))
            {
                // Items without a code-58 character are skipped. For the rest, the text before the
                // first such character is the key, and a later duplicate key replaces the earlier
                // entry.
                if (item.indexOf(58)!=-1)
                    infoMap.put(item.substring(0, item.indexOf(58)), Arrays.asList(item.substring(item.indexOf(58) + 1).split("")));
            }
            return infoMap;
        }
        catch (Throwable t)
        {
            // Any Throwable, including the one raised for a null info, is logged at info level and
            // turned into an empty map instead of propagating.
            TdLog.info(logger, messages[2], t);
            return new HashMap<>();
        }
    }


    @Override
    protected UpgradeVerificationFailureSeverity createUpgradeVerificationFailureSeverity() {
        return UpgradeVerificationFailureSeverity.WARNING;
    }

    @Override
    protected String createUpgradeVerificationFailureMessage(Throwable t) {
        // The command and the throwable's message go only to the error log; callers receive the
        // shared generic report text from UpgradeVerificationUtils.
        String msg = messages[0] + getCommand() 
            + messages[1] + t.getMessage();
        TdLog.error(logger, msg);
        return UpgradeVerificationUtils.failedToRunVerificationReportFormat();
    }

    public void setMigrateUtils(MigrateUtils migrateUtils1) {
        migrateUtils = migrateUtils1;
    }

    // XORs the character with 4 only when the input has length one. Other lengths pass through
    // unchanged, and decodeString then modifies the returned array in place.
    private static char[] xorToChars(String str) {
        char[] chars = str.toCharArray();
        if (chars.length == 1){
            chars[0] ^= 4;
        }
        return chars;
    }

    private static String decodeString(char[] xorChars) {

        char[] chars = xorChars;
        for (int i = 0, e = chars.length; i < e; i++) {
            // The key depends only on the index modulo five, so the keys repeat every five
            // characters; for example, positions 2 and 7 get the same key.
            chars[i] ^= (i % 5 == 0? 67 : (i % 5 == 1? 46 : (i % 5 == 2? 86 : (i % 5 == 3? 38 : 4))));
        }
        String string = new String(chars);
        // Interning returns the pooled instance for this content, so equal decoded strings share
        // one object.
        return string.intern();

    }
}
