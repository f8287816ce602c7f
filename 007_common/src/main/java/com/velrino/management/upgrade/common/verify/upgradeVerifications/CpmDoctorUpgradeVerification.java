/*
 * Runs a shell command through the ShellCommandUpgradeVerification base and turns its exit code
 * and output into either a pass or one of three failure kinds. checkCommandSuccess runs first: it
 * reads commandResult and stores a kind number in the exitCode field.
 * createUpgradeVerificationFailureMessage and createUpgradeVerificationFailureSeverity then read
 * that field, so they depend on the check having run. The pattern and matcher fields are scratch
 * state reused by both the parsing and the message methods.
 */
package com.velrino.management.upgrade.common.verify.upgradeVerifications;

import com.velrino.management.is.exceptions.CpmGeneralException;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationFailureSeverity;
import com.velrino.management.upgrade.common.verify.upgradeVerifications.infrastructure.ShellCommandUpgradeVerification;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CpmDoctorUpgradeVerification extends ShellCommandUpgradeVerification {
	/**
	 * Starts at -1, so a failure message requested before any classification falls into the
	 * exception branch of the message switch.
	 */
	private int exitCode = -1;
	private Pattern pattern;
	private Matcher matcher;

	private final static String[] decodedStrings = new String[]{
			__xor_decode_string(__xor_decode_buffer("")),
			__xor_decode_string(__xor_decode_buffer("")),
			__xor_decode_string(__xor_decode_buffer("")),
			__xor_decode_string(__xor_decode_buffer("")),
			__xor_decode_string(__xor_decode_buffer("")),
			__xor_decode_string(__xor_decode_buffer("")),
			__xor_decode_string(__xor_decode_buffer("")),
			__xor_decode_string(__xor_decode_buffer("")),
			__xor_decode_string(__xor_decode_buffer("")),
			__xor_decode_string(__xor_decode_buffer("")),
			__xor_decode_string(__xor_decode_buffer(""))
	};

	@Override
	protected String getCommand() {
		return (decodedStrings[4]);
	}

	@Override
	protected boolean checkCommandSuccess() {
		// The raw exit code stays in the field and a non-zero value fails without parsing. The
		// message and severity later use that raw value, so a command exit code of 1 gets the same
		// INFO message as the first output rule.
		exitCode = commandResult.getExitCode();

		if (exitCode == 0) {
			return parseCommandExecResult();
		}
		return false;

	}

	// Classifies the output into failure kinds 1, 3 and 2; returns true when none matches
	private boolean parseCommandExecResult() {

		String output = commandResult.getOutput();

		// The plain substring test runs before both regular expressions, so output matching
		// several rules is reported as kind 1. This order decides which kind wins.
		if (output.contains(decodedStrings[2])) {
			exitCode = 1;
			return false;
		}

		// Case-insensitive search anywhere in the output (find, not matches). Kind 3 is tested
		// before kind 2.
		pattern = Pattern.compile(decodedStrings[0], Pattern.CASE_INSENSITIVE);
		matcher = pattern.matcher(output);
		if (matcher.find()) {
			exitCode = 3;
			return false;
		}

		pattern = Pattern.compile(decodedStrings[1], Pattern.CASE_INSENSITIVE);
		matcher = pattern.matcher(output);
		if (matcher.find()) {
			exitCode = 2;
			return false;
		}

		return true;
	}

	@Override
	protected String createUpgradeVerificationFailureMessage() {
		// One pattern serves both kinds 2 and 3. Group 2 of its first match is appended after the
		// fixed text, and nothing is appended when it does not match.
		pattern = Pattern.compile(decodedStrings[7], Pattern.CASE_INSENSITIVE);
		matcher = pattern.matcher(commandResult.getOutput());
		StringBuilder stringBuilder = new StringBuilder();

		switch (exitCode) {
			case 1:
				stringBuilder.append(decodedStrings[5]);
				break;
			case 2:
				stringBuilder.append(decodedStrings[9]);
				if (matcher.find()) {
					stringBuilder.append(matcher.group(2));
				}
				break;
			case 3:
				stringBuilder.append(decodedStrings[10]);
				if (matcher.find()) {
					stringBuilder.append(matcher.group(2));
				}
				break;
			default:
				// Any other stored value ends in a CpmGeneralException instead of a message. That
				// includes -1 and any non-zero command exit code other than 1, 2 or 3.
				throw new CpmGeneralException(decodedStrings[8], decodedStrings[6]);
		}

		return stringBuilder.toString();
	}

	@Override
	protected UpgradeVerificationFailureSeverity createUpgradeVerificationFailureSeverity() {
		// Only kind 1 is informational; kinds 2 and 3, and any other stored code, are warnings.
		if (exitCode == 1)
			return UpgradeVerificationFailureSeverity.INFO;
		else
			return UpgradeVerificationFailureSeverity.WARNING;
	}

	/**
	 * Used when running the verification itself threw; the throwable does not appear in the text.
	 */
	@Override
	protected String createUpgradeVerificationFailureMessage(Throwable t) {
		return UpgradeVerificationUtils.failedToRunVerificationReportFormat();
	}

	@Override
	public String getDisplayName() {
		return decodedStrings[3];
	}

	@Override
	protected int getCommandExecTimeout() {
		// Timeout value handed to the base class, which fixes its unit.
		return 150;
	}

	/**
	 * Only a one-character input is changed, by XOR with 105. Empty or longer input comes back as
	 * its char array unchanged.
	 */
	private static char[] __xor_decode_buffer(String value) {
		char[] buffer = value.toCharArray();
   		if (buffer.length == 1) {
      			buffer[0] = (char) (buffer[0]  ^ 105);
   		}
   		return buffer;
	}

	/**
	 * XORs each char in place with one of five keys picked by its index modulo 5 (for example,
	 * index 7 gives 2 and so key 55). The result is then interned so equal strings share one
	 * instance.
	 */
	private static String __xor_decode_string(char[] buffer) {
		for (int i = (0), n = (buffer.length); i < n; i++) {
			int poff = (i % 5);
			switch (poff)  {
				case 0:
					buffer[i] = (char) (buffer[i] ^ 19);
					break;
				case 1:
					buffer[i] = (char) (buffer[i] ^ 49);
					break;
				case 2:
					buffer[i] = (char) (buffer[i] ^ 55);
					break;
				case 3:
					buffer[i] = (char) (buffer[i] ^ 54);
					break;
				default:
					buffer[i] = (char) (buffer[i] ^ 105);
					break;
			}
		}

		final String result = (new String(buffer)).intern();
		return result;
	}
}
