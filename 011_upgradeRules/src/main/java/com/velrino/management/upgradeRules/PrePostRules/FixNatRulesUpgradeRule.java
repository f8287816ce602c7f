/*
 * Post-revision rule that asks the automatic NAT rules handler to add its rules to sections, but
 * only outside CLM servers and outside a domain import to SMC backup. During such an import it
 * only logs a message. It returns UPGRADE in every case, and its dependencies must be set through
 * the setters before apply is called.
 */
package com.velrino.management.upgradeRules.PrePostRules;

import com.velrino.infrastructure.logging.TdLog;
import com.velrino.management.access.dle.triggers.internal.AutomaticNatRulesHandler;
import com.velrino.management.coresvc.CpprodUtilsSvc;
import com.velrino.management.mgmt_blade.objects.DomainServer;
import com.velrino.management.upgrade.anno.RunPost;
import com.velrino.management.upgrade.itf.DomainMigrateSvc;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.itf.UpgradeRulePrePost;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;

@RunPost(phase = RunPost.RunPostPhase.POST_REVISION)
public class FixNatRulesUpgradeRule implements UpgradeRulePrePost{

    private CpprodUtilsSvc cpprodUtilsSvc;
    private AutomaticNatRulesHandler automaticNatRulesHandler;
    private DomainMigrateSvc domainMigrateSvc;
    /**
     * Decoded once at class load and used only for the log line in the import case.
     */
    private static final String importLogMessage = xorDecodeString(xorToChars(""));

    @Override
    public UpgradeRuleAction apply(UpgradeEnvironment upgradeEnvironment) {
        // Both conditions must hold. A CLM server type skips the handler even when no import is
        // running, and because of short-circuiting the import check is evaluated here only when
        // the type is not CLM.
        if (!DomainServer.ServerType.CLM.equals(upgradeEnvironment.getCurrServerType()) && !domainMigrateSvc.isDomainDuringImportToSMCBackup()) {
                automaticNatRulesHandler.AddRuleToSectionsAfterUpgradeFinished();
        }
        // The import state is queried again rather than reused, so on non-CLM servers
        // domainMigrateSvc is asked twice. On a CLM server with no import, neither branch does
        // anything.
        if(domainMigrateSvc.isDomainDuringImportToSMCBackup()) {
                TdLog.info(importLogMessage);
        }
        return UpgradeRuleAction.UPGRADE;
    }


    //SETTERS
    public void setCpprodUtilsSvc(CpprodUtilsSvc cpprodUtilsSvc) {
        this.cpprodUtilsSvc = cpprodUtilsSvc;
    }

    public void setAutomaticNatRulesHandler(AutomaticNatRulesHandler automaticNatRulesHandler) {
        this.automaticNatRulesHandler = automaticNatRulesHandler;
    }

    public void setDomainMigrateSvc(DomainMigrateSvc domainMigrateSvc) {
        this.domainMigrateSvc = domainMigrateSvc;
    }

    // Strings shorter than two characters get an extra XOR on their first character
    private static char[] xorToChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x41;
        }
        return chars;
    }

    // Reverses the XOR masking with a repeating five-key cycle
    private static String xorDecodeString(char[] chars) {
        // Each character is XORed with the key for its index modulo 5. Running this same pass on
        // the output again restores the input.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 69;
                    break;
                case 1:
                    key = 8;
                    break;
                case 2:
                    key = 32;
                    break;
                case 3:
                    key = 101;
                    break;
                default:
                    key = 65;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
