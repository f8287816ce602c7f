/*
 * Lets around advice resume ImportTask.applyPrePostRule_aroundBody56 for one UpgradeRulePrePost
 * and return its result.
 */
package com.velrino.management.upgrade.ngmImport;

import com.velrino.management.upgrade.itf.UpgradeRulePrePost;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class ImportTask$AjcClosure57 extends AroundClosure {

	public ImportTask$AjcClosure57(Object[] args) {
		super(args);
	}

	@Override
	public Object run(Object[] args) {
		Object[] state = this.state;
		// Slots are task, rule, join point; the result is returned as an Object without any
		// conversion.
		return ImportTask.applyPrePostRule_aroundBody56((ImportTask) state[0],
				(UpgradeRulePrePost) state[1],
						(JoinPoint) state[2]);
	}
}
