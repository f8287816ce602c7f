/*
 * Runs in the export phase on SMC, LOG_SERVER and SMC_BACKUP setups. The base class runs getQuery
 * with getParams and passes the rows to verifyQueryResults. That method checks the first column of
 * the first row and an install path. When the column is the empty string and the path exists, it
 * runs an external command through hasUUIDCrlDP; on exit 0 it looks for three trust files under
 * installDir and appends any missing names as a new row. createSeverityAndMessage then reads
 * filesAvailable and that appended row to build an ERROR message. setVersionIndependentInterface
 * must be called first.
 */
package com.velrino.management.upgrade.common.verify.upgradeVerifications;

import com.velrino.infrastructure.logging.TdLog;
import com.velrino.management.objects_constants.ObjectsConstants;
import com.velrino.management.upgrade.VersionIndependentInterface;
import com.velrino.management.upgrade.common.CommandExec;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationActionPhase;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationFailureSeverity;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationSetup;
import com.velrino.management.upgrade.common.verify.anno.RunVerification;
import com.velrino.management.upgrade.common.verify.upgradeVerifications.infrastructure.QueryUpgradeVerification;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

@RunVerification(phase = UpgradeVerificationActionPhase.EXPORT_ACTION, setup = {UpgradeVerificationSetup.SMC,
		UpgradeVerificationSetup.LOG_SERVER, UpgradeVerificationSetup.SMC_BACKUP})
public class DLSTrustFilesUpgradeVerification extends QueryUpgradeVerification {
	// Instance field built from the static array, which is ready because static initialisation
	// precedes any constructor.
	private String[] trustFileNames = { decodedStrings[20],  decodedStrings[21],  decodedStrings[19]};
	// Read once when the class loads. If the variable is unset this is null, and the concatenated
	// paths below start with the text "null".
	private static final String installDir = System.getenv(__xor_decode_string(__xor_decode_buffer("")));
	private VersionIndependentInterface versionInterface;
	// Cleared only by verifyQueryResults and read by createSeverityAndMessage, which relies on
	// that earlier call.
	private boolean filesAvailable = true;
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
			__xor_decode_string(__xor_decode_buffer("")),
			__xor_decode_string(__xor_decode_buffer("")),
			__xor_decode_string(__xor_decode_buffer("")),
			__xor_decode_string(__xor_decode_buffer("")),
			__xor_decode_string(__xor_decode_buffer("")),
			__xor_decode_string(__xor_decode_buffer("")),
			__xor_decode_string(__xor_decode_buffer("")),
			__xor_decode_string(__xor_decode_buffer(""))
	};

	// Returns true only when the command exits with 0; any other exit code returns false. Any
	// throwable from building or running the command is logged and rethrown as a RuntimeException
	// carrying its message.
	private boolean hasUUIDCrlDP() {
		String crlfUUID = decodedStrings[13];
		TdLog.info(decodedStrings[12], crlfUUID);

		try {
			CommandExec exec = new CommandExec(new String[]{decodedStrings[18], decodedStrings[14],
					crlfUUID});
			CommandExec.CommandExecResult result = exec.run();
			int exitCode = result.getExitCode();

			TdLog.info(decodedStrings[15], result.getOutput(), result.getErrorOutput(), exitCode);
			if (exitCode == 0) {
				return true;
			}

		} catch (Throwable t) {
			TdLog.error(decodedStrings[11], crlfUUID, t);
			throw new RuntimeException(decodedStrings[16] + crlfUUID + decodedStrings[17] + t.getMessage());
		}
		return false;
	}
	@Override
	protected String getQuery() {
		return (decodedStrings[22]);
	}

	@Override
	protected String[] getParams() {
		return(new String[]{decodedStrings[7]});
	}

	@Override
	protected boolean verifyQueryResults(List<Object[]> results) {
		Path dlsInstalledFiles = Paths.get(installDir+decodedStrings[10]);

		// Taken when the first column of the first row is anything but the empty string, or when
		// the install path is missing. An empty result list, a row with no columns or a null first
		// column throws here.
		if( !results.get(0)[0].equals("") || !Files.exists(dlsInstalledFiles)) {
			// Inside that branch a missing path fails and clears filesAvailable, unless the
			// interface reports primary management of the system domain and not a log server. An
			// existing path passes. For example, a log server with the path missing returns false
			// with filesAvailable false.
			if (!Files.exists(dlsInstalledFiles) && !(versionInterface.isPrimaryManagement(ObjectsConstants.Domains.SYSTEM_DOMAIN) && !versionInterface.isLogServer())){
				filesAvailable = false;
				return false;
			}
			return true;
		}

		// Reached only when the column equals the empty string and the path exists. If the command
		// exits non-zero, the check passes without looking at any file.
		if (hasUUIDCrlDP()) {
			List<String> trustFilesNotInstalled = new ArrayList<>();
			for (String name : trustFileNames) {
				Path path = Paths.get(installDir + decodedStrings[9] + name);
				if (!Files.exists(path)) {
					TdLog.info(decodedStrings[8], path.toString());
					trustFilesNotInstalled.add(name);
				}
			}

			if (!trustFilesNotInstalled.isEmpty()) {
				// The missing names become an extra row, which createSeverityAndMessage reads as
				// results.get(1); this assumes the query returned a single row.
				results.add(trustFilesNotInstalled.toArray());
				return false;
			}

		}
		return true;
	}

	@Override
	protected void createSeverityAndMessage(List<Object[]> results) {
		StringBuilder messageStringBuilder;

		// A missing install path takes priority over the server role, and its message embeds
		// installDir.
		if (!filesAvailable){
			messageStringBuilder = new StringBuilder( decodedStrings[5] + installDir + decodedStrings[0]);
		}
		else if( versionInterface.isLogServer() || versionInterface.isSmcBackup()) {
			// On a log server or backup this expects the row of missing file names added by
			// verifyQueryResults.
			if (results.get(1) == null) {
				throw new RuntimeException(decodedStrings[1]);
			}
			messageStringBuilder = new StringBuilder(decodedStrings[3]);
			messageStringBuilder.append(UpgradeVerificationUtils.addObjectsWithStringInReportFormat(decodedStrings[6], results.get(1),
					installDir + decodedStrings[4]));
		} else {
			messageStringBuilder = new StringBuilder( decodedStrings[2]);
		}

		setMessage(messageStringBuilder.toString());
		// Every failure of this check is ERROR, whichever message branch ran.
		setSeverity(UpgradeVerificationFailureSeverity.ERROR);
	}

	@Override
	public String getDisplayName() {
		String server ;
		// Log server is tested before backup, so an interface reporting both gets the log-server
		// name.
		if (versionInterface.isLogServer()) {
			server = decodedStrings[23];
		}
		else if (versionInterface.isSmcBackup()){
			server = decodedStrings[27];
		}
		else {
			server = decodedStrings[24];
		}
		return decodedStrings[26] + server + decodedStrings[25];
	}

	public void setVersionIndependentInterface(VersionIndependentInterface versionInterface) {
		this.versionInterface = versionInterface;
	}

	// Only a one-character input is changed, by XOR with 69.
	private static char[] __xor_decode_buffer(String value) {
		char[] buffer = value.toCharArray();
   		if (buffer.length == 1) {
      			buffer[0] = (char) (buffer[0]  ^ 69);
   		}
   		return buffer;
	}

	// XORs each char in place with a key picked by index modulo 5 (for example, index 3 uses key
	// 72), then interns the result.
	private static String __xor_decode_string(char[] buffer) {
		for (int i = (0), n = (buffer.length); i < n; i++) {
			int poff = (i % 5);
			switch (poff)  {
				case 0:
					buffer[i] = (char) (buffer[i] ^ 50);
					break;
				case 1:
					buffer[i] = (char) (buffer[i] ^ 31);
					break;
				case 2:
					buffer[i] = (char) (buffer[i] ^ 113);
					break;
				case 3:
					buffer[i] = (char) (buffer[i] ^ 72);
					break;
				default:
					buffer[i] = (char) (buffer[i] ^ 69);
					break;
			}
		}

		final String result = (new String(buffer)).intern();
		return result;
	}
}
