/*
 * Lets around advice resume ImportTask.getCurrentFoldersMap_aroundBody76 for one CPUUID and return
 * the map it builds.
 */
package com.velrino.management.upgrade.ngmImport;

import com.velrino.infrastructure.types.CPUUID;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class ImportTask$AjcClosure77 extends AroundClosure {

	public ImportTask$AjcClosure77(Object[] args) {
		super(args);
	}

	@Override
	public Object run(Object[] args) {
		Object[] state = this.state;
		// The body's result is returned directly, so the advice receives the folders map as an
		// Object.
		return ImportTask.getCurrentFoldersMap_aroundBody76
				((ImportTask) state[0], (CPUUID) state[1],
						(JoinPoint) state[2]);
	}
}
