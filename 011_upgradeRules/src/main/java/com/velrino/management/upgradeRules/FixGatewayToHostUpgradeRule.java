/*
 * Pre-phase upgrade rule that rewrites a gateway JSON entity with host data saved as upgrade extra
 * data. isRuleRelevant checks the injected SplitSAUtils and two fields of the entity. The
 * MigrateExtraDataSvc loads the host JSON. The last element of the entity's array supplies field
 * values to overwrite on the host, and the merged host array then replaces the entity's array
 * contents in place. Both services must be set through their setters before apply runs.
 */
package com.velrino.management.upgradeRules;

import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.management.upgrade.anno.Infrastructure;
import com.velrino.management.upgrade.common.SplitSAUtils;
import com.velrino.management.upgrade.itf.MigrateExtraDataSvc;
import com.velrino.management.upgrade.itf.UpgradeRule;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.objects.CpmiHostCkpAsJsonData;
import com.velrino.management.upgrade.objects.JsonObject;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.objects.classes.dummy.CpmiGatewayCkp;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.util.Iterator;
import java.util.Map;

/**
 * When no new host id was set and the gateway object is relevant, the host data stored as extra data
 * of the upgrade is imported and every gateway field that also exists on the host is merged into it.
 * The merged host data then replaces the JSON content of the gateway object.
 */
@Infrastructure(phase = Infrastructure.InfrastructurePhase.PRE)
public class FixGatewayToHostUpgradeRule implements UpgradeRule {

	private static final CPLogger logger = new CPLogger(FixGatewayToHostUpgradeRule.class);

	private SplitSAUtils splitSAUtils;
	private MigrateExtraDataSvc migrateExtraDataSvc;

	@Override
	public UpgradeRuleAction apply(Object entity, UpgradeEnvironment upgradeEnvironment) {
		JsonObject jsonEntity = (JsonObject) entity;
		// The relevance check runs first, so the extra data is imported only for entities that
		// will be changed.
		if (isRuleRelevant(jsonEntity, upgradeEnvironment)) {
			try {
				// The entity's root path and key are passed with a null second argument. The
				// result is cast to CpmiHostCkpAsJsonData, so any other type throws, and the catch
				// below handles it.
				CpmiHostCkpAsJsonData newCustomHost = (CpmiHostCkpAsJsonData) migrateExtraDataSvc.importExtraData(
						upgradeEnvironment.getRootPath(), null, HOST_EXTRA_DATA_KEY);
				JsonObject customHostAsJson = newCustomHost.getHostAsJson();
				TdLog.info(HOST_IMPORTED_MESSAGE, customHostAsJson);

				ArrayNode newEntityNode = (ArrayNode) jsonEntity.getJsonNode();
				// Only the final element of the array is kept. With an empty array last stays
				// null, and calling fields on it throws into the catch below.
				JsonNode last = null;
				for (JsonNode jsonNode : newEntityNode) {
					last = jsonNode;
				}

				for (Iterator<Map.Entry<String, JsonNode>> it = last.fields(); it.hasNext(); ) {
					Map.Entry<String, JsonNode> field = it.next();
					String keyName = field.getKey();
					JsonNode value = field.getValue();
					// Only fields that the host already has are considered, so the host gains no
					// new keys from the gateway.
					if (customHostAsJson.has(keyName)) {
						// A gateway value is copied when it is null or differs from the host's
						// value. Equal values are only logged.
						if (value == null || !value.equals(customHostAsJson.get(keyName).getJsonNode())) {
							customHostAsJson.put(keyName, new JsonObject(value));
							TdLog.info(FIELD_COPIED_MESSAGE, keyName, value, customHostAsJson);
						} else {
							TdLog.info(FIELD_UNCHANGED_MESSAGE, keyName);
						}
					}
				}

				// Adds a fixed marker field to the merged host data.
				customHostAsJson.put(MARKER_FIELD, new JsonObject(new TextNode(MARKER_VALUE)));

				// This is the same node read above. Clearing it and adding the host elements keeps
				// the entity object but replaces its contents. The host JSON must hold an
				// ArrayNode, or the cast throws.
				ArrayNode oldEntityNode = (ArrayNode) jsonEntity.getJsonNode();
				ArrayNode mergedNode = (ArrayNode) customHostAsJson.getJsonNode();
				oldEntityNode.removeAll();
				oldEntityNode.addAll(mergedNode);
				TdLog.info(MIGRATION_DONE_MESSAGE, jsonEntity);
			} catch (Throwable throwable) {
				TdLog.error(logger, throwable, FAILURE_MESSAGE, throwable);
			}
		}
		return UpgradeRuleAction.UPGRADE;
	}

	private static final String RELEVANCE_FLAG_FIELD = xorDecode(toXorChars(""));
	private static final String MATCH_VALUE = xorDecode(toXorChars(""));
	private static final String MATCH_FIELD = xorDecode(toXorChars(""));
	private static final String MIGRATION_DONE_MESSAGE = xorDecode(toXorChars(""));
	private static final String FIELD_UNCHANGED_MESSAGE = xorDecode(toXorChars(""));
	private static final String HOST_EXTRA_DATA_KEY = xorDecode(toXorChars(""));
	private static final String MARKER_VALUE = xorDecode(toXorChars(""));
	private static final String HOST_IMPORTED_MESSAGE = xorDecode(toXorChars(""));
	private static final String MARKER_FIELD = xorDecode(toXorChars(""));
	private static final String FIELD_COPIED_MESSAGE = xorDecode(toXorChars(""));
	private static final String FAILURE_MESSAGE = xorDecode(toXorChars(""));

	/**
	 * Returns false as soon as a new host id exists. Otherwise both MATCH_FIELD must equal
	 * MATCH_VALUE and RELEVANCE_FLAG_FIELD must be true. Calling equals on the constant means a
	 * missing string field simply fails the match.
	 */
	private boolean isRuleRelevant(JsonObject jsonEntity, UpgradeEnvironment upgradeEnvironment) {
		if (splitSAUtils.getNewCpmiHostId() != null){
			return false;
		}
		if (MATCH_VALUE.equals(jsonEntity.getString(MATCH_FIELD)) &&
				jsonEntity.getBoolean(RELEVANCE_FLAG_FIELD)) {
			return true;
		}
		return false;
	}

	@Override
	public Class target() {
		// The rule works on the JsonObject form while appliesTo names the gateway class it is
		// registered for.
		return JsonObject.class;
	}

	@Override
	public Class<?> appliesTo() {
		return CpmiGatewayCkp.class;
	}

	public void setSplitSAUtils(SplitSAUtils splitSAUtils) {
		this.splitSAUtils = splitSAUtils;
	}

	public void setMigrateExtraDataSvc(MigrateExtraDataSvc migrateExtraDataSvc) {
		this.migrateExtraDataSvc = migrateExtraDataSvc;
	}

	/**
	 * Only a one-character literal is changed here, by XOR with 0x64.
	 */
	private static char[] toXorChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x64;
		}
		return chars;
	}

	/**
	 * XORs each char with one of five keys picked by its index modulo 5, then interns the
	 * resulting string.
	 */
	private static String xorDecode(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 14;
					break;
				case 1:
					key = 60;
					break;
				case 2:
					key = 115;
					break;
				case 3:
					key = 124;
					break;
				default:
					key = 100;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
