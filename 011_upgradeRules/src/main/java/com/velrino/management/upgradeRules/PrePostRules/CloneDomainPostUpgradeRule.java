/*
 * Post-upgrade rule, set to run before StartFwmUpgradeRule, that acts only when the domain
 * migration service reports a cloned domain. In that case it builds one command line from an
 * environment variable, the migrated server's name and IP, and STRINGS entries. It runs that line
 * through CommandExec and logs the output, error output and exit code. Any failure is logged and
 * swallowed, so apply returns UPGRADE whether or not the command ran or succeeded.
 */
package com.velrino.management.upgradeRules.PrePostRules;

import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.management.upgrade.anno.RunBefore;
import com.velrino.management.upgrade.anno.RunPost;
import com.velrino.management.upgrade.common.CommandExec;
import com.velrino.management.upgrade.itf.DomainMigrateSvc;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.itf.UpgradeRulePrePost;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;

@RunPost(phase = RunPost.RunPostPhase.POST_UPGRADE)
@RunBefore(types={StartFwmUpgradeRule.class})
public class CloneDomainPostUpgradeRule implements UpgradeRulePrePost {
    private static final CPLogger logger;
    private DomainMigrateSvc domainMigrateSvc;

    // String constants are stored encoded and decoded on class load
    private static final String[] STRINGS = {decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars(""))};

    // Separates the server name from the IP in the command line.
    private static final String SPACE = " ";

    static {
        logger = new CPLogger(CloneDomainPostUpgradeRule.class);
    }

    @Override
    public UpgradeRuleAction apply(UpgradeEnvironment upgradeEnvironment) {

        // A domain that is not a clone skips the reset, but the rule still reports UPGRADE.
        if (this.domainMigrateSvc.isCloneDomain() ) {
            resetCaAndSicForClonedDomain();
        }

        return UpgradeRuleAction.UPGRADE;
    }

    // Runs an external command that resets the CA and SIC for the migrated server
    public void resetCaAndSicForClonedDomain() {

            // If the variable is unset, getenv returns null and string concatenation puts the text
            // null in both places this value is used.
            final String MDS_ENV_NAME = System.getenv(STRINGS[10]);
            // Stays at -1 unless the command returns a result.
            int exitCode = -1;

            // The server IP is built into this fragment, and the fragment is later placed inside
            // cmd. The IP also appears again at the end of cmd, after the server name.
            final String TDB_SERV_IP = STRINGS[0] + MDS_ENV_NAME
                    + STRINGS[5] + domainMigrateSvc.getServerIpToMigrate() + STRINGS[2];

            final String cmd = STRINGS[7] + TDB_SERV_IP + STRINGS[1] + MDS_ENV_NAME + STRINGS[8]
                    + domainMigrateSvc.getServerNameToMigrate() + SPACE + domainMigrateSvc.getServerIpToMigrate()
                    + "";

            String msg = "";

            TdLog.info(STRINGS[11], cmd);

            try {
                // The whole command line is the third element of a three-element argument array,
                // after STRINGS[6] and STRINGS[9], so it reaches the launched program as one
                // argument.
                final CommandExec cmdResetCaSic = new CommandExec(new String[] {STRINGS[6], STRINGS[9], cmd} , true);
                final CommandExec.CommandExecResult taskResult = cmdResetCaSic.run(false);
                exitCode = taskResult.getExitCode();
                msg = taskResult.getOutput();

                TdLog.info(STRINGS[3]
                       , msg, taskResult.getErrorOutput(), exitCode);

            } catch (Throwable ex)
            {
                // Catching Throwable means errors as well as exceptions are only logged here, with
                // the command line, and never reach apply.
                TdLog.error(logger, ex, STRINGS[4], new Object[] { cmd, ex });
            }

    }



    public void setDomainMigrateSvc(DomainMigrateSvc domainMigrateSvc) {
        this.domainMigrateSvc = domainMigrateSvc;
    }

    // Copies the string into a char array and XORs the char with 0x50 only when there is exactly
    // one; longer and empty strings are left as they are for decode.
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x50;
        }
        return chars;
    }

    // Each char is XORed in place with one of five keys, picked by its position modulo 5. The key
    // for position 4 equals the 0x50 used in toChars. The result is interned so equal constants
    // share one instance.
    private static String decode(char[] chars) {
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 103;
                    break;
                case 1:
                    key = 24;
                    break;
                case 2:
                    key = 10;
                    break;
                case 3:
                    key = 13;
                    break;
                default:
                    key = 80;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

}
