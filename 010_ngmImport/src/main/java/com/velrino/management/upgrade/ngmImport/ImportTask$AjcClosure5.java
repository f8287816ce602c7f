/*
 * Lets AspectJ around advice resume ImportTask.updateUpgradeRulesDataFromExport_aroundBody4 with
 * the arguments captured when this closure was built.
 */
package com.velrino.management.upgrade.ngmImport;

import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class ImportTask$AjcClosure5 extends AroundClosure {

	public ImportTask$AjcClosure5(Object[] args) {
		super(args);
	}

	@Override
	public Object run(Object[] args) {
		Object[] state = this.state;
		// The stored state holds the task, the list and the join point in that order, and run
		// returns null because this body gives no result.
		ImportTask.updateUpgradeRulesDataFromExport_aroundBody4
				((ImportTask) state[0], (List) state[1],
						(JoinPoint) state[2]);
		return null;
	}
}
