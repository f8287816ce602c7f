/*
 * Runs a parameterized query and fails when it returns any row, which the class name ties to
 * repeated SIC names. The check runs only on the SMC setup during export. On failure the message
 * is a fixed text with ERROR severity, and the rows themselves are not reported.
 */
package com.velrino.management.upgrade.common.verify.upgradeVerifications;

import com.velrino.management.upgrade.common.verify.UpgradeVerificationActionPhase;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationFailureSeverity;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationSetup;
import com.velrino.management.upgrade.common.verify.anno.RunVerification;
import com.velrino.management.upgrade.common.verify.upgradeVerifications.infrastructure.QueryUpgradeVerification;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;

@RunVerification(
    phase = UpgradeVerificationActionPhase.EXPORT_ACTION,
    setup = UpgradeVerificationSetup.SMC)
public class DuplicatedSicNameUpgradeVerification extends QueryUpgradeVerification {
  private static final String[] strings =
      {
          decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
          decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars(""))
      };

  @Override
  public String getDisplayName() {
    return strings[5];
  }

  @Override
  protected String getQuery() {
    return strings[0];
  }

  @Override
  protected String[] getParams() {
    // Three parameters for the query, passed in the order strings[1], strings[2], strings[3].
    return new String[] {strings[1], strings[2], strings[3]};
  }

  @Override
  protected boolean verifyQueryResults(List<Object[]> list) {
    // CollectionUtils.isEmpty is true for null as well as an empty list, so a null result also
    // passes.
    return CollectionUtils.isEmpty(list);
  }

  @Override
  protected void createSeverityAndMessage(List<Object[]> list) {
    // The failing rows are ignored; every failure produces the same message.
    setMessage(new StringBuilder(strings[4]).toString());
    setSeverity(UpgradeVerificationFailureSeverity.ERROR);
  }

  private static char[] toXorChars(String string) {
    char[] charArray = string.toCharArray();
    // Only a one-character input is XORed here, with the key decodeString uses where i % 5 is 4.
    if (charArray.length == 1) {
      charArray[0] ^= (char) 0x7E;
    }
    return charArray;
  }

  private static String decodeString(char[] charArray) {
    // Each char is XORed in place with a key chosen by position mod 5; index 5 gives 5 % 5 = 0, so
    // key 0x51.
    for (int i = 0, l = charArray.length; i < l; i++) {
      char c = charArray[i];
      switch (i % 5) {
        case 0:
          c ^= (char) 0x51;
          break;
        case 1:
          c ^= (char) 0x07;
          break;
        case 2:
          c ^= (char) 0x13;
          break;
        case 3:
          c ^= (char) 0x11;
          break;
        default:
          c ^= (char) 0x7E;
      }
      charArray[i] = c;
    }
    return new String(charArray).intern();
  }
}
