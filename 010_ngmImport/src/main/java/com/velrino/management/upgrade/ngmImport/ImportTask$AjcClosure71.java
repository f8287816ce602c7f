/*
 * Lets around advice resume ImportTask.upgradeJsonObjects_aroundBody70 with a list, a Class and a
 * CPUUID from the captured state.
 */
package com.velrino.management.upgrade.ngmImport;

import com.velrino.infrastructure.types.CPUUID;

import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class ImportTask$AjcClosure71 extends AroundClosure {

	public ImportTask$AjcClosure71(Object[] args) {
		super(args);
	}

	@Override
	public Object run(Object[] args) {
		Object[] state = this.state;
		// Raw casts of slots 1 and 2 mean the list contents and the class are not checked before
		// the body runs.
		ImportTask.upgradeJsonObjects_aroundBody70((ImportTask) state[0], (List) state[1], (Class) state[2],
						(CPUUID) state[3], (JoinPoint) state[4]);
		return null;
	}
}
