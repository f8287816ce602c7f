/*
 * Lets around advice resume ImportTask.upgradeRulebase_aroundBody64 with a File, a RulebaseImport
 * and a CPUUID from the captured state.
 */
package com.velrino.management.upgrade.ngmImport;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.upgrade.ngmImport.rulebases.RulebaseImport;

import java.io.File;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class ImportTask$AjcClosure65 extends AroundClosure {

	public ImportTask$AjcClosure65(Object[] args) {
		super(args);
	}

	@Override
	public Object run(Object[] args) {
		Object[] state = this.state;
		// Five state slots are read, with the join point last, and null is returned because the
		// body has no result.
		ImportTask.upgradeRulebase_aroundBody64((ImportTask) state[0],
				(File) state[1], (RulebaseImport) state[2],
						(CPUUID) state[3], (JoinPoint) state[4]);
		return null;
	}
}
