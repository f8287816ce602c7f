/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.objects.rulebase;

/** Recalculates the rule counts of the rulebases after a revision. */
public class RuleCountCalculator {

    /** The stand-in's store keeps no calculated rule counts, so there is nothing to recalculate. */
    public void runPostRevisionRecalculation() {
    }
}
