/*
 * Post-domain rule that forces mirror updates for the domain being upgraded, and for the system
 * domain only writes a debug log. For other domains it runs forceMirrors under a temporary admin
 * session with audit logging forced on for the current thread. Its finally block ends the session
 * and cancels the forced logging even when forcing throws.
 */
package com.velrino.management.upgradeRules.PrePostRules;

import com.velrino.infrastructure.logging.TdLog;
import com.velrino.management.coresvc.AuditLogInternalSvc;
import com.velrino.management.coresvc.SystemSessionManager;
import com.velrino.management.dleserver.coresvc.internal.mirror.MirrorObjectManager;
import com.velrino.management.objects_constants.ObjectsConstants;
import com.velrino.management.upgrade.anno.RunPost;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.itf.UpgradeRulePrePost;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;

@RunPost(phase = RunPost.RunPostPhase.POST_DOMAIN)
public class ForceMirrorUpdateRule implements UpgradeRulePrePost {
    private static final String debugLogMessage = xorDecodeString(xorToChars(""));

    private MirrorObjectManager mirrorObjectManager;
    private SystemSessionManager systemSessionManager;
    private AuditLogInternalSvc auditLogInternalSvc;

    public void setSystemSessionManager(SystemSessionManager systemSessionManager) {
        this.systemSessionManager = systemSessionManager;
    }

    public void setMirrorObjectManager(MirrorObjectManager mirrorObjectManager) {
        this.mirrorObjectManager = mirrorObjectManager;
    }

    public void setAuditLogInternalSvc(AuditLogInternalSvc auditLogInternalSvc) {
        this.auditLogInternalSvc = auditLogInternalSvc;
    }

    @Override
    public UpgradeRuleAction apply(UpgradeEnvironment upgradeEnvironment) {
        UpgradeRuleAction upgradeRuleAction = UpgradeRuleAction.UPGRADE;
        // equals is called on the result of getCurrDomain, so the current domain must be non-null
        // here.
        if (upgradeEnvironment.getCurrDomain().equals(ObjectsConstants.Domains.SYSTEM_DOMAIN)){
            TdLog.debug(debugLogMessage);
            return upgradeRuleAction;
        }
        // Stays null until the session is activated, so if activateAdminSession throws, the
        // finally block has no session to deactivate.
        String sessionId = null;
        // Starts as true, so the cancel call in finally runs only if forceEnableLogsForThread
        // actually ran and returned false. If an earlier step throws, nothing is cancelled.
        boolean auditLogForceEnable = true;
        try {
            sessionId = systemSessionManager.activateAdminSession();
            // Logging is forced on before forceMirrors, so the mirror changes are made with audit
            // logging enabled for this thread.
            auditLogForceEnable = auditLogInternalSvc.forceEnableLogsForThread();
            mirrorObjectManager.forceMirrors(upgradeEnvironment.getCurrDomain());
        } finally {
            if (sessionId != null){
                systemSessionManager.deactivateAdminSession(sessionId);
            }
            if (!auditLogForceEnable) {
                auditLogInternalSvc.cancelForceEnableLogsForThread();
            }
        }
        // Both the system-domain path and the normal path return UPGRADE. Exceptions from the
        // services propagate after the cleanup in finally.
        return upgradeRuleAction;
    }

    // Strings shorter than two characters get an extra XOR on their first character
    private static char[] xorToChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x14;
        }
        return chars;
    }

    // Reverses the XOR masking with a repeating five-key cycle
    private static String xorDecodeString(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 103;
                    break;
                case 1:
                    key = 50;
                    break;
                case 2:
                    key = 96;
                    break;
                case 3:
                    key = 9;
                    break;
                default:
                    key = 20;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
