/*
 * Runs a parameterized query and fails when any returned row marks a duplicate domain server
 * address. verifyQueryResults expects three columns per row. It formats the first two columns into
 * lines in duplicates and returns true only when that list stays empty. createSeverityAndMessage
 * then joins those lines under a header and sets ERROR severity.
 */
package com.velrino.management.upgrade.common.verify.upgradeVerifications;

import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationActionPhase;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationFailureSeverity;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationSetup;
import com.velrino.management.upgrade.common.verify.anno.RunVerification;
import com.velrino.management.upgrade.common.verify.upgradeVerifications.infrastructure.QueryUpgradeVerification;

import java.util.ArrayList;
import java.util.List;

@RunVerification(
    phase = UpgradeVerificationActionPhase.EXPORT_ACTION,
    setup = {UpgradeVerificationSetup.MDS, UpgradeVerificationSetup.MLM})
public class DuplicateDomainServerIPsUpgradeVerification extends QueryUpgradeVerification {
  private static final CPLogger logger = new CPLogger(DuplicateDomainServerIPsUpgradeVerification.class);
  // Filled only by verifyQueryResults; createSeverityAndMessage reads it, so its message depends
  // on that earlier call.
  private final List<String> duplicates = new ArrayList<String>();

  private static final String[] strings =
          {
                  decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
                  decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
                  decodeString(toXorChars("")), decodeString(toXorChars(""))
          };

  @Override
  public String getDisplayName() {
    return strings[1];
  }

  @Override
  protected String getQuery() {
    return strings[2];
  }

  @Override
  protected String[] getParams() {
    // Passed in this order, which differs from the order of the entries in the table.
    return new String[]{strings[5], strings[3], strings[4]};
  }

  @Override
  protected boolean verifyQueryResults(List<Object[]> list) {

    for (Object[] result : list) {
      // A row of the wrong width fails the whole check at once and logs its column count; rows
      // after it are not examined.
      if (result.length != 3) {
        TdLog.error(logger, strings[6], new Object[]{result.length});
        return false;
      }
      // An empty third column means no duplicate; for example, rows (a, b, x) and (c, d, "") add
      // one line built from a and b.
      if (!result[2].equals("")) {
        duplicates.add(String.format(strings[7], result[0].toString(), result[1].toString()));
      }
    }

    return duplicates.isEmpty();
  }

  @Override
  protected void createSeverityAndMessage(List<Object[]> list) {
    // If the failure came from a wrong-width row, duplicates may be empty and the message is the
    // header alone.
    StringBuilder message = new StringBuilder(strings[0]);
    for (String duplicate : duplicates) {
      message.append("\n").append(duplicate);
    }

    setMessage(message.toString());
    setSeverity(UpgradeVerificationFailureSeverity.ERROR);
  }

  private static char[] toXorChars(String string) {
    char[] charArray = string.toCharArray();
    // Only a one-character input is XORed here, with the key decodeString uses where i % 5 is 4.
    if (charArray.length == 1) {
      charArray[0] ^= (char) 0x51;
    }
    return charArray;
  }

  private static String decodeString(char[] charArray) {
    // Each char is XORed in place with a key chosen by position mod 5; index 8 gives 8 % 5 = 3, so
    // key 0x3F.
    for (int i = 0, l = charArray.length; i < l; i++) {
      char c = charArray[i];
      switch (i % 5) {
        case 0:
          c ^= (char) 0x0B;
          break;
        case 1:
          c ^= (char) 0x50;
          break;
        case 2:
          c ^= (char) 0x2D;
          break;
        case 3:
          c ^= (char) 0x3F;
          break;
        default:
          c ^= (char) 0x51;
      }
      charArray[i] = c;
    }
    return new String(charArray).intern();
  }
}
