/*
 * Holds the arguments of one RulebaseExport.handleDeltaRulebases call as closure state. When
 * TransactionRetryAspect calls run, it unpacks the four entries by index, runs the delta export
 * body and returns null.
 */
package com.velrino.management.upgrade.export.internal.rulebases;

import com.velrino.management.upgrade.VersionIndependentInterface;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class RulebaseExport$AjcClosure3 extends AroundClosure {
	public RulebaseExport$AjcClosure3(Object[] arguments) {
		super(arguments);
	}

	public Object run(Object[] args) {
		Object[] state = this.state;
		RulebaseExport.handleDeltaRulebases_aroundBody2((RulebaseExport)state[0], (VersionIndependentInterface.RulebaseDiffOutput)state[1], (String)state[2], (JoinPoint)state[3]);
		return null;
	}
}
