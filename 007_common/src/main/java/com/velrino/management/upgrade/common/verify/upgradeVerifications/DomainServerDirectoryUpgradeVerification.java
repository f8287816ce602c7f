/*
 * Checks that every local domain on the current MDS has its domain server's legacy name among the
 * tokens of a shell command's output. verify first resolves the domains through
 * versionIndependentInterface and collects the legacy names, then hands off to the superclass.
 * checkCommandSuccess later tokenizes commandResult and fills missingServers. domainNotFound, set
 * only when domain lookup throws, switches both the failure message and the severity to the
 * generic warning path.
 */
package com.velrino.management.upgrade.common.verify.upgradeVerifications;

import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.coresvc.ngm_api.DomainNotFoundException;
import com.velrino.management.dlecommon.ngm_api.DomainType;
import com.velrino.management.mgmt_blade.objects.DomainBase;
import com.velrino.management.upgrade.VersionIndependentInterface;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationActionPhase;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationFailureSeverity;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationResult;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationSetup;
import com.velrino.management.upgrade.common.verify.anno.RunVerification;
import com.velrino.management.upgrade.common.verify.upgradeVerifications.infrastructure.ShellCommandUpgradeVerification;
import com.velrino.management.upgrade.objects.UpgradeVerificationEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * Upgrade verification that validates whether the legacy names of all local domain servers appear
 * in the output of a shell command
 */
@RunVerification(
    phase = UpgradeVerificationActionPhase.EXPORT_ACTION,
    setup = UpgradeVerificationSetup.MDS)
public class DomainServerDirectoryUpgradeVerification extends ShellCommandUpgradeVerification {

  /**
   * Must be set through setVersionIndependentInterface before verify runs; otherwise the first
   * call in verify throws a NullPointerException.
   */
  private VersionIndependentInterface versionIndependentInterface;

  // indicates that the domains of the current MDS could not be retrieved
  private boolean domainNotFound = false;

  // domain servers names
  private List<String> missingServers = new ArrayList<>();
  /**
   * Filled in domain order by verify and read by verifyOutput; it keeps one entry per local
   * domain, even if two entries share a name.
   */
  private List<String> legacyServerNames = new ArrayList<>();

  /**
   * Holds whitespace-separated tokens of the output, not single characters, so matching is by
   * whole token.
   */
  private HashSet<String> outputCharacters;

  /**
   * Built once at class load; members pick entries by index, so reordering this array changes
   * which text each member uses.
   */
  private static final String[] strings =
      {
          decodeString(xorToChars("")), decodeString(xorToChars("")), decodeString(xorToChars("")),
          decodeString(xorToChars("")), decodeString(xorToChars("")), decodeString(xorToChars("")),
          decodeString(xorToChars("")), decodeString(xorToChars(""))
      };

  @Override
  public String getDisplayName() {
    return strings[2];
  }

  @Override
  protected String getCommand() {
    return strings[7];
  }

  @Override
  public UpgradeVerificationResult verify(UpgradeVerificationEnvironment environment) {
    // Read before the domain lookup because it is the second key when fetching each domain's
    // server below.
    CPUUID mdsId = versionIndependentInterface.getCurrentMdsId();
    List<DomainBase> domains;
    try {
      domains = versionIndependentInterface.getDomainsOnCurrentMds();
    } catch (DomainNotFoundException dnfe) {
      // the domains of the current MDS could not be found
      domainNotFound = true;
      TdLog.error(strings[3]);
      // Returns before super.verify, so no command runs and missingServers stays empty.
      return UpgradeVerificationResult.FAIL;
    }

    for (DomainBase domain : domains) {

      // Only local domains contribute names; every other domain type is not checked.
      if (DomainType.LOCALDOMAIN.equals(domain.getDomainType())) {
        String domainServerLegacyName =
            versionIndependentInterface.getDomainServerByMdsAndDomain(domain.getObjId(), mdsId)
                .getLegacyServerName();
        legacyServerNames.add(domainServerLegacyName);
      }
    }

    // run super logic
    return super.verify(environment);
  }

  @Override
  protected boolean checkCommandSuccess() {
    // A nonzero exit code fails the check without parsing, so missingServers stays empty and the
    // report has no rows.
    if (commandResult.getExitCode() == 0) {
      parseCommandExecResult();
      return verifyOutput();
    }
    return false;
  }

  /**
   * Creates a hash set for the command output content
   */
  private void parseCommandExecResult() {
    // Matches of strings[6] are removed before splitting; for example, remaining text "srv1
    // srv2\nsrv3" becomes the set {srv1, srv2, srv3}.
    String output = commandResult.getOutput();
    // remove the matched pattern and convert to hash set
    outputCharacters = new HashSet<>(Arrays.asList(output.replaceAll(strings[6], "").split("\\s+")));
  }

  /**
   * Verify that each server exists in the command output.
   */
  private boolean verifyOutput() {
    for (String domainServer : legacyServerNames) {
      // Contains is an exact, case-sensitive match, so a name differing only in case counts as
      // missing.
      if (!outputCharacters.contains(domainServer)) {
        missingServers.add(domainServer);
      }
    }
    return missingServers.isEmpty();
  }

  @Override
  protected String createUpgradeVerificationFailureMessage() {
    if (domainNotFound) {
      return UpgradeVerificationUtils.failedToRunVerificationReportFormat();
    }

    StringBuilder msg = new StringBuilder(strings[1]);
    List<Object[]> dataToReport = new ArrayList<>();

    // All missing names go into one row; with none, an empty list is passed and the report holds
    // only the header text.
    if (!missingServers.isEmpty()) {
      // report all missing servers as a single row
      dataToReport.add(missingServers.toArray());
    }

    msg.append(UpgradeVerificationUtils.addObjectsInReportFormat(strings[0], dataToReport, false));
    return msg.toString();
  }

  @Override
  protected UpgradeVerificationFailureSeverity createUpgradeVerificationFailureSeverity() {
    // A failed domain lookup is reported as WARNING because the check could not run; a real
    // mismatch is ERROR.
    if (domainNotFound) {
      return UpgradeVerificationFailureSeverity.WARNING;
    }
    return UpgradeVerificationFailureSeverity.ERROR;
  }

  @Override
  protected String createUpgradeVerificationFailureMessage(Throwable t) {
    // Logs the command text and the exception message, then returns the same generic text used
    // when domains cannot be found.
    TdLog.error(strings[4] + getCommand() + strings[5] + t.getMessage());
    return UpgradeVerificationUtils.failedToRunVerificationReportFormat();
  }

  @Override
  public String getVerificationFailureMessage() {
    // Delegates so callers see the same text chosen from domainNotFound and missingServers.
    return createUpgradeVerificationFailureMessage();
  }

  public void setVersionIndependentInterface(
      VersionIndependentInterface versionIndependentInterface) {
    this.versionIndependentInterface = versionIndependentInterface;
  }

  private static char[] xorToChars(String string) {
    char[] charArray = string.toCharArray();
    // Only a one-character input is XORed here, with the key decodeString uses where i % 5 is 4;
    // longer inputs pass through unchanged.
    if (charArray.length == 1) {
      charArray[0] ^= (char) 0x18;
    }
    return charArray;
  }

  private static String decodeString(char[] charArray) {
    // Each char is XORed in place with a key chosen by position mod 5; index 6 gives 6 % 5 = 1, so
    // key 0x11.
    for (int i = 0, l = charArray.length; i < l; i++) {
      char c = charArray[i];
      switch (i % 5) {
        case 0:
          c ^= (char) 0x17;
          break;
        case 1:
          c ^= (char) 0x11;
          break;
        case 2:
          c ^= (char) 0x46;
          break;
        case 3:
          c ^= (char) 0x59;
          break;
        default:
          c ^= (char) 0x18;
      }
      charArray[i] = c;
    }
    return new String(charArray).intern();
  }
}
