/*
 * Lets around advice resume ImportTask.updateMdsObjects_aroundBody72 with a File, a flag and a
 * CPUUID from the captured state.
 */
package com.velrino.management.upgrade.ngmImport;

import com.velrino.infrastructure.types.CPUUID;

import java.io.File;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class ImportTask$AjcClosure73 extends AroundClosure {

	public ImportTask$AjcClosure73(Object[] args) {
		super(args);
	}

	@Override
	public Object run(Object[] args) {
		Object[] state = this.state;
		// The flag in slot 2 is unboxed with Conversions.booleanValue, and the join point is in
		// the last slot, 4.
		ImportTask.updateMdsObjects_aroundBody72
				((ImportTask) state[0], (File) state[1],
						Conversions.booleanValue(state[2]),
						(CPUUID) state[3], (JoinPoint) state[4]);
		return null;
	}
}
