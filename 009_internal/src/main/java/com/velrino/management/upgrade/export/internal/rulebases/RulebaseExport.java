/*
 * Exports the rulebases of one domain to files, either all of them or only a delta of changes.
 * Each public method builds an AspectJ join point and passes a closure to TransactionRetryAspect,
 * and the closure's run calls a static body method. That body calls the Spring transaction advice
 * before the work, after it returns, after it throws and finally. The full export first fills
 * rulebaseClassNames from the given table classes; getRulebasesId then reads that field to query
 * the ids, and RulebaseDumper writes out each one. The delta export writes the changed rulebases,
 * then their changed rules and sections in batches of 500 ids.
 */
package com.velrino.management.upgrade.export.internal.rulebases;

import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.CacheSvcUtils;
import com.velrino.management.coresvc.ObjectNotFoundException;
import com.velrino.management.coresvc.annotations.SyncReadOperation;
import com.velrino.management.dle.aspects.TransactionRetryAspect;
import com.velrino.management.upgrade.VersionIndependentInterface;
import com.velrino.management.upgrade.VersionIndependentInterface.RulebaseDiffOutput;
import com.velrino.management.upgrade.export.internal.ExportFileUtils;
import com.velrino.management.upgrade.objects.UpgradeStatsData;
import com.velrino.objects.rulebase.OrderedRulebase;
import com.velrino.objects.rulebase.RulebaseEntity;
import com.velrino.objects.rulebase.RulebaseResponse;
import com.velrino.objects.rulebase.RulebaseStructure;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javassist.util.proxy.ProxyObject;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.aspectj.AnnotationTransactionAspect;

public class RulebaseExport {
	private VersionIndependentInterface versionIndependentInterface;
	private CPUUID domainId;
	/**
	 * Filled only by handleRulebases_aroundBody0 and read by getRulebasesId. It stays null from
	 * the constructor until a full export runs, and each full export replaces it.
	 */
	private List<String> rulebaseClassNames;
	/**
	 * Static join point data for the two public methods, set once by ajc$preClinit while the class
	 * is initialized.
	 */
	private static JoinPoint.StaticPart handleRulebasesStaticPart;
	private static JoinPoint.StaticPart handleDeltaRulebasesStaticPart;
	/**
	 * The class looks up these entries by fixed index, 0 to 26, so inserting or reordering an
	 * entry shifts every lookup.
	 */
	private static final String[] STRINGS = {decode(toChars("")),
			decode(toChars("")), decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")), decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")), decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")), decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")), decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")), decode(toChars(""))};

	static {
		// Must stay after the STRINGS declaration, because static initializers run in textual
		// order and ajc$preClinit reads STRINGS.
		ajc$preClinit();
	}

	public RulebaseExport(VersionIndependentInterface versionIndependentInterface, CPUUID domainId){
		this.versionIndependentInterface = versionIndependentInterface;
		this.domainId = domainId;
	}

	/* dump rule base */
	@Transactional
	@SyncReadOperation
	public void handleRulebases(Set<Class<?>> tableClasses, String exportDir, UpgradeStatsData upgradeStatData) throws ObjectNotFoundException, IOException, IllegalAccessException, NoSuchMethodException, InvocationTargetException{
		// The join point carries the three arguments so the advice can read them. The closure gets
		// the same values plus the join point in state order 0 to 4, matching the casts in its run
		// method.
		JoinPoint joinPoint = Factory.makeJP(handleRulebasesStaticPart, this, this, new Object[]{tableClasses, exportDir, upgradeStatData});
		// the body runs inside the transaction retry advice
		TransactionRetryAspect.aspectOf().aroundOperation(new RulebaseExport$AjcClosure1(new Object[]{this, tableClasses, exportDir, upgradeStatData, joinPoint}).linkClosureAndJoinPoint(69648));
	}

	/**
	 * Runs a named query, scoped to domainId, for the ids of rulebases whose class name is in
	 * rulebaseClassNames. Precondition: handleRulebases_aroundBody0 has set that field first.
	 */
	private  List<CPUUID> getRulebasesId(){
		Map<String, Object> rbIdParameters = new HashMap<String, Object>();
		rbIdParameters.put(STRINGS[26], rulebaseClassNames);

		// The ids are copied into a list so the cursor can be closed before the caller uses them.
		List<CPUUID> result = new ArrayList<CPUUID>();
		Iterable<CPUUID> rulebaseIdIterator = null;
		try {
			rulebaseIdIterator = versionIndependentInterface.buildNamedQueryByDomainAndReturnCursor(CPUUID.class,
					STRINGS[25], rbIdParameters, domainId, true);
			for (CPUUID uuid : rulebaseIdIterator) {
				result.add(uuid);
			}
			return result;
		}
		finally {
			// The cursor is closed even when iteration throws, and the null check covers a failure
			// inside the query call itself.
			if(rulebaseIdIterator != null){
				versionIndependentInterface.closeCursor(rulebaseIdIterator);
			}
		}
	}

	@Transactional
	@SyncReadOperation
	public void handleDeltaRulebases(RulebaseDiffOutput rbDiff, String tmpDir) throws IOException, ObjectNotFoundException {
		// Same pattern as handleRulebases, with closure state this, rbDiff, tmpDir and the join
		// point, in the order run expects.
		JoinPoint joinPoint = Factory.makeJP(handleDeltaRulebasesStaticPart, this, this, rbDiff, tmpDir);
		// the body runs inside the transaction retry advice
		TransactionRetryAspect.aspectOf().aroundOperation(new RulebaseExport$AjcClosure3(new Object[]{this, rbDiff, tmpDir, joinPoint}).linkClosureAndJoinPoint(69648));
	}

	/**
	 * Same shape as the delta body: before advice, then the work, then after-returning on success
	 * or after-throwing plus rethrow on failure, with the after advice in every case. The outer
	 * catch passes any Throwable on unchanged through rethrow$, checked ones included.
	 */
	static final void handleRulebases_aroundBody0(RulebaseExport export, Set<Class<?>> tableClasses, String exportDir, UpgradeStatsData upgradeStatData, JoinPoint joinPoint) {
		try {
			try {
				try {
					AnnotationTransactionAspect.aspectOf().ajc$before$org_springframework_transaction_aspectj_AbstractTransactionAspect$1$2a73e96c(export, handleRulebasesStaticPart);
					// The dump files go into a fixed subfolder of exportDir.
					String rulebaseFolder = exportDir + File.separator + STRINGS[7];
					String fileName;
					// Rebuilt on each call so class names from an earlier export do not carry
					// over.
					export.rulebaseClassNames = new ArrayList<String>();
					for (Class<?> cls : tableClasses) {
						// Only OrderedRulebase subtypes qualify, except one type excluded by its
						// simple name. An empty tableClasses set leaves the list empty.
						if(OrderedRulebase.class.isAssignableFrom(cls) && !cls.getSimpleName().equals(STRINGS[9])){
							export.rulebaseClassNames.add(cls.getCanonicalName());
						}
					}
					List<CPUUID> rulebaseIds = export.getRulebasesId();
					// The stats object is optional, and null skips the count.
					if(upgradeStatData != null){
						upgradeStatData.setRulebaseNum(rulebaseIds.size());
					}

					for(CPUUID id : rulebaseIds){
						RulebaseResponse rulebase = export.versionIndependentInterface.getRuleBaseStructure(id);
						RulebaseStructure rbStructure = new RulebaseStructure(rulebase);
						// One file per rulebase, named by its id plus a fixed suffix.
						fileName = id.toString() + STRINGS[8];
						RulebaseDumper rulebaseDumper = new RulebaseDumper(export.versionIndependentInterface, id, export.domainId, rulebaseFolder, fileName);
						rulebaseDumper.dumpRulebase(rbStructure);
					}
				} catch (Throwable t) {
					AnnotationTransactionAspect.aspectOf().ajc$afterThrowing$org_springframework_transaction_aspectj_AbstractTransactionAspect$2$2a73e96c(export, t);
					throw t;
				}
				AnnotationTransactionAspect.aspectOf().ajc$afterReturning$org_springframework_transaction_aspectj_AbstractTransactionAspect$3$2a73e96c(export);
			} finally {
				AnnotationTransactionAspect.aspectOf().ajc$after$org_springframework_transaction_aspectj_AbstractTransactionAspect$4$2a73e96c(export);
			}
		} catch (Throwable undeclared$) {
			throw rethrow$(undeclared$);
		}
	}

	static final void handleDeltaRulebases_aroundBody2(RulebaseExport export, RulebaseDiffOutput rbDiff, String tmpDir, JoinPoint joinPoint) {
		try {
			try {
				try {
					AnnotationTransactionAspect.aspectOf().ajc$before$org_springframework_transaction_aspectj_AbstractTransactionAspect$1$2a73e96c(export, handleDeltaRulebasesStaticPart);
					{
						// Logs how many rulebases were created or updated.
						TdLog.info(STRINGS[4], new Object[]{rbDiff.getCreateOrUpdateRulebases().size()});
						for(CPUUID rbUid : rbDiff.getCreateOrUpdateRulebases()){
							OrderedRulebase rb = export.versionIndependentInterface.getRulebaseObject(rbUid);
							// A javassist proxy has its own generated class, so it is unwrapped
							// first. Otherwise the simple-name check and the file name below would
							// use the proxy class.
							if(rb instanceof ProxyObject){
								rb = (OrderedRulebase)CacheSvcUtils.getTargetObjectFromProxy(rb);
							}
							if(rb.getClass().getSimpleName().equals(STRINGS[1])){
								continue;
							}
							(new ExportFileUtils(rb.getClass().getCanonicalName() + STRINGS[2], tmpDir)).init().writeExportObjects(rb);
						}

						//Rulebase entities
						int chunk = 500;

						// Each rulebase's changed rules and sections are fetched in batches. For
						// example, 1203 ids become batches of 500, 500 and 203, and each batch is
						// one call to getRuleBaseEntities.
						for (Map.Entry<CPUUID, Set<CPUUID>> rbEntry : rbDiff.getCreateOrUpdateRulesAndSections().entrySet())  {
							CPUUID rbUid = rbEntry.getKey();
							TdLog.info(STRINGS[6], new Object[]{rbUid, rbEntry.getValue().size()});
							// The set is copied into a list because Lists.partition needs a List,
							// and the batches are consecutive views of that copy.
							List<List<CPUUID>> partiti = Lists.partition(new ArrayList<>(rbEntry.getValue()), chunk);

							for (List<CPUUID> partition : partiti){
								for(RulebaseEntity rbe : export.versionIndependentInterface.getRuleBaseEntities(rbUid, partition).getRulebaseEntities()){
									// Two entity types are skipped by simple name. Unlike the
									// rulebases above, these entities are not unwrapped from
									// proxies.
									if(rbe.getClass().getSimpleName().equals(STRINGS[0]) || rbe.getClass().getSimpleName().equals(STRINGS[3])){
										continue;
									}
									// All entities of the same class get the same file name inside
									// tmpDir.
									String fileName = rbe.getClass().getCanonicalName() + STRINGS[5];
									(new ExportFileUtils(fileName, tmpDir)).init().writeExportObjects(rbe);
								}
							}
						}
					}
				} catch (Throwable t) {
					AnnotationTransactionAspect.aspectOf().ajc$afterThrowing$org_springframework_transaction_aspectj_AbstractTransactionAspect$2$2a73e96c(export, t);
					throw t;
				}
				AnnotationTransactionAspect.aspectOf().ajc$afterReturning$org_springframework_transaction_aspectj_AbstractTransactionAspect$3$2a73e96c(export);
			} finally {
				AnnotationTransactionAspect.aspectOf().ajc$after$org_springframework_transaction_aspectj_AbstractTransactionAspect$4$2a73e96c(export);
			}
		} catch (Throwable undeclared$) {
			throw rethrow$(undeclared$);
		}
	}

	/**
	 * Creates the static join point parts used by the two public methods. It runs from the static
	 * block, before any instance exists.
	 */
	private static void ajc$preClinit() {
		Factory factory = new Factory(STRINGS[17], RulebaseExport.class);
		handleRulebasesStaticPart = factory.makeSJP(STRINGS[14], factory.makeMethodSig("", STRINGS[21], STRINGS[12], STRINGS[15], STRINGS[24], STRINGS[11], STRINGS[13]), 51);
		handleDeltaRulebasesStaticPart = factory.makeSJP(STRINGS[16], factory.makeMethodSig("", STRINGS[20], STRINGS[10], STRINGS[22], STRINGS[23], STRINGS[18], STRINGS[19]), 86);
	}

	// first step of the string decoding: single-character strings get their character flipped
	private static char[] toChars(String text) {
		char[] chars = text.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x41;
		}
		return chars;
	}

	// second step of the string decoding: XOR with a repeating five-value key
	private static String decode(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 4;
					break;
				case 1:
					key = 97;
					break;
				case 2:
					key = 78;
					break;
				case 3:
					key = 113;
					break;
				default:
					key = 65;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		// Changes the passed array in place and interns the result, so equal table entries share
		// one String instance.
		return new String(chars).intern();
	}

	/**
	 * Throws any Throwable without wrapping it, because the unchecked cast lets checked exceptions
	 * pass as T. It never returns; the RuntimeException return type only lets callers write throw
	 * rethrow$(t).
	 */
	private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
