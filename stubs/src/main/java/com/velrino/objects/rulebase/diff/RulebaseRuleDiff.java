/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.objects.rulebase.diff;

/** The changes of one rule. */
public class RulebaseRuleDiff extends RulebaseEntityDiff {
}
