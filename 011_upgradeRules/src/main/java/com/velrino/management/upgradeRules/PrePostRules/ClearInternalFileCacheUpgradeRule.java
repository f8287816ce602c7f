/*
 * Registered for the post-upgrade phase, yet apply ignores its UpgradeEnvironment, touches no
 * state and always returns SKIP, while sibling rules return UPGRADE after they do their work.
 */
package com.velrino.management.upgradeRules.PrePostRules;

import com.velrino.management.upgrade.anno.RunPost;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.itf.UpgradeRulePrePost;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;

@RunPost(phase = RunPost.RunPostPhase.POST_UPGRADE)
public class ClearInternalFileCacheUpgradeRule  implements UpgradeRulePrePost {

    public UpgradeRuleAction apply(UpgradeEnvironment upgradeEnvironment) {
        // This rule currently does nothing
        return UpgradeRuleAction.SKIP;
    }
}
