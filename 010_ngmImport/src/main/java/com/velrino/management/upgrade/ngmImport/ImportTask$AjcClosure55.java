/*
 * Lets around advice resume ImportTask.applyPrePostRule_aroundBody54 for one UpgradeRulePrePost
 * and hand its result back.
 */
package com.velrino.management.upgrade.ngmImport;

import com.velrino.management.upgrade.itf.UpgradeRulePrePost;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class ImportTask$AjcClosure55 extends AroundClosure {

	public ImportTask$AjcClosure55(Object[] args) {
		super(args);
	}

	@Override
	public Object run(Object[] args) {
		Object[] state = this.state;
		// The body's return value is passed through unchanged, so the advice sees whatever
		// applying the rule produced.
		return ImportTask.applyPrePostRule_aroundBody54((ImportTask) state[0],
				(UpgradeRulePrePost) state[1],
						(JoinPoint) state[2]);
	}
}
