/*
 * Keeps, for each domain id, a map from backup object ids to the ids that replace them, and
 * rewrites JSON objects with it. Ids are registered with either a freshly generated random id or a
 * given configuration id. Afterwards callers can look ids up in either direction, rewrite values
 * inside JsonObject instances, or append the whole mapping to a file. All methods share the
 * replacementMaps field. Registration must come before replacement or lookup, because a domain
 * with no map leaves objects untouched and returns ids unchanged.
 */
package com.velrino.management.upgrade.ngmImport;

import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.infrastructure.utils.LockableFile;
import com.velrino.infrastructure.utils.StopWatch;
import com.velrino.management.upgrade.itf.ReplaceObjIdManagerSvc;
import com.velrino.management.upgrade.objects.JsonObject;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A helper svc class to manage configuration objIds vs backup objIds that replace them in json files.
 */
public class ReplaceObjIdManagerSvcImpl implements ReplaceObjIdManagerSvc {

	private static final CPLogger logger = new CPLogger(ReplaceObjIdManagerSvcImpl.class);

	/**
	 * The outer key is the domain id. Each inner map keys backup objId strings to replacement
	 * objId strings. Both levels are ConcurrentHashMap instances, and the add methods create the
	 * inner one on first use.
	 */
	Map<CPUUID, Map<String, String>> replacementMaps = new ConcurrentHashMap<CPUUID, Map<String, String>>();

	/**
	 * Log templates built once at class load by decodeChars; the methods below pick them by fixed
	 * index.
	 */
	private static final String[] logMessages = {
			decodeChars(toCharArrayKeyed("")),
			decodeChars(toCharArrayKeyed("")),
			decodeChars(toCharArrayKeyed("")),
			decodeChars(toCharArrayKeyed("")),
			decodeChars(toCharArrayKeyed("")),
			decodeChars(toCharArrayKeyed("")),
			decodeChars(toCharArrayKeyed("")),
			decodeChars(toCharArrayKeyed("")),
			decodeChars(toCharArrayKeyed("")),
			decodeChars(toCharArrayKeyed("")),
			decodeChars(toCharArrayKeyed("")),
			decodeChars(toCharArrayKeyed("")),
			decodeChars(toCharArrayKeyed("")),
			decodeChars(toCharArrayKeyed("")),
			decodeChars(toCharArrayKeyed("")),
			decodeChars(toCharArrayKeyed("")) };

	/**
	 * A backup id that is already mapped keeps its current replacement and the call only logs it,
	 * so repeating the call does nothing new. Otherwise a new random CPUUID becomes its
	 * replacement.
	 */
	@Override
	public void addObjIdToReplace(CPUUID domainId, CPUUID backupObjId) {
		Map<String, String> replaceMap = replacementMaps.get(domainId);
		if (replaceMap == null) {
			replaceMap = new ConcurrentHashMap<String, String>();
			replacementMaps.put(domainId, replaceMap);
		}

		if (replaceMap.containsKey(backupObjId.toString())) {
			TdLog.info(logger, logMessages[3], domainId, backupObjId, replaceMap.get(backupObjId.toString()));
		} else {
			CPUUID randomObjId = CPUUID.randomCPUUID();
			replaceMap.put(backupObjId.toString(), randomObjId.toString());
			TdLog.info(logger, logMessages[2], domainId, backupObjId, randomObjId);
		}
	}

	/**
	 * Applies the single-id rule to each element in turn, so a backup id listed twice keeps the
	 * random id generated on its first occurrence.
	 */
	@Override
	public void addObjIdsToReplace(CPUUID domainId, List<CPUUID> backupObjIds) {
		Map<String, String> replaceMap = replacementMaps.get(domainId);
		if (replaceMap == null) {
			replaceMap = new ConcurrentHashMap<String, String>();
			replacementMaps.put(domainId, replaceMap);
		}

		for (CPUUID backupObjId : backupObjIds) {
			if (replaceMap.containsKey(backupObjId.toString())) {
				TdLog.info(logger, logMessages[8], domainId, backupObjId, replaceMap.get(backupObjId.toString()));
			} else {
				CPUUID randomObjId = CPUUID.randomCPUUID();
				replaceMap.put(backupObjId.toString(), randomObjId.toString());
				TdLog.info(logger, logMessages[7], domainId, backupObjId, randomObjId);
			}
		}
	}

	/**
	 * Unlike the random variants, this overwrites an existing mapping with configObjId. It first
	 * logs a warning carrying both the old and the new value.
	 */
	@Override
	public void addObjIdToReplace(CPUUID domainId, CPUUID backupObjId, CPUUID configObjId) {
		Map<String, String> replaceMap = replacementMaps.get(domainId);
		if (replaceMap == null) {
			replaceMap = new ConcurrentHashMap<String, String>();
			replacementMaps.put(domainId, replaceMap);
		}

		if (replaceMap.containsKey(backupObjId.toString())) {
			TdLog.warn(logger, logMessages[0], domainId, backupObjId, replaceMap.get(backupObjId.toString()),
					configObjId);
		}

		replaceMap.put(backupObjId.toString(), configObjId.toString());
		TdLog.info(logger, logMessages[1], domainId, backupObjId, configObjId);
	}

	/**
	 * Returns without timing or logging when the domain has no map or an empty one. Each
	 * JsonObject is modified in place with the domain's whole map.
	 */
	@Override
	public void replaceObjIdsInObjects(CPUUID domainId, List<JsonObject> jsonObjects) {

		Map<String, String> replaceMap = replacementMaps.get(domainId);
		if (replaceMap == null || replaceMap.isEmpty()) {
			return;
		}

		StopWatch timer = new StopWatch();
		timer.start();

		for (JsonObject jsonObject : jsonObjects) {
			jsonObject.replaceValuesInObject(replaceMap);
		}

		timer.stop();
		TdLog.debug(logger, logMessages[5], jsonObjects.size(), timer);
	}

	/**
	 * Same empty-map guard as the list variant, applied to a single object and timed on its own.
	 */
	public void replaceObjIdsInObject(CPUUID domainId, JsonObject jsonObject) {

		Map<String, String> replaceMap = replacementMaps.get(domainId);
		if (replaceMap != null && !replaceMap.isEmpty()) {
			StopWatch timer = new StopWatch();
			timer.start();
			jsonObject.replaceValuesInObject(replaceMap);
			timer.stop();

			TdLog.debug(logger, logMessages[4], timer);
		}
	}

	/**
	 * Forward lookup: returns the mapped replacement parsed back into a CPUUID, or the input
	 * itself when unmapped. For example, with A→B registered, asking for A yields B and asking for
	 * B yields B.
	 */
	@Override
	public CPUUID getReplacedObjId(CPUUID domainId, CPUUID backupcObjId) {
		Map<String, String> replaceMap = replacementMaps.get(domainId);
		if (replaceMap != null && !replaceMap.isEmpty() && replaceMap.containsKey(backupcObjId.toString())) {

			CPUUID configObjId = CPUUID.fromString(replaceMap.get(backupcObjId.toString()));
			TdLog.info(logger, logMessages[15], configObjId, backupcObjId);
			return configObjId;

		} else {
			// no mapping for this id exists
			return backupcObjId;
		}
	}

	/**
	 * Reverse lookup by a linear scan of values, returning the key of the first match. If the
	 * three-argument add mapped two backup ids to one config id, which key is returned depends on
	 * the map's iteration order. An unmatched id comes back unchanged.
	 */
	@Override
	public CPUUID getOriginalObjId(CPUUID domainId, CPUUID configObjId) {
		Map<String, String> replaceMap = replacementMaps.get(domainId);
		if (replaceMap != null && !replaceMap.isEmpty()) {

			Set<Map.Entry<String, String>> entrySet = replaceMap.entrySet();
			for (Map.Entry<String, String> entry : entrySet) {
				if (configObjId.toString().equals(entry.getValue())) {
					CPUUID backupObjId = CPUUID.fromString(entry.getKey());
					TdLog.info(logger, logMessages[6], backupObjId, configObjId);
					return backupObjId;
				}
			}
		}

		// no mapping for this id exists
		return configObjId;

	}

	/**
	 * Checks keys only, so a replacement id passed here reports false unless it is also a backup
	 * key.
	 */
	@Override
	public boolean isObjIdReplaced(CPUUID domainId, CPUUID backupcObjId) {
		Map<String, String> replaceMap = replacementMaps.get(domainId);
		if (replaceMap != null && !replaceMap.isEmpty() && replaceMap.containsKey(backupcObjId.toString())) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Builds all the text in one StringBuilder and appends it to the file in a single call. Each
	 * domain contributes a header entry, one line per mapping and a closing entry, so a domain
	 * whose map is empty still writes a header and a closing entry.
	 */
	@Override
	public void printObjIdsReplacementToLog(String logFileName) {
		if (replacementMaps == null || replacementMaps.isEmpty()) {
			return;
		}

		TdLog.info(logger, logMessages[9], logFileName);
		LockableFile logFile = LockableFile.getFile(logFileName);
		StringBuilder content = new StringBuilder();
		Set<Map.Entry<CPUUID, Map<String, String>>> domainsEntrySet = replacementMaps.entrySet();
		for (Map.Entry<CPUUID, Map<String, String>> entry : domainsEntrySet) {
			// domain id
			content.append(logMessages[14]).append(entry.getKey()).append(logMessages[12]);
			// objId mapping
			Set<Map.Entry<String, String>> objIdsEntrySet = entry.getValue().entrySet();
			for (Map.Entry<String, String> objIdsEntry : objIdsEntrySet) {
				// backup objId
				content.append(logMessages[11]).append(objIdsEntry.getKey()).append(logMessages[13])
						.append(objIdsEntry.getValue()).append("\n");
			}
			content.append(logMessages[10]);

		}
		logFile.append(content);
	}

	/**
	 * Also reports true for a domain that was never registered.
	 */
	public boolean isEmptyReplaceMap(CPUUID domainId) {
		if (replacementMaps.containsKey(domainId)) {
			return replacementMaps.get(domainId).isEmpty();
		}
		return true;
	}

	  /**
	   * Only a one-character input has its char XORed with 107; longer inputs are returned as
	   * plain char arrays.
	   */
	  private static char[] toCharArrayKeyed(String input) {
		    char[] result = input.toCharArray();
		    if (result.length == 1) {
		      result[0] ^=107;
		    }
		    return result;
		  }

		  /**
		   * XORs each char in place with a key chosen by its position modulo 5, so the passed
		   * array is changed. The resulting string is interned.
		   */
		  private static String decodeChars(char[] input) {
		    char[] result = input;
		    int length = result.length;
		    for (int i = 0; length>i; i++ ) {
		      result[i] = (char)(result[i] ^ (i%5 ==0?81:i%5 ==1?80:i%5 ==2?1:i%5 ==3?39:107));
		    }
		    
		    return new String(result).intern();
		  }
}
