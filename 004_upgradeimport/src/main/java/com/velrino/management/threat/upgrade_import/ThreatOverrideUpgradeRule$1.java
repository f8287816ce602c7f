/*
 * Subscribes to notifications on behalf of ThreatOverrideUpgradeRule, which registers it in init
 * for ImportDomainNotification. On a single or a batched notification it logs and empties the
 * rule's protection ID map. The next override applied during a domain import then finds the map
 * empty and reloads it. It reaches the rule's package-private logger and map directly.
 */
package com.velrino.management.threat.upgrade_import;

import com.velrino.infrastructure.logging.TdLog;
import com.velrino.management.coresvc.InterBeanNotificationSvc;

import java.util.List;

class ThreatOverrideUpgradeRule$1 implements InterBeanNotificationSvc.NotificationSubscriber {
    final ThreatOverrideUpgradeRule rule;
    private static final String[] messages = {fromXorChars(toXorChars("")),
            fromXorChars(toXorChars(""))};

    ThreatOverrideUpgradeRule$1(ThreatOverrideUpgradeRule rule) {
        this.rule = rule;
    }

    public void onNotification(InterBeanNotificationSvc.Notification n) {
        TdLog.info(this.rule.logger, messages[1]);
        // Emptying the map makes protectionObjIds.isEmpty() true in apply, which triggers a fresh
        // load under an admin session.
        this.rule.protectionObjIds.clear();
    }

    public void onNotification(List<InterBeanNotificationSvc.Notification> notifications) {
        TdLog.info(this.rule.logger, messages[0]);
        // The batch form ignores how many notifications arrived. One clear covers them all.
        this.rule.protectionObjIds.clear();
    }

    /**
     * Accepts every notification it receives. Narrowing to import notifications is left to the
     * type given at subscription.
     */
    public boolean isInterested(InterBeanNotificationSvc.Notification notification) {
        return true;
    }

    private static char[] toXorChars(String text) {
        char[] xorChars = text.toCharArray();
        switch (xorChars.length) {
            case 1:
                xorChars[0] = (char) (xorChars[0] ^ 0x11);
                break;
        }
        return xorChars;
    }

    // Reverses the XOR masking of the encoded string constants.
    private static String fromXorChars(char[] chars) {
        char[] xorChars = chars;
        int length = chars.length;
        for (int i = 0; length > i; i++) {
            char current = xorChars[i];
            xorChars[i] = (char) (current ^ (i % 5 == 0 ? 116 : i % 5 == 1 ? 107 : i % 5 == 2 ? 48 : i % 5 == 3 ? 97 : 17));
            length = xorChars.length;
        }
        return new String(xorChars).intern();
    }
}
