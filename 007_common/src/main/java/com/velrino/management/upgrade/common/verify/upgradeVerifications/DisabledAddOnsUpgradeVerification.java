/*
 * Export-phase check for all setups that builds on AbstractDisabledAddOnsUpgradeVerification,
 * which supplies prefix and ChangeStringToPrintFormat. It passes only when the command output is
 * exactly the empty string, and it ignores the exit code. On failure, the output is turned into a
 * map, and each entry becomes one report section after the prefix, in the map's iteration order.
 */
package com.velrino.management.upgrade.common.verify.upgradeVerifications;

import com.velrino.management.upgrade.common.verify.UpgradeVerificationActionPhase;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationSetup;
import com.velrino.management.upgrade.common.verify.anno.RunVerification;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

@RunVerification(phase = UpgradeVerificationActionPhase.EXPORT_ACTION, setup = { UpgradeVerificationSetup.ALL })
public class DisabledAddOnsUpgradeVerification extends AbstractDisabledAddOnsUpgradeVerification {

	// Computed once at class load and returned by every getDisplayName call.
	private static final String displayNameText = __xor_decode_string(__xor_decode_buffer(""));

	@Override
	protected boolean checkCommandSuccess() {
		// Whitespace-only output, such as a lone newline, counts as failure.
		if (commandResult.getOutput().equals(""))
			return true;
		return false;
	}

	@Override
	protected String createUpgradeVerificationFailureMessage() {

		// Raw map: each key is cast to String and each value to Collection, so an entry of another
		// type throws ClassCastException.
		Map addOnsMap = ChangeStringToPrintFormat(commandResult.getOutput());
		StringBuilder messageStringBuilder = new StringBuilder();
		messageStringBuilder.append(prefix);
		for (Map.Entry entry : (Set<Map.Entry>) addOnsMap.entrySet())
			messageStringBuilder.append(UpgradeVerificationUtils.addStringInReportFormat((String) entry.getKey(),
					(Collection) entry.getValue()));
		return messageStringBuilder.toString();
	}

	@Override
	public String getDisplayName() {
		return displayNameText;
	}

	// Only a one-character input is changed, by XOR with 32.
	private static char[] __xor_decode_buffer(String value) {
		char[] buffer = value.toCharArray();
   		if (buffer.length == 1) {
      			buffer[0] = (char) (buffer[0]  ^ 32);
   		}
   		return buffer;
	}

	// XORs each char in place with a key picked by index modulo 5 (for example, index 1 uses key
	// 69), then interns the result.
	private static String __xor_decode_string(char[] buffer) {
		for (int i = (0), n = (buffer.length); i < n; i++) {
			int poff = (i % 5);
			switch (poff)  {
				case 0:
					buffer[i] = (char) (buffer[i] ^ 102);
					break;
				case 1:
					buffer[i] = (char) (buffer[i] ^ 69);
					break;
				case 2:
					buffer[i] = (char) (buffer[i] ^ 55);
					break;
				case 3:
					buffer[i] = (char) (buffer[i] ^ 33);
					break;
				default:
					buffer[i] = (char) (buffer[i] ^ 32);
					break;
			}
		}

		final String result = (new String(buffer)).intern();
		return result;
	}
}
