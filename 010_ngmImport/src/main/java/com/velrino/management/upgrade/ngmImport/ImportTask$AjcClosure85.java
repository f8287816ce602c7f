/*
 * Lets around advice resume ImportTask.fillInFoldersPerDomain_aroundBody84 for one CPUUID taken
 * from the captured state.
 */
package com.velrino.management.upgrade.ngmImport;

import com.velrino.infrastructure.types.CPUUID;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class ImportTask$AjcClosure85 extends AroundClosure {

	public ImportTask$AjcClosure85(Object[] args) {
		super(args);
	}

	@Override
	public Object run(Object[] args) {
		Object[] state = this.state;
		// Slots are task, CPUUID, join point, and null is returned because the body gives no
		// result.
		ImportTask.fillInFoldersPerDomain_aroundBody84
				((ImportTask) state[0], (CPUUID) state[1],
						(JoinPoint) state[2]);
		return null;
	}
}
