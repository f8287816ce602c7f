/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.access.objects.access_rulebase;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.dlecommon.ngm_api.DleObjectBase;
import com.velrino.objects.rulebase.RulebaseRule;

/** Rule of an access rulebase; inlineLayer is the layer it opens, if any. */
public class AccessCtrlRule extends RulebaseRule {

    private static final long serialVersionUID = 1L;

    private CPUUID inlineLayer;
    private ActionSettings actionSettings;

    public CPUUID getInlineLayer() {
        return inlineLayer;
    }

    public void setInlineLayer(CPUUID inlineLayer) {
        this.inlineLayer = inlineLayer;
    }

    public ActionSettings getActionSettings() {
        return actionSettings;
    }

    public void setActionSettings(ActionSettings actionSettings) {
        this.actionSettings = actionSettings;
    }

    /** Settings of the rule's action, owned by the rule and copied with it. */
    public static class ActionSettings extends DleObjectBase {

        private static final long serialVersionUID = 1L;
    }
}
