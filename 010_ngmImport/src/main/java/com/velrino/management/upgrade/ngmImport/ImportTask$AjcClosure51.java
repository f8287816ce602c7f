/*
 * Lets around advice resume ImportTask.runPostRevisionUpgradeRules_aroundBody50 for one CPUUID,
 * using the state array stored by the constructor.
 */
package com.velrino.management.upgrade.ngmImport;

import com.velrino.infrastructure.types.CPUUID;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class ImportTask$AjcClosure51 extends AroundClosure {

	public ImportTask$AjcClosure51(Object[] args) {
		super(args);
	}

	@Override
	public Object run(Object[] args) {
		Object[] state = this.state;
		// The args passed to run are ignored; slots 0 to 2 of the stored state supply the task,
		// the id and the join point.
		ImportTask.runPostRevisionUpgradeRules_aroundBody50((ImportTask) state[0],
				(CPUUID) state[1], (JoinPoint) state[2]);
		return null;
	}
}
