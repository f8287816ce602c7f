/*
 * Lets around advice resume ImportTask.finishValidationBatchMode_aroundBody62 with a flag and a
 * CPUUID from the captured state.
 */
package com.velrino.management.upgrade.ngmImport;

import com.velrino.infrastructure.types.CPUUID;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class ImportTask$AjcClosure63 extends AroundClosure {

	public ImportTask$AjcClosure63(Object[] args) {
		super(args);
	}

	@Override
	public Object run(Object[] args) {
		Object[] state = this.state;
		// The boolean is unboxed from slot 1, the CPUUID is in slot 2 and the join point is in
		// slot 3.
		ImportTask.finishValidationBatchMode_aroundBody62((ImportTask) state[0],
				Conversions.booleanValue(state[1]),
				(CPUUID) state[2], (JoinPoint) state[3]);
		return null;
	}
}
