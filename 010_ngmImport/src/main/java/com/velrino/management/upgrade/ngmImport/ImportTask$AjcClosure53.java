/*
 * Lets around advice resume ImportTask.runPostRevisionUpgradeRules_aroundBody52 for one CPUUID,
 * using the captured state array.
 */
package com.velrino.management.upgrade.ngmImport;

import com.velrino.infrastructure.types.CPUUID;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class ImportTask$AjcClosure53 extends AroundClosure {

	public ImportTask$AjcClosure53(Object[] args) {
		super(args);
	}

	@Override
	public Object run(Object[] args) {
		Object[] state = this.state;
		// State slots must be ordered task, CPUUID, join point, or the casts here throw
		// ClassCastException.
		ImportTask.runPostRevisionUpgradeRules_aroundBody52((ImportTask) state[0],
				(CPUUID) state[1], (JoinPoint) state[2]);
		return null;
	}
}
