/*
 * Builds command lines for a remote-execution tool found under a directory taken from an
 * environment variable, and runs them through CommandExec. sendFile and getFile move a file
 * between a local path and a host. runCommand and runCommandWithCommandResult run a caller's
 * command on a remote host, and getEnvironment asks a host for named variables. Each method puts
 * the tool path and fixed option strings from the table before the caller's values. The
 * String-returning methods use runVerifyExitCode, while runCommandWithCommandResult uses run and
 * returns the result object.
 */
package com.velrino.management.upgrade.common;

import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;

import java.nio.file.Paths;

import org.apache.commons.lang.ArrayUtils;

public class CpridUtil
{
  private static final String cpridPath = Paths.get(System.getenv(xorDecode(toXorChars(""))), new String[] { xorDecode(toXorChars("")), xorDecode(toXorChars("")) }).toString();
  private static final String cmdPrefix = xorDecode(toXorChars(""));
  private static final String fileName = xorDecode(toXorChars(""));
  private static final String remoteHost = xorDecode(toXorChars(""));
  private static final String localDir = xorDecode(toXorChars(""));
  private static final String targetKey = xorDecode(toXorChars(""));
  private static final String sourceKey = xorDecode(toXorChars(""));
  private static final String remoteDir = xorDecode(toXorChars(""));
  private static final String cpridUser = xorDecode(toXorChars(""));
  private static final String hostName = xorDecode(toXorChars(""));
  private static final String configKey = xorDecode(toXorChars(""));
  /**
   * Used when a caller gives no timeout; it reaches the tool as the text "120".
   */
  private static final Integer defaultTimeout = Integer.valueOf(120);
  private static final CPLogger logger = new CPLogger(CpridUtil.class);

  private static final String scriptName = xorDecode(toXorChars(""));
  private static final String shellArg = xorDecode(toXorChars(""));

  private CpridUtil() {}

  public static String sendFile(String sourceDir, String destinationDir, String hostName) throws CommandExec.CommandExecException
  {
    // Caller values sit between fixed option strings in the order source, timeout, destination,
    // host.
    String[] cmdStringArr = { cpridPath, messages[23], sourceDir, messages[28], defaultTimeout.toString(), messages[25], messages[26], destinationDir, messages[24], hostName };

    TdLog.info(messages[27], cmdStringArr);
    return new CommandExec(cmdStringArr).runVerifyExitCode();
  }

  public static String getFile(String sourceDir, String destinationDir, String hostName) throws CommandExec.CommandExecException
  {
    // Same positions as sendFile, built from different table entries.
    String[] cmdStringArr = { cpridPath, messages[19], sourceDir, messages[22], defaultTimeout.toString(), messages[21], messages[17], destinationDir, messages[20], hostName };

    TdLog.info(messages[18], cmdStringArr);
    return new CommandExec(cmdStringArr).runVerifyExitCode();
  }

  public static String runCommand(String remoteHost, String[] command) throws CommandExec.CommandExecException
  {
    // Delegates with the default timeout.
    return runCommand(remoteHost, command, defaultTimeout);
  }

  public static String runCommand(String remoteHost, String[] command, Integer timeout) throws CommandExec.CommandExecException
  {
    String[] cmdStringPrefix = { cpridPath, messages[12], remoteHost, messages[11], timeout.toString(), messages[15], messages[16], messages[13] };

    // The caller's words follow the eight-entry prefix unchanged as separate arguments, e.g. a
    // two-word command gives ten arguments in all.
    String[] cmdStringArr = (String[])ArrayUtils.addAll(cmdStringPrefix, command);
    TdLog.info(messages[14], cmdStringArr);
    return new CommandExec(cmdStringArr).runVerifyExitCode();
  }

  public static CommandExec.CommandExecResult runCommandWithCommandResult(String remoteHost, String[] command, Integer timeout)
    throws CommandExec.CommandExecException
  {
    String[] cmdStringPrefix = { cpridPath, messages[2], remoteHost, messages[1], timeout.toString(), messages[4], messages[0], messages[5] };

    String[] cmdStringArr = (String[])ArrayUtils.addAll(cmdStringPrefix, command);
    TdLog.info(messages[3], cmdStringArr);
    // Returns the CommandExecResult from run instead of the string from runVerifyExitCode, so the
    // caller gets the whole result.
    return new CommandExec(cmdStringArr).run();
  }

  public static CommandExec.CommandExecResult runCommandWithCommandResult(String remoteHost, String[] command)
    throws CommandExec.CommandExecException
  {
    return runCommandWithCommandResult(remoteHost, command, defaultTimeout);
  }

  public static String getEnvironment(String smsHostName, String[] varNames) throws CommandExec.CommandExecException
  {
    // Seven prefix entries, one fewer than runCommand, followed by the variable names.
    String[] cmdPrefixArr = { cpridPath, messages[9], smsHostName, messages[8], defaultTimeout.toString(), messages[6], messages[7] };

    String[] cmdStringArr = (String[])ArrayUtils.addAll(cmdPrefixArr, varNames);
    // Logged at debug level, unlike the other methods, with the array flattened by
    // ArrayUtils.toString.
    TdLog.debug(logger, messages[10], ArrayUtils.toString(cmdStringArr));
    return new CommandExec(cmdStringArr).runVerifyExitCode();
  }
  /**
   * Each method takes its own block of indexes, so reordering entries changes the commands built.
   */
  private static final String[] messages = { xorDecode(toXorChars("")), 

    xorDecode(toXorChars("")), 
    xorDecode(toXorChars("")), 

    xorDecode(toXorChars("")), 
    xorDecode(toXorChars("")), 

    xorDecode(toXorChars("")), 
    xorDecode(toXorChars("")), 

    xorDecode(toXorChars("")), 
    xorDecode(toXorChars("")), 

    xorDecode(toXorChars("")), 
    xorDecode(toXorChars("")), 

    xorDecode(toXorChars("")), 
    xorDecode(toXorChars("")), 

    xorDecode(toXorChars("")), 
    xorDecode(toXorChars("")), 

    xorDecode(toXorChars("")), 
    xorDecode(toXorChars("")), 

    xorDecode(toXorChars("")), 
    xorDecode(toXorChars("")), 

    xorDecode(toXorChars("")), 
    xorDecode(toXorChars("")), 

    xorDecode(toXorChars("")), 
    xorDecode(toXorChars("")), 

    xorDecode(toXorChars("")), 
    xorDecode(toXorChars("")), 

    xorDecode(toXorChars("")), 
    xorDecode(toXorChars("")), 

    xorDecode(toXorChars("")), 
    xorDecode(toXorChars("")) };

  // Decoding helpers for the obfuscated string constants.
  private static char[] toXorChars(String xorString) {
    char[] arr = xorString.toCharArray();
    if (arr.length == 1)
      arr[0] = (char)(arr[0] ^ 0x51);
    return arr;
  }

  private static String xorDecode(char[] arr) {
    // Each char is XORed with 82, 76, 88, 52, 81 by position modulo 5; a one-char input is first
    // XORed with 0x51 in toXorChars.
    for (int i = 0; i < arr.length; i++) {
      int pwd = 0;
      switch (i % 5) {
      case 0:
        pwd = 82; break;
      case 1:
        pwd = 76; break;
      case 2:
        pwd = 88; break;
      case 3:
        pwd = 52; break;
      default:
        pwd = 81;
      }
      arr[i] = (char)(arr[i] ^ pwd);
    }
    return new String(arr).intern();
  }
}
