/*
 * Lets around advice resume ImportTask.updateUpgradeRulesDataFromExport_aroundBody6 with the task
 * and list captured at construction.
 */
package com.velrino.management.upgrade.ngmImport;

import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class ImportTask$AjcClosure7 extends AroundClosure {

	public ImportTask$AjcClosure7(Object[] args) {
		super(args);
	}

	@Override
	public Object run(Object[] args) {
		Object[] state = this.state;
		// The args of run are unused; the list comes from slot 1 of the stored state.
		ImportTask.updateUpgradeRulesDataFromExport_aroundBody6
				((ImportTask) state[0], (List) state[1],
						(JoinPoint) state[2]);
		return null;
	}
}
