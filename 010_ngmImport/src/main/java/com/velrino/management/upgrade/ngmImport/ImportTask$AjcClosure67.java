/*
 * Lets around advice resume ImportTask.upgradeRulebase_aroundBody66 with a File, a RulebaseImport
 * and a CPUUID from the captured state.
 */
package com.velrino.management.upgrade.ngmImport;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.upgrade.ngmImport.rulebases.RulebaseImport;

import java.io.File;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class ImportTask$AjcClosure67 extends AroundClosure {

	public ImportTask$AjcClosure67(Object[] args) {
		super(args);
	}

	@Override
	public Object run(Object[] args) {
		Object[] state = this.state;
		// Slots 1 to 3 must hold the File, the RulebaseImport and the CPUUID in that order, or the
		// casts fail.
		ImportTask.upgradeRulebase_aroundBody66((ImportTask) state[0],
				(File) state[1], (RulebaseImport) state[2],
						(CPUUID) state[3], (JoinPoint) state[4]);
		return null;
	}
}
