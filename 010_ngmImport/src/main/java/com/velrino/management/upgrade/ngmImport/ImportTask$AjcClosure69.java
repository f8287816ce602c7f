/*
 * Lets around advice resume ImportTask.upgradeJsonObjects_aroundBody68 with a list, a Class and a
 * CPUUID from the captured state.
 */
package com.velrino.management.upgrade.ngmImport;

import com.velrino.infrastructure.types.CPUUID;

import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class ImportTask$AjcClosure69 extends AroundClosure {

	public ImportTask$AjcClosure69(Object[] args) {
		super(args);
	}

	@Override
	public Object run(Object[] args) {
		Object[] state = this.state;
		// List and Class are cast as raw types, so the element and class types are not checked at
		// this point.
		ImportTask.upgradeJsonObjects_aroundBody68((ImportTask) state[0], (List) state[1], (Class) state[2],
						(CPUUID) state[3], (JoinPoint) state[4]);
		return null;
	}
}
