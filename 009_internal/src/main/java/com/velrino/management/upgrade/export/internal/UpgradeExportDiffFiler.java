/*
 * Deep-clones the incoming diff data and removes records from the clone whose displayed class is
 * judged irrelevant by ExclusionClasses, or whose application is in excludedApplications. Because
 * the clone is filtered, the caller's original data is never changed. Any exception during cloning
 * or filtering falls back to returning the original, unfiltered input. setExclusionClasses must be
 * called before filtering, because exclusionClasses is dereferenced for every record that has a
 * non-empty class name.
 */
package com.velrino.management.upgrade.export.internal;

import com.velrino.infrastructure.logging.TdLog;
import com.velrino.management.coresvc.diff.DiffHandlerFilter;
import com.velrino.management.coresvc.diff.DiffInputData;
import com.google.common.collect.Sets;
import com.rits.cloning.Cloner;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Filters Delta Export data by relevancy
 * 
 */
public class UpgradeExportDiffFiler implements DiffHandlerFilter{
	
	/**
	 * Holds a single entry taken from messages; records whose application name matches it are
	 * dropped.
	 */
	private Set<String> excludedApplications = Sets.newHashSet(messages[1]);
	private ExclusionClasses exclusionClasses;
	
	private Cloner cloner = new Cloner();

	public void setExclusionClasses(ExclusionClasses exclusionClasses) {
		this.exclusionClasses = exclusionClasses;
	}


	/**
	 * Cloning first matters because filterData removes elements from the list held inside the
	 * data; returning clonedData returns those removals.
	 */
	@Override
	public DiffInputData filterDiffInputData(DiffInputData diffInputData) {
		try{
			DiffInputData clonedData = cloner.deepClone(diffInputData);
			UpgradeExportFilterHelper helper = new UpgradeExportFilterHelper(clonedData);
			filterData(helper);
			return clonedData;
		}catch (Exception e) {
			e.printStackTrace();
			TdLog.error(messages[0]);
			// On failure, such as exclusionClasses not yet being set, the caller gets the input
			// back exactly as it came in.
			return diffInputData;
		}
	}
	
	/**
	 * The class check comes before the application check, so a record is removed if either check
	 * matches. A record with an empty class name and an empty application name is always kept.
	 */
	private void filterData(UpgradeExportFilterHelper helper){
		List<? extends Object> auditRecords = helper.getListOfAuditLogDiffData();
		if(auditRecords == null || auditRecords.isEmpty()) { return; }
		String displayedObjClassName;
		String applicationName;

		Iterator<? extends Object> it = auditRecords.iterator();
		while(it.hasNext()){
			final Object dci = it.next();
			displayedObjClassName = helper.getDisplayedObjClassName(dci);
			applicationName = helper.getApplicationName(dci);
			// if the operations are not relevant - filter their objects
			if(!(StringUtils.isEmpty(displayedObjClassName)) && !exclusionClasses.isRelevantForDeltaExport(displayedObjClassName)){
				// Removing through the iterator keeps the loop valid while the list shrinks; the
				// list must support removal.
				it.remove();
			}else if(!StringUtils.isEmpty(applicationName) && excludedApplications.contains(applicationName)){
				it.remove();
			}
		}
	}
	
	private static final String[] messages = new String[]{
			xorDecode(toXorChars(""))
			, xorDecode(toXorChars(""))
	};



	private static char[] toXorChars(String str) {
		char[] xorChars = str.toCharArray();
		if (xorChars.length == 1) {
			xorChars[0] ^= 0x34;
		}
		return xorChars;
	}

	private static String xorDecode(char[] xorChars) {
		String xorKey = "-$en4";
		for (int i = 0, encodedChars = xorChars.length; i < encodedChars; i++) {
			xorChars[i] ^= xorKey.charAt(i % xorKey.length());
		}
		return new String(xorChars).intern();
	}
	
	private static final String scratchTextB = xorDecode(toXorChars(""));
	private static final String scratchTextA = xorDecode(toXorChars(""));
}
