/*
 * Builds its query once per call by formatting one string into another, binds a single parameter
 * and treats an empty result as a pass. Unlike checks that report only a fixed text, it writes the
 * returned rows into the failure message under a heading, so the report names the offending
 * objects.
 */
package com.velrino.management.upgrade.common.verify.upgradeVerifications;

import com.velrino.management.upgrade.common.verify.UpgradeVerificationActionPhase;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationFailureSeverity;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationSetup;
import com.velrino.management.upgrade.common.verify.anno.RunVerification;
import com.velrino.management.upgrade.common.verify.upgradeVerifications.infrastructure.QueryUpgradeVerification;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;

/**
 * Upgrade Verification that queries global domain assignments and reports the returned objects;
 * if the query returns any results the verification fails with severity ERROR
 */
@RunVerification(
    phase = UpgradeVerificationActionPhase.EXPORT_ACTION,
    setup = UpgradeVerificationSetup.MDS)
public class GlobalDomainAssignmentsUpgradeVerification extends QueryUpgradeVerification {
  private static final String[] strings =
      {
          decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
          decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars(""))
      };

  @Override
  protected String getQuery() {
    // strings[1] is substituted into the format placeholders of strings[0] each time the query is
    // requested.
    return String.format(strings[0], strings[1]);
  }

  @Override
  protected String[] getParams() {
    return new String[]{strings[2]};
  }

  @Override
  protected boolean verifyQueryResults(List<Object[]> list) {
    // CollectionUtils.isEmpty is true for null as well as an empty list, so a null result also
    // passes.
    return CollectionUtils.isEmpty(list);
  }

  @Override
  protected void createSeverityAndMessage(List<Object[]> list) {
    StringBuilder sb = new StringBuilder(strings[5]);
    // The rows that failed the check are listed under the heading strings[4]; the false flag is
    // passed through to the report utility.
    sb.append(UpgradeVerificationUtils.addObjectsInReportFormat(strings[4], list, false));
    setMessage(sb.toString());
    setSeverity(UpgradeVerificationFailureSeverity.ERROR);
  }

  @Override
  public String getDisplayName() {
    return strings[3];
  }

  private static char[] toXorChars(String string) {
    char[] charArray = string.toCharArray();
    // Only a one-character input is XORed here, with the key decodeString uses where i % 5 is 4.
    if (charArray.length == 1) {
      charArray[0] ^= (char) 0x1A;
    }
    return charArray;
  }

  private static String decodeString(char[] charArray) {
    // Each char is XORed in place with a key chosen by position mod 5; indexes where i % 5 is 1 or
    // 4 both use key 0x1A.
    for (int i = 0, l = charArray.length; i < l; i++) {
      char c = charArray[i];
      switch (i % 5) {
        case 0:
          c ^= (char) 0x34;
          break;
        case 1:
          c ^= (char) 0x1A;
          break;
        case 2:
          c ^= (char) 0x2D;
          break;
        case 3:
          c ^= (char) 0x6C;
          break;
        default:
          c ^= (char) 0x1A;
      }
      charArray[i] = c;
    }
    return new String(charArray).intern();
  }
}
