/*
 * Smart-1 Cloud, advanced-method export check. verify stores the target version and fails
 * multi-domain servers at once with FAIL_ALL. Otherwise it hands off to the base query flow with
 * three parameters. verifyQueryResults loads the object named in the first row under an admin
 * session and passes only when that object is not an integrity server. createSeverityAndMessage
 * then reports ERROR for the listed target versions and INFO for all others, so verify must run
 * before it for targetVersion to be set.
 */
package com.velrino.management.upgrade.common.verify.upgradeVerifications;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.coresvc.ObjectCrudSvc;
import com.velrino.management.coresvc.SystemSessionManager;
import com.velrino.management.dlecommon.ngm_api.DleObject;
import com.velrino.management.objects_constants.ObjectsConstants;
import com.velrino.management.upgrade.VersionIndependentInterface;
import com.velrino.management.upgrade.common.verify.UpgradeMethod;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationActionPhase;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationFailureSeverity;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationResult;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationSetup;
import com.velrino.management.upgrade.common.verify.anno.RunVerification;
import com.velrino.management.upgrade.common.verify.upgradeVerifications.infrastructure.QueryUpgradeVerification;
import com.velrino.management.upgrade.objects.UpgradeVerificationEnvironment;
import com.velrino.objects.classes.dummy.CpmiGatewayCkp;
import com.velrino.objects.classes.dummy.CpmiHostCkp;

import java.util.Arrays;
import java.util.List;

@RunVerification(
	phase = {UpgradeVerificationActionPhase.EXPORT_ACTION},
	method = UpgradeMethod.ADVANCED,
	setup = UpgradeVerificationSetup.SMART_1_CLOUD
)
public class ValidEndPointBladeS1CUpgradeVerification extends QueryUpgradeVerification {
	private VersionIndependentInterface versionIndependentInterface;
	private ObjectCrudSvc objectCrudSvc;
	private SystemSessionManager systemSessionManager;
	String message2;
	// A fixed-size list of seven table entries, built in the constructor. contains compares with
	// equals, so the target version must match an entry exactly.
	private final List<String> affectedVersions;
	// Written by verify and read by createSeverityAndMessage. If it is still null, contains
	// returns false and the report takes the INFO branch.
	String targetVersion;
	private static final String[] strings = {decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars(""))};

	public ValidEndPointBladeS1CUpgradeVerification() {
		this.message2 = null;
		this.affectedVersions = Arrays.asList(strings[8], strings[6], strings[10], strings[7], strings[11], strings[9], strings[12]);
	}

	@Override
	public UpgradeVerificationResult verify(UpgradeVerificationEnvironment environment) {
		this.targetVersion = environment.getTargetVersion();
		// When multi-domain, super.verify is never called, so no query runs and no result is
		// inspected.
		return this.versionIndependentInterface.isMultiDomain() ? UpgradeVerificationResult.FAIL_ALL : super.verify(environment);
	}

	@Override
	protected String getQuery() {
		// Every placeholder the template uses is filled with an empty string, up to six of them.
		return String.format(strings[13], "", "", "", "", "", "");
	}

	@Override
	protected String[] getParams() {
		return new String[]{strings[3], strings[4], strings[2]};
	}

	@Override
	protected boolean verifyQueryResults(List<Object[]> results) {
		boolean isIntegrity = false;
		// Only the first column of the first row is read, as a UID string. This line sits before
		// the try, so an empty list or a bad UID throws here and the catch below does not handle
		// it.
		CPUUID objectUid = CPUUID.fromString((String)results.get(0)[0]);
		String sid = null;

		try {
			// sid stays null if activation throws, which tells the finally block to skip
			// deactivation.
			sid = this.systemSessionManager.activateAdminSession(ObjectsConstants.Domains.SMC_USER_DOMAIN);
			DleObject object = this.objectCrudSvc.getObject(objectUid, ObjectCrudSvc.ObjectInfo.BASIC_ONLY);
			// Only host and gateway objects are asked for the integrity flag. Any other type, or a
			// null object, leaves isIntegrity false, so the check passes.
			if ((Object)object instanceof CpmiHostCkp) {
				isIntegrity = ((CpmiHostCkp)(Object)object).isIntegrityServer();
			} else if ((Object)object instanceof CpmiGatewayCkp) {
				isIntegrity = ((CpmiGatewayCkp)(Object)object).isIntegrityServer();
			}

			return !isIntegrity;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			// Runs on the normal return and on the exception path alike, so the admin session is
			// closed whichever way the method exits.
			if (sid != null) {
				this.systemSessionManager.deactivateAdminSession(sid);
			}

		}
	}

	@Override
	protected void createSeverityAndMessage(List<Object[]> results) {
		// The same query result yields ERROR for the listed versions and only INFO for the rest.
		if (this.affectedVersions.contains(this.targetVersion)) {
			this.setMessage((new StringBuilder(strings[0])).toString());
			this.setSeverity(UpgradeVerificationFailureSeverity.ERROR);
		} else {
			this.setMessage((new StringBuilder(strings[1])).toString());
			this.setSeverity(UpgradeVerificationFailureSeverity.INFO);
		}

	}

	@Override
	public String getDisplayName() {
		return strings[5];
	}

	public void setVersionIndependentInterface(VersionIndependentInterface versionIndependentInterface) {
		this.versionIndependentInterface = versionIndependentInterface;
	}

	public void setObjectCrudSvc(ObjectCrudSvc objectCrudSvc) {
		this.objectCrudSvc = objectCrudSvc;
	}

	public void setSystemSessionManager(SystemSessionManager systemSessionManager) {
		this.systemSessionManager = systemSessionManager;
	}

	// Only a one-character input is changed, by XOR with 65. decodeString then runs over the
	// result.
	private static char[] decodeChars(String value) {
		char[] chars;
		if ((chars = value.toCharArray()).length == 1) {
			chars[0] = (char)(chars[0] ^ 65);
		}

		return chars;
	}

	// Reverses the XOR obfuscation of a string constant
	private static String decodeString(char[] chars) {
		int length = chars.length;

		// The key cycles with index % 5; for example, index 5 uses the case-0 key again.
		for(int index = 0; index < length; ++index) {
			int key;
			switch(index % 5) {
				case 0:
					key = 35;
					break;
				case 1:
					key = 7;
					break;
				case 2:
					key = 102;
					break;
				case 3:
					key = 55;
					break;
				default:
					key = 65;
			}

			chars[index] = (char)(chars[index] ^ key);
		}

		return (new String(chars)).intern();
	}
}
