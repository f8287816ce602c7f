/*
 * Upgrade rule base that gives a blob object without a folder the folder found for the current
 * domain. apply reads the domain id from the upgrade environment and calls getFolderObjId, which
 * checks a static cache before running a named two-parameter query through the injected
 * ObjectStoreSession. The session must be set through setObjectStoreSession before apply runs.
 * Subclasses supply only appliesTo, and target returns that same class. The string constants are
 * built at class load by passing literals through toXorChars and then xorDecode.
 */
package com.velrino.management.upgradeRules;

import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.dlecommon.ngm_api.BlobObjectBaseInt;
import com.velrino.management.object_store.itf.ObjectStoreSession;
import com.velrino.management.upgrade.anno.Infrastructure;
import com.velrino.management.upgrade.itf.UpgradeRule;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.objects.Folder;

import java.util.HashMap;
import java.util.Map;

import org.springframework.transaction.annotation.Transactional;

@Infrastructure
public abstract class FixFolderUpgradeRule implements UpgradeRule {

	private static final CPLogger logger = new CPLogger(FixFolderUpgradeRule.class);

	public static final String tag = xorDecode(toXorChars(""));

	private static final String CACHE_MISS_MESSAGE = xorDecode(toXorChars(""));
	private static final String FOLDER_CACHED_MESSAGE = xorDecode(toXorChars(""));
	private static final String FOLDER_QUERY_NAME = xorDecode(toXorChars(""));
	private static final String FOLDER_QUERY_FIRST_PARAM = xorDecode(toXorChars(""));
	private static final String FOLDER_QUERY_SECOND_PARAM = xorDecode(toXorChars(""));
	private static final String FOLDER_NOT_FOUND_MESSAGE = xorDecode(toXorChars(""));
	private static final String FOLDER_QUERY_FIRST_VALUE = xorDecode(toXorChars(""));
	private static final String MATCHING_FOLDER_MESSAGE = xorDecode(toXorChars(""));
	private static final String SET_FOLDER_MESSAGE = xorDecode(toXorChars(""));

	/**
	 * Static, so every subclass instance and every call shares one root-to-folder map, and a
	 * folder found once is not queried again. A plain HashMap has no synchronization of its own.
	 * Only successful lookups are stored, so a root with no folder is queried again on each call.
	 */
	private static final Map<CPUUID, CPUUID> folderObjIdCache = new HashMap<>();

	private ObjectStoreSession objectStoreSession;

	@Transactional
	@Override
	public UpgradeRuleAction apply(Object entity, UpgradeEnvironment upgradeEnvironment) {
		// The entity must implement BlobObjectBaseInt, or the cast throws ClassCastException.
		BlobObjectBaseInt blobObject = (BlobObjectBaseInt) entity;
		// Objects that already have a folder are left as they are, and the rule still returns
		// UPGRADE for them.
		if (blobObject.getFolder() == null) {
			TdLog.info(logger, MATCHING_FOLDER_MESSAGE, entity);
			CPUUID globalRoot = upgradeEnvironment.getCurrDomain();
			// When no folder matches, this is null and null is passed to setFolder.
			CPUUID folderObjId = getFolderObjId(globalRoot);
			TdLog.info(logger, SET_FOLDER_MESSAGE, folderObjId);
			blobObject.setFolder(folderObjId);
		}
		return UpgradeRuleAction.UPGRADE;
	}

	/**
	 * Getting the folder object Id matching the root objId
	 *
	 * @param rootId the id of the root whose folder is looked up.
	 * @return the object Id of the folder, or null if no folder was found
	 */
	private CPUUID getFolderObjId(CPUUID rootId) {
		// search in cache first
		if (folderObjIdCache.get(rootId) != null) {
			return folderObjIdCache.get(rootId);
		}

		TdLog.info(logger, CACHE_MISS_MESSAGE, rootId);
		Folder folder = objectStoreSession.findSingleResultWithTwoParamsNamedQuery(Folder.class,
				FOLDER_QUERY_NAME, FOLDER_QUERY_FIRST_PARAM, FOLDER_QUERY_SECOND_PARAM, FOLDER_QUERY_FIRST_VALUE, rootId);

		// A missing folder is logged as an error, returned as null and not cached.
		if (folder == null) {
			TdLog.error(logger, FOLDER_NOT_FOUND_MESSAGE, rootId);
			return null;
		}
		TdLog.info(logger, FOLDER_CACHED_MESSAGE, rootId, folder.getObjId());
		// save folder in cache.
		folderObjIdCache.put(rootId, folder.getObjId());
		return folder.getObjId();
	}

	@Override
	public Class target() {
		// Both methods return the subclass's class, so the rule reads and targets the same type.
		return appliesTo();
	}

	public void setObjectStoreSession(ObjectStoreSession objectStoreSession) {
		this.objectStoreSession = objectStoreSession;
	}

	/**
	 * Only a one-character literal is changed here, by XOR with 0x33. Longer or empty literals
	 * pass through unchanged.
	 */
	private static char[] toXorChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x33;
		}
		return chars;
	}

	/**
	 * XORs each char with a key chosen by its index modulo 5, so the keys repeat every five
	 * positions. The result is interned.
	 */
	private static String xorDecode(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 45;
					break;
				case 1:
					key = 80;
					break;
				case 2:
					key = 43;
					break;
				case 3:
					key = 126;
					break;
				default:
					key = 51;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
