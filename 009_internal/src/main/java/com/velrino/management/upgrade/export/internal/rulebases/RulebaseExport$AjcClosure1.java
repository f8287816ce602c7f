/*
 * Holds the arguments of one RulebaseExport.handleRulebases call as closure state. When
 * TransactionRetryAspect calls run, it unpacks the five entries by index, runs the full export
 * body and returns null.
 */
package com.velrino.management.upgrade.export.internal.rulebases;

import com.velrino.management.upgrade.objects.UpgradeStatsData;

import java.util.Set;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class RulebaseExport$AjcClosure1 extends AroundClosure {
	public RulebaseExport$AjcClosure1(Object[] arguments) {
		super(arguments);
	}

	public Object run(Object[] args) {
		Object[] state = this.state;
		RulebaseExport.handleRulebases_aroundBody0((RulebaseExport)state[0], (Set)state[1], (String)state[2], (UpgradeStatsData)state[3], (JoinPoint)state[4]);
		return null;
	}
}
