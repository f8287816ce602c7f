/*
 * Records upgrade verification statistics, then runs an upgrade-tools program. VerifyStatsToCPDiag
 * picks an export or import operation from the command and builds a VerifyStatisticsCPDiag from
 * the stats plus a code map read from a JSON file. It dumps that object through the
 * version-independent interface and then runs the program. The setters must be called first, since
 * no collaborator is created here. All log and path texts come from the messages table, built once
 * at class load.
 */
package com.velrino.management.upgrade.common.verify;

import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.management.coresvc.NewUpgradeManager;
import com.velrino.management.upgrade.VersionIndependentInterface;
import com.velrino.management.upgrade.common.CommandExec;
import com.velrino.management.upgrade.common.CommandExec.CommandExecResult;
import com.velrino.management.upgrade.common.MigrateUtils;
import com.velrino.management.upgrade.objects.UpgradeStatsData;
import com.velrino.management.upgrade.objects.VerifyStatisticsCPDiag;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class VerifyCPDiagHandler {

    private VersionIndependentInterface versionIndependentInterface;
    private final static CPLogger logger = new CPLogger(VerifyCPDiagHandler.class);
    private static MigrateUtils migrateUtils;
    private static NewUpgradeManager newUpgradeManager;

    /**
     * Each entry is used by its index below, so reordering entries changes which text is logged or
     * run.
     */
    private static final String[] messages = {
            decodeChars(toCharArrayForDecode("")), //0
            decodeChars(toCharArrayForDecode("")), //1
            decodeChars(toCharArrayForDecode("")), //2
            decodeChars(toCharArrayForDecode("")), //3
            decodeChars(toCharArrayForDecode("")), //4
            decodeChars(toCharArrayForDecode("")), //5
            decodeChars(toCharArrayForDecode("")), //6
            decodeChars(toCharArrayForDecode("")), //7
            decodeChars(toCharArrayForDecode("")), //8
            decodeChars(toCharArrayForDecode("")), //9
            decodeChars(toCharArrayForDecode("")), //10
            decodeChars(toCharArrayForDecode("")), //11
            decodeChars(toCharArrayForDecode("")), //12
            decodeChars(toCharArrayForDecode("")), //13
            decodeChars(toCharArrayForDecode("")), //14
            decodeChars(toCharArrayForDecode("")), //15
            decodeChars(toCharArrayForDecode("")) //16
    };

    public void VerifyStatsToCPDiag(UpgradeStatsData upgradeStatsData, String command) {
        TdLog.info(messages[13]);
        try {
            VerifyStatisticsCPDiag.OperationName operationName = null;
            // Only an exact match with messages[15] selects pre-export; any other command counts
            // as pre-import, and a null command throws into the catch below.
            if (command.equals(messages[15])) {
                operationName = VerifyStatisticsCPDiag.OperationName.PreExportVerification;
            }
	        else {
                operationName = VerifyStatisticsCPDiag.OperationName.PreImportVerification;
            }
            String cpdiagPath = migrateUtils.getUpgradeToolsPath(upgradeStatsData.getTargetVersion());
            upgradeStatsData.collectUpgradeToolsBuildNum(cpdiagPath, true);
            // The code map is passed on as is, even when it is null.
            VerifyStatisticsCPDiag verifyStatisticsCPDiag = new VerifyStatisticsCPDiag(upgradeStatsData, operationName, getVerificationsCode(upgradeStatsData.getTargetVersion()));
            // Dump comes before the tools program; an exception in either step skips the steps
            // after it.
            versionIndependentInterface.dumpObjToXml(verifyStatisticsCPDiag);
            copyCpdiagDataFileToVarLog(verifyStatisticsCPDiag.getTargetVersion());
        } catch (Exception e) {
            TdLog.error(logger, e, messages[14]);
        } catch (Error e) {
            TdLog.error(logger, e, messages[16]);
        }
    }

    /**
     * Must be set before VerifyStatsToCPDiag, or the dump throws a NullPointerException that the
     * catch only logs.
     */
    public void setVersionIndependentInterface(VersionIndependentInterface versionIndependentInterface) {
        this.versionIndependentInterface = versionIndependentInterface;
    }

    public void setMigrateUtils(MigrateUtils migrateUtils) {
        this.migrateUtils = migrateUtils;
    }

    public void setNewUpgradeManager(NewUpgradeManager newUpgradeManager) {
        this.newUpgradeManager = newUpgradeManager;
    }

	// Runs the upgrade tools command for the given target version; any failure is only logged
	private void copyCpdiagDataFileToVarLog(String targetVersionId){
		TdLog.info (messages[6]);
		int exitCode = -1;
		try{  

			String cpdiagPath = migrateUtils.getUpgradeToolsPath(targetVersionId);
			String cpdiagFullname = Paths.get(cpdiagPath, messages[3] , messages[4]).toString();   

			// Arguments are the program path, a literal empty string, then messages[0].
			CommandExec cmdExec = new CommandExec(new String[]{cpdiagFullname, (""), messages[0]}); 
			CommandExecResult execResult = cmdExec.run();   	        
			exitCode = execResult.getExitCode();  	        

			TdLog.info(messages[1], execResult.getOutput(),execResult.getErrorOutput(),exitCode);

			// Any non-zero exit is a failure; the exception thrown here lands in this method's own
			// catch.
			if (0 != exitCode) {
				TdLog.error(messages[2], cpdiagFullname, exitCode);                
				throw new RuntimeException(new StringBuilder(messages[5]).append(cpdiagFullname).toString());
			}

		} 	        
		catch (Exception e){
			TdLog.error(messages[7]);
		}

	}

    /**
     * Returns null when the file can't be read or parsed, since Jackson parse errors are
     * IOExceptions; other runtime exceptions reach the caller's catch.
     */
    private Map<String, String> getVerificationsCode(String targetVersion) {
        Map<String, String> verificationCodes = null;
        // Name is messages[8] + version + messages[11]; a null or empty targetVersion uses
        // messages[9] in its place.
        String verificationListFileName = new StringBuilder(messages[8]).append(StringUtils.isEmpty(targetVersion) ? messages[9] : targetVersion).append(messages[11]).toString();

        try {
            TdLog.info(messages[10], verificationListFileName);
            ObjectMapper objMapper = new ObjectMapper();
            // The anonymous TypeReference keeps the generic Map<String, String> type at runtime
            // for Jackson.
            verificationCodes = objMapper.readValue(new File(verificationListFileName), new TypeReference<Map<String, String>>() {
            });
        } catch (IOException ex) {
            TdLog.error(messages[12], verificationListFileName);
            ex.printStackTrace();
        }
        return verificationCodes;
    }

    /**
     * Only a one-character input is XORed with tab (9) here; toCharArray returns a new array, so
     * the literal is left untouched.
     */
    private static char[] toCharArrayForDecode(String str) {
        char[] array = str.toCharArray();

        if (array.length == 1) {
            array[0] ^= '\t';
        }

        return array;
    }

    /**
     * Decodes an encoded message.
     */
    private static String decodeChars(char[] str) {
        // XORs each char in place with a key picked by position mod 5, cycling through 26, 77, 12,
        // 101 and 9; e.g. index 7 gives 7 % 5 = 2, key 12.
        int i = 0;
        int c = str.length;
        int a;
        while (c > i) {
            switch (i % 5) {
                case 4:
                    a = 9;
                    break;
                case 0:
                    a = 26;
                    break;
                case 1:
                    a = 77;
                    break;
                case 2:
                    a = 12;
                    break;
                case 3:
                    a = 101;
                    break;
                default:
                    a = 9;
            }//switch

            str[i] = (char) (str[i] ^ a);
            i++;
        }

        // Interning makes equal results share one String instance.
        return (new String(str)).intern();
    }

}
