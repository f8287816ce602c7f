/*
 * Lets around advice resume ImportTask.getAllDomainUpgradeStatuses_aroundBody78, which needs only
 * the task and the join point.
 */
package com.velrino.management.upgrade.ngmImport;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class ImportTask$AjcClosure79 extends AroundClosure {

	public ImportTask$AjcClosure79(Object[] args) {
		super(args);
	}

	@Override
	public Object run(Object[] args) {
		Object[] state = this.state;
		// Two state slots are read, and the body's result is returned as is.
		return ImportTask.getAllDomainUpgradeStatuses_aroundBody78
				((ImportTask) state[0], (JoinPoint) state[1]);
	}
}
