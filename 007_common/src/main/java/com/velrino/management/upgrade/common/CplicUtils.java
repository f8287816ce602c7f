/*
 * Runs the license utility, found at a path built from an environment variable, with a control
 * string and returns its output. When checkLicense gets its flag set and the stored environment
 * value marks a CMA context, the registry's MDS environment is switched with
 * CpRegistry.setMdsEnv() for the run. It is then set back to the saved value whether the command
 * succeeds or fails. The process environment comes from CpRegistry's map, where getEnv may replace
 * one entry first.
 */
package com.velrino.management.upgrade.common;

import com.velrino.infrastructure.cp_registry.CpRegistry;
import com.velrino.infrastructure.logging.TdLog;

import java.nio.file.Paths;
import java.util.Map;
import java.util.Set;

public class CplicUtils
{
  private static final String cplicPath = Paths.get(System.getenv(xorDecode(toXorChars(""))), new String[] { xorDecode(toXorChars("")), xorDecode(toXorChars("")) }).toString();
  private static String envValue;
  private static final String mdsEnvName = xorDecode(toXorChars(""));

  private static final String cplicEnvName = xorDecode(toXorChars(""));
  private static boolean enabled = false;

  private CplicUtils() {}

  public static String checkLicense(String controlString, boolean setMdsEnvByContext) throws CommandExec.CommandExecException
  {
    // enabled and envValue are static and reset on every call; isCma and getEnv read them later in
    // the same call, so they must be set first.
    enabled = setMdsEnvByContext;
    envValue = (String)CpRegistry.getEnv().get(messages[12]);

    String currMdsEnvValue = "";
    String mdsEnvValueFromPsqlDatabase = "";
    boolean isCma = isCma();
    if (isCma) {
      currMdsEnvValue = (String)CpRegistry.getEnv().get(messages[14]);
      CpRegistry.setMdsEnv();
      mdsEnvValueFromPsqlDatabase = (String)CpRegistry.getEnv().get(messages[9]);
      TdLog.info(messages[6], currMdsEnvValue, mdsEnvValueFromPsqlDatabase);
    }
    String[] cmdStringArr = { cplicPath, messages[13], controlString };
    String output = null;
    try {
      output = new CommandExec(cmdStringArr, getEnv()).runVerifyExitCode(1);
    } catch (Throwable e) {
      // The saved value is restored before rethrowing, so a failed run does not leave the registry
      // on the other environment.
      if (isCma) {
        TdLog.info(messages[11], currMdsEnvValue);
        CpRegistry.setMdsEnv(currMdsEnvValue);
        TdLog.info(messages[7], mdsEnvValueFromPsqlDatabase, 
          CpRegistry.getEnv().get(messages[10]));
      }
      throw e;
    }
    if (isCma) {
      TdLog.info(messages[15], currMdsEnvValue);
      CpRegistry.setMdsEnv(currMdsEnvValue);
      TdLog.info(messages[8], mdsEnvValueFromPsqlDatabase, CpRegistry.getEnv().get(messages[16]));
    }

    return output;
  }

  private static boolean isCma()
  {
    // With the flag off the CMA path is never taken, whatever envValue holds.
    if (!(enabled)) {
      return false;
    }
    return envValue.contains(messages[1]);
  }

  private static boolean shouldChangeAndChange(String envVarVal, String value, String newValue)
  {
    // Changes envValue only when enabled, newValue and envVarVal are non-null and envVarVal equals
    // value; otherwise nothing changes and false is returned.
    if ((enabled) && 
      (newValue != null) && (envVarVal != null) && (envVarVal.equals(value))) {
      envValue = newValue;
      TdLog.info(messages[0], value, envValue);
      return true;
    }

    return false;
  }

  private static String[] getEnv() {
    Map envMap = CpRegistry.getEnv();
    if (shouldChangeAndChange((String)envMap.get(messages[2]), 
      (String)envMap.get(messages[5]), 
      (String)envMap.get(messages[3])))
    {
      // The new value is written into the map under its key before the array is built, so the
      // process receives it.
      envMap.put(messages[4], envValue);
    }
    String[] envStringsArr = new String[envMap.size()];
    int i = 0;
    for (Map.Entry entry : (Set<Map.Entry>) envMap.entrySet()) {
      // Each entry becomes one string made from its key and value, in the map's iteration order.
      envStringsArr[(i++)] = new StringBuilder(String.valueOf((String)entry.getKey()))
        .append("")
        .append((String)entry.getValue()).toString();
    }

    return envStringsArr;
  }
  private static final String[] messages = { 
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
      arr[0] = (char)(arr[0] ^ 0x5);
    return arr;
  }

  /**
   * Same positional scheme as the other classes, with keys 26, 105, 97, 7, 5 by position modulo 5,
   * and 0x5 applied first to one-char inputs.
   */
  private static String xorDecode(char[] arr) {
    for (int i = 0; i < arr.length; i++) {
      int pwd = 0;
      switch (i % 5) {
      case 0:
        pwd = 26; break;
      case 1:
        pwd = 105; break;
      case 2:
        pwd = 97; break;
      case 3:
        pwd = 7; break;
      default:
        pwd = 5;
      }
      arr[i] = (char)(arr[i] ^ pwd);
    }
    return new String(arr).intern();
  }
}
