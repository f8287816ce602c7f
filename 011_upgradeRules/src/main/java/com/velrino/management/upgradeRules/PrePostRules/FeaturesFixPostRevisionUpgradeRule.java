/*
 * Post-revision rule that calls featureAnalyzerMgr.postUpgradeFeaturesFix each time it is applied
 * and returns UPGRADE whenever that call completes normally; setFeatureAnalyzerMgr must be called
 * first.
 */
package com.velrino.management.upgradeRules.PrePostRules;

import com.velrino.management.dleserver.coresvc.internal.FeatureAnalyzerMgr;
import com.velrino.management.upgrade.anno.RunPost;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.itf.UpgradeRulePrePost;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;

@RunPost(phase = RunPost.RunPostPhase.POST_REVISION)
public class FeaturesFixPostRevisionUpgradeRule implements UpgradeRulePrePost {

    /**
     * Injected through setFeatureAnalyzerMgr; it stays null until that setter is called.
     */
    private FeatureAnalyzerMgr featureAnalyzerMgr;

    @Override
    public UpgradeRuleAction apply(UpgradeEnvironment upEnv) {
        featureAnalyzerMgr.postUpgradeFeaturesFix();
        return UpgradeRuleAction.UPGRADE;
    }

    public void setFeatureAnalyzerMgr(FeatureAnalyzerMgr featureAnalyzerMgr) {
        this.featureAnalyzerMgr = featureAnalyzerMgr;
    }
}
