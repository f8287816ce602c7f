/*
 * Exports upgrade statistics by appending one JSON line per call, and imports a JSON list back
 * into the map held by the injected stats utility. Export builds a join point and a closure so
 * that its body runs inside the retry aspect. The body itself calls Spring's transaction advice in
 * a fixed order: before, then after-throwing or after-returning, then after. Import needs
 * setUpgradeStatsUtils called first.
 */
package com.velrino.management.upgrade.common;

import com.velrino.infrastructure.jackson_context.JacksonContext;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.dle.aspects.TransactionRetryAspect;
import com.velrino.management.upgrade.itf.ExtraDataCustomHandler;
import com.velrino.management.upgrade.objects.ExtraDataInputObject;
import com.velrino.management.upgrade.objects.ExtraDataObject;
import com.velrino.management.upgrade.objects.JsonUtils;
import com.velrino.management.upgrade.objects.UpgradeStatsData;
import com.velrino.management.upgrade.objects.UpgradeStatsExtraDataObject;
import com.velrino.management.upgrade.objects.UpgradeStatsInputData;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.aspectj.AbstractTransactionAspect;
import org.springframework.transaction.aspectj.AnnotationTransactionAspect;

public class ExtraDataUpgradeStatisticsHandler implements ExtraDataCustomHandler {

	/**
	 * Static initializers run in textual order, so this table is filled before the static block
	 * below calls ajc$preClinit, which reads entries 6 to 12; moved after that block, those reads
	 * would throw.
	 */
	private static final String[] messages = {
/* 0 */fromXorChars(toXorChars("")),
/* 1 */fromXorChars(toXorChars("")),
/* 2 */fromXorChars(toXorChars("")),
/* 3 */fromXorChars(toXorChars("")),
/* 4 */fromXorChars(toXorChars("")),
/* 5 */fromXorChars(toXorChars("")),
/* 6 */fromXorChars(toXorChars("")),
/* 7 */fromXorChars(toXorChars("")),
/* 8 */fromXorChars(toXorChars("")),
/* 9 */fromXorChars(toXorChars("")),
/* 10 */fromXorChars(toXorChars("")),
/* 11 */fromXorChars(toXorChars("")),
/* 12 */fromXorChars(toXorChars("")),
};
private UpgradeStatsUtils upgradeStatsUtils;
	/**
	 * Built once in ajc$preClinit and shared by every export call, both in each runtime join point
	 * and in the transaction aspect's before advice.
	 */
	private static JoinPoint.StaticPart exportJoinPoint;

	static {
		ajc$preClinit();
	}

	@Transactional
	@Override
	public <T extends ExtraDataInputObject> void exportHandler(final String file, CPUUID dbServerId, T inputObject){
		// Held as the base type because the closure state is an Object array that is unpacked by
		// position and cast back to ExtraDataInputObject.
		ExtraDataInputObject upgradeDataObj = (ExtraDataInputObject) inputObject;
		JoinPoint joinPoint = Factory.makeJP(exportJoinPoint, this, this, new Object[] {file, dbServerId, upgradeDataObj});
		// the transactional body runs inside the transaction retry aspect
		TransactionRetryAspect.aspectOf().aroundOperation(
				new ExtraDataUpgradeStatisticsHandler$AjcClosure1(new Object[] {this, file, dbServerId, upgradeDataObj, joinPoint})
						.linkClosureAndJoinPoint(69648));
	}

	/**
	 * Returns null when the file is missing or deserialization gives null or an empty list.
	 * Otherwise each record is put into the utility's map under its domain id, with records that
	 * lack an id sharing one fixed key, and the result wraps that map.
	 */
	@Override
	public <T extends ExtraDataObject> T importHandler(String importFile, CPUUID dbServerId) {
		File inputFile = new File(importFile);
		if (!inputFile.exists()) {
			TdLog.warn(messages[4], new Object[] {inputFile});
			return null;
		}

		List<UpgradeStatsData> objectList = JsonUtils.deserializeJsonFile(inputFile, UpgradeStatsData.class);
		if (objectList != null && objectList.size()!=0) {
			for (UpgradeStatsData data : objectList) {
				String domainId = data.getDomainId();
				if(domainId == null) {
					domainId = messages[5];
				}
				upgradeStatsUtils.getUpgradeStatsDataHashMap().put(domainId, data);
			}
			
			UpgradeStatsExtraDataObject retValue = new UpgradeStatsExtraDataObject(upgradeStatsUtils.getUpgradeStatsDataHashMap());
			// Unchecked cast: if the caller's T does not fit UpgradeStatsExtraDataObject, the
			// ClassCastException surfaces at the caller's assignment.
			return (T) retValue;
		}
		return null;
	}

	public void setUpgradeStatsUtils(UpgradeStatsUtils upgradeStatsUtils){
		this.upgradeStatsUtils=upgradeStatsUtils;
	}
	private static /* synthetic */ void ajc$preClinit() {
		Factory factory = new Factory(messages[9], ExtraDataUpgradeStatisticsHandler.class);
		exportJoinPoint = factory.makeSJP(messages[10], factory.makeMethodSig("", messages[8], messages[11], messages[12], messages[6], "", messages[7]), 17);
	}

	/**
	 * Only a one-character array has its char XORed with 0x6a; empty or longer arrays pass through
	 * unchanged.
	 */
	private static char[] toXorChars(String str) {
		char[] charArray = str.toCharArray();
		if (charArray.length == 1) {
			charArray[0] = (char) (charArray[0] ^ 0x6a);
		}
		return charArray;
	}

	/**
	 * XORs each char with a key picked by index modulo 5: indexes 0 to 4 use 2, 15, 61, 9 and 106,
	 * so index 7 uses 61; the result is interned.
	 */
	private static String fromXorChars(char[] charArray) {
		for (int i = 0; i < charArray.length; i++) {
			charArray[i] = (char) (charArray[i] ^ (i % 5 != 0 ? i % 5 != 1 ? i % 5 != 2 ? i % 5 != 3 ? 106 : 9 : 61 : 15 : 2));
		}
		return String.valueOf(charArray).intern();
	}

	/**
	 * Write errors are caught and logged rather than rethrown, so only failures outside that
	 * block, such as from the before advice, reach the after-throwing advice.
	 */
	static final void exportHandler_aroundBody0(ExtraDataUpgradeStatisticsHandler handler, String file,
			CPUUID dbServerId, ExtraDataInputObject inputObject, JoinPoint joinPoint) {
		try {
			try {
				((AbstractTransactionAspect) AnnotationTransactionAspect.aspectOf()).ajc$before$org_springframework_transaction_aspectj_AbstractTransactionAspect$1$2a73e96c(handler, exportJoinPoint);
				if (inputObject == null) {
					TdLog.info(messages[2]);
				} else {
					PrintWriter out = null;
					try {
						// The cast and st.toString() sit inside the try, so a different input
						// subtype or null stats data is logged instead of propagated.
						UpgradeStatsData st = ((UpgradeStatsInputData) inputObject).getUpgradeStatsData();
						TdLog.info(messages[1], new Object[] { st.toString(), file });
						// FileWriter is opened in append mode, so repeated exports to the same
						// path add lines rather than replace the file.
						out = new PrintWriter(new BufferedWriter(new FileWriter(file, true)));
						out.println(JacksonContext.getObjectMapper().writeValueAsString(st));
						out.flush();
						TdLog.info(messages[0], new Object[] { file });
					} catch (Exception e) {
						e.printStackTrace();
						TdLog.error(messages[3]);
					} finally {
						if (out != null) {
							out.close();
						}
					}
				}
			} catch (Throwable th) {
				((AbstractTransactionAspect) AnnotationTransactionAspect.aspectOf()).ajc$afterThrowing$org_springframework_transaction_aspectj_AbstractTransactionAspect$2$2a73e96c(handler, th);
				throw th;
			}
			((AbstractTransactionAspect) AnnotationTransactionAspect.aspectOf())
					.ajc$afterReturning$org_springframework_transaction_aspectj_AbstractTransactionAspect$3$2a73e96c(
							handler);
		} finally {
			((AbstractTransactionAspect) AnnotationTransactionAspect.aspectOf())
					.ajc$after$org_springframework_transaction_aspectj_AbstractTransactionAspect$4$2a73e96c(
							handler);
		}
	}

}
