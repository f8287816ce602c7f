/*
 * Lets around advice resume ImportTask.updateMdsObjects_aroundBody74 with a File, a flag and a
 * CPUUID from the captured state.
 */
package com.velrino.management.upgrade.ngmImport;

import com.velrino.infrastructure.types.CPUUID;

import java.io.File;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class ImportTask$AjcClosure75 extends AroundClosure {

	public ImportTask$AjcClosure75(Object[] args) {
		super(args);
	}

	@Override
	public Object run(Object[] args) {
		Object[] state = this.state;
		// The slot order is task, File, boxed boolean, CPUUID, join point, which must match the
		// array given to the constructor.
		ImportTask.updateMdsObjects_aroundBody74
				((ImportTask) state[0], (File) state[1],
						Conversions.booleanValue(state[2]),
						(CPUUID) state[3], (JoinPoint) state[4]);
		return null;
	}
}
