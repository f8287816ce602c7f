/*
 * Shell-command verification that fills a format string with a scope chosen by whether the version
 * interface reports a multi-domain setup. setVersionIndependentInterface must be called before
 * getCommand, which otherwise dereferences a null interface. getCommand must run before
 * checkCommandSuccess, because it sets the scope field that the success and failure log lines
 * print. Success needs both a zero exit code and empty output.
 */
package com.velrino.management.upgrade.common.verify.upgradeVerifications;

import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.management.upgrade.VersionIndependentInterface;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationFailureSeverity;
import com.velrino.management.upgrade.common.verify.upgradeVerifications.infrastructure.ShellCommandUpgradeVerification;

public class CrcMarkerFileVerification extends ShellCommandUpgradeVerification {
	private VersionIndependentInterface versionInterface;
	/**
	 * Instance field initialised from the static array. This works because static initialisation
	 * finishes before any instance is built.
	 */
	private String commandFormat = decodedStrings[5];
	private String scope;

	private static final CPLogger logger = new CPLogger(CrcMarkerFileVerification.class);
	private static final String[] decodedStrings = new String[]{
			__xor_decode_string(__xor_decode_buffer("")),
			__xor_decode_string(__xor_decode_buffer("")),
			__xor_decode_string(__xor_decode_buffer("")),
			__xor_decode_string(__xor_decode_buffer("")),
			__xor_decode_string(__xor_decode_buffer("")),
			__xor_decode_string(__xor_decode_buffer("")),
			__xor_decode_string(__xor_decode_buffer("")),
			__xor_decode_string(__xor_decode_buffer("")),
	};
	@Override
	protected String getCommand() {
		// Scope is kept in a field rather than a local so that checkCommandSuccess can log it.
		if(versionInterface.isMultiDomain()) {
			scope = decodedStrings[4];
		}
		else {
			scope = decodedStrings[3];

		}
		// The scope replaces the format's placeholder; the format is applied fresh on each call.
		return (String.format(commandFormat, scope));

	}

	@Override
	protected String createUpgradeVerificationFailureMessage() {
		return decodedStrings[6];
	}

	@Override
	protected UpgradeVerificationFailureSeverity createUpgradeVerificationFailureSeverity() {
		// Every failure of this check is a warning, whatever the exit code or output was.
		return UpgradeVerificationFailureSeverity.WARNING;
	}

	@Override
	protected boolean checkCommandSuccess() {
		// Exit code 0 alone is not enough: any printed text, even a single newline, fails the
		// check.
		if( commandResult.getExitCode() == 0 && commandResult.getOutput().isEmpty()) {
			TdLog.info(logger, decodedStrings[1], scope);
			return true;
		}
		TdLog.info(logger, decodedStrings[2], scope);
		return false;
	}

	@Override
	protected String createUpgradeVerificationFailureMessage(Throwable t) {
		// Used when running the command threw; the throwable is not included in the text.
		return decodedStrings[7];
	}

	@Override
	public String getDisplayName() {
		return decodedStrings[0];
	}

	public void setVersionIndependentInterface(VersionIndependentInterface versionInterface) {
		this.versionInterface = versionInterface;
	}

	/**
	 * Only a one-character input is changed, by XOR with 114; other input is returned unchanged.
	 */
	private static char[] __xor_decode_buffer(String value) {
		char[] buffer = value.toCharArray();
   		if (buffer.length == 1) {
      			buffer[0] = (char) (buffer[0]  ^ 114);
   		}
   		return buffer;
	}

	/**
	 * XORs each char in place with a key picked by index modulo 5 (for example, index 4 uses key
	 * 114), then interns the result.
	 */
	private static String __xor_decode_string(char[] buffer) {
		for (int i = (0), n = (buffer.length); i < n; i++) {
			int poff = (i % 5);
			switch (poff)  {
				case 0:
					buffer[i] = (char) (buffer[i] ^ 69);
					break;
				case 1:
					buffer[i] = (char) (buffer[i] ^ 37);
					break;
				case 2:
					buffer[i] = (char) (buffer[i] ^ 87);
					break;
				case 3:
					buffer[i] = (char) (buffer[i] ^ 81);
					break;
				default:
					buffer[i] = (char) (buffer[i] ^ 114);
					break;
			}
		}

		final String result = (new String(buffer)).intern();
		return result;
	}
}
