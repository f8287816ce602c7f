/*
 * Fails when a shell command's output names any of three fixed add-ons. checkCommandSuccess calls
 * filterLSMAddsOn, which regroups the inherited commandResult output through
 * ChangeStringToPrintFormat and hands each group to checkLSMAddsOn. Matches build up in
 * foundLSMAddOns, so createUpgradeVerificationFailureMessage can only list them after
 * checkCommandSuccess has run. All text comes from the strings table, which the two XOR helpers
 * fill at class load.
 */
package com.velrino.management.upgrade.common.verify.upgradeVerifications;

import com.velrino.management.upgrade.common.verify.UpgradeVerificationActionPhase;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationSetup;
import com.velrino.management.upgrade.common.verify.anno.RunVerification;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RunVerification(phase = UpgradeVerificationActionPhase.EXPORT_ACTION, setup = UpgradeVerificationSetup.ALL)
public class DisabledLSMAddOnsUpgradeVerification extends AbstractDisabledAddOnsUpgradeVerification {

  /**
   * Maps an output group key to the add-ons found in that group; a group with no match is never
   * stored.
   */
  private Map<String, List<String>> foundLSMAddOns;

  /**
   * Built once at class load; members pick entries by index, so reordering this array changes
   * which text each member uses.
   */
  private static final String[] strings =
      {
          decodeString(xorToChars("")), decodeString(xorToChars("")), decodeString(xorToChars("")),
          decodeString(xorToChars("")), decodeString(xorToChars(""))
      };

  private static final String FAILED_VERIFICATION_MESSAGE = strings[0];

  public DisabledLSMAddOnsUpgradeVerification() {
    foundLSMAddOns = new HashMap<>();
  }

  protected void filterLSMAddsOn() {
    Map<String, List<String>> printFormat = ChangeStringToPrintFormat(commandResult.getOutput());
    for (Map.Entry<String, List<String>> entry : printFormat.entrySet()) {
      List<String> output = checkLSMAddsOn(entry.getValue());
      // Skipping empty results keeps the map empty when nothing matches, and an empty map is what
      // makes checkCommandSuccess pass.
      if (!output.isEmpty()) {
        foundLSMAddOns.put(entry.getKey(), output);
      }
    }
  }

  protected List<String> checkLSMAddsOn(List<String> splittedOutput) {
    List<String> result = new ArrayList<>();
    // The result follows this fixed order, not the order in which the names appear in the output.
    String[] addOnsToCheck = {strings[2], strings[4], strings[3]};
    // A set gives constant-time lookups, and a name repeated in the output is reported once.
    Set<String> splittedOutputSet = new HashSet<>(splittedOutput);
    for (String addOn : addOnsToCheck) {
      if (splittedOutputSet.contains(addOn)) {
        result.add(addOn);
      }
    }
    return result;
  }

  @Override
  protected String createUpgradeVerificationFailureMessage() {
    StringBuilder sb = new StringBuilder();
    sb.append(FAILED_VERIFICATION_MESSAGE).append(strings[1]);
    // HashMap iteration order is unspecified, so groups can appear in any order in the report.
    for (Map.Entry<String, List<String>> e : foundLSMAddOns.entrySet()) {
      sb.append(UpgradeVerificationUtils.addStringInReportFormat(e.getKey(), e.getValue()));
    }
    return sb.toString();
  }

  @Override
  protected boolean checkCommandSuccess() {
    filterLSMAddsOn();
    return foundLSMAddOns.isEmpty();
  }

  @Override
  public String getDisplayName() {
    return strings[0];
  }

  /**
   * Only a one-character input is XORed here, with the key decodeString uses where i % 5 is 4;
   * longer inputs pass through unchanged.
   */
  private static char[] xorToChars(String string) {
    char[] charArray = string.toCharArray();
    if (charArray.length == 1) {
      charArray[0] ^= (char) 0xD;
    }
    return charArray;
  }

  private static String decodeString(char[] charArray) {
    // Each char is XORed in place with one of five keys chosen by position mod 5; for example,
    // index 7 gives 7 % 5 = 2 and key 0x1E.
    for (int i = 0, l = charArray.length; i < l; i++) {
      char c = charArray[i];
      switch (i % 5) {
        case 0:
          c ^= (char) 0x6D;
          break;
        case 1:
          c ^= (char) 0x2A;
          break;
        case 2:
          c ^= (char) 0x1E;
          break;
        case 3:
          c ^= (char) 0x70;
          break;
        default:
          c ^= (char) 0xD;
      }
      charArray[i] = c;
    }
    // intern returns the pooled instance, so equal decoded texts share one String object.
    return new String(charArray).intern();
  }
}
