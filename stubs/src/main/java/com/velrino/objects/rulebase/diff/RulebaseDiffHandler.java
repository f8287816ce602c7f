/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.objects.rulebase.diff;

/** Diff handler that compares the rulebases of two sessions. */
public class RulebaseDiffHandler {
}
