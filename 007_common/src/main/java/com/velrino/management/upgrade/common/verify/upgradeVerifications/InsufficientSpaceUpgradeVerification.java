/*
 * Import-phase check for advanced upgrades that confirms the target filesystems have room for the
 * data being migrated. verify loads a map of path to required bytes from the archive's extra data
 * and adds the archive's own directory to it. It then hands control to the inherited verify, whose
 * hooks here build one shell command over all paths and read its output line by line. Paths are
 * grouped by the filesystem the command reports, and their requirements are summed. Each sum is
 * compared with that filesystem's unallocated space. A missing map or an exception turns the
 * result into an INFO-level skip instead of an ERROR.
 */
package com.velrino.management.upgrade.common.verify.upgradeVerifications;

import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.management.upgrade.common.verify.UpgradeMethod;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationActionPhase;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationFailureSeverity;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationResult;
import com.velrino.management.upgrade.common.verify.anno.RunVerification;
import com.velrino.management.upgrade.common.verify.upgradeVerifications.infrastructure.ShellCommandUpgradeVerification;
import com.velrino.management.upgrade.itf.MigrateExtraDataSvc;
import com.velrino.management.upgrade.objects.RequiredSpaceExtraData;
import com.velrino.management.upgrade.objects.UpgradeVerificationEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RunVerification(
		phase = UpgradeVerificationActionPhase.IMPORT_ACTION,
		method = UpgradeMethod.ADVANCED
)
public class InsufficientSpaceUpgradeVerification extends ShellCommandUpgradeVerification {
	private static final CPLogger logger = new CPLogger(InsufficientSpaceUpgradeVerification.class);
	private String migrateArgs;
	private Path tarGzPath;
	private Path archiveDir;
	private boolean skipped;
	/**
	 * 1024 × 1024 = 1,048,576 bytes. Byte counts are divided by this with integer division, so
	 * 5,767,168 bytes is reported as 5 MB, not 5.5.
	 */
	private final int BYTES_PER_MB = 1024 * 1024;
	private final String label = strings[25];
	private MigrateExtraDataSvc migrateExtraDataSvc;
	private RequiredSpaceExtraData requiredSpaceData;
	/**
	 * These three lists run in parallel: entry i of each describes the same failing filesystem.
	 */
	private ArrayList<String> failedPaths = new ArrayList<String>();
	private ArrayList<Long> requiredSpaces = new ArrayList<Long>();
	private ArrayList<Long> unallocatedSpaces = new ArrayList<Long>();

	private static final String[] strings = new String[]{
		decodeString(xorToChars("")),
		decodeString(xorToChars("")),
		decodeString(xorToChars("")),
		decodeString(xorToChars("")),
		decodeString(xorToChars("")),
		decodeString(xorToChars("")),
		decodeString(xorToChars("")),
		decodeString(xorToChars("")),
		decodeString(xorToChars("")),
		decodeString(xorToChars("")),
		decodeString(xorToChars("")),
		decodeString(xorToChars("")),
		decodeString(xorToChars("")),
		decodeString(xorToChars("")),
		decodeString(xorToChars("")),
		decodeString(xorToChars("")),
		decodeString(xorToChars("")),
		decodeString(xorToChars("")),
		decodeString(xorToChars("")),
		decodeString(xorToChars("")),
		decodeString(xorToChars("")),
		decodeString(xorToChars("")),
		decodeString(xorToChars("")),
		decodeString(xorToChars("")),
		decodeString(xorToChars("")),
		decodeString(xorToChars("")),
		decodeString(xorToChars("")),
		decodeString(xorToChars("")),
		decodeString(xorToChars("")),
		decodeString(xorToChars("")),
		decodeString(xorToChars("")),
		decodeString(xorToChars("")),
		decodeString(xorToChars(""))};

	@Override
	public UpgradeVerificationResult verify(UpgradeVerificationEnvironment env) {
		migrateArgs = env.getMigrateArgs();
		tarGzPath = Paths.get(env.getTarGzPath());
		archiveDir = tarGzPath.getParent();
		requiredSpaceData = (RequiredSpaceExtraData)migrateExtraDataSvc.importExtraData(new File(tarGzPath.toString()), null, null, label, 1);
		// A null import means there is no space data to check, and the failure message and
		// severity hooks report that as a skip.
		skipped = requiredSpaceData == null;
		// Raw output is kept because checkCommandSuccess parses it line by line.
		setFormatCmdOutput(false);
		return super.verify(env);
	}

	@Override
	public String getDisplayName() {
		return strings[0];
	}

	@Override
	protected String getCommand() {
		Long archiveFreeSpace = (Long) this.requiredSpaceData.getData().get(strings[27]);
		this.requiredSpaceData.getData().remove(strings[31]);
		// Without the archive's free-space value the check cannot include the archive directory.
		// It marks itself skipped and returns an empty command.
		if (archiveFreeSpace == null) {
			TdLog.error(logger, strings[26]);
			skipped = true;
			return "";
		}
		TdLog.debug(logger, strings[28], new Object[]{archiveFreeSpace, archiveDir});
		// The archive directory becomes one more path in the map, so it also gets one output line
		// and is summed with any other paths on the same filesystem.
		this.requiredSpaceData.add(archiveDir.toString(), archiveFreeSpace);
		Set<String> paths = this.requiredSpaceData.getData().keySet();
		StringBuilder command = new StringBuilder();
		command.append(strings[30]);
		// The command's output lines are later matched to these paths by position. The map must
		// therefore not change, and must iterate in the same order, between here and
		// checkCommandSuccess.
		for (String path : paths)
		{
			command.append(quoteShellArgument(path)).append(" ");
		}
		command.append(strings[32]);
		TdLog.debug(logger, strings[29], new Object[]{command.toString()});
		return command.toString();
	}

	@Override
	protected String createUpgradeVerificationFailureMessage() {
		StringBuilder message = new StringBuilder();
		List<String> params = new ArrayList<>();
		String msg_f = strings[14];
		String msg_f2 = strings[22];
		// A skip produces a fixed informational message with no per-path details.
		if (skipped) {
			params.add(strings[16]);
			params.add(strings[18]);
			message.append(strings[17]).append(UpgradeVerificationUtils.addStringInReportFormat(strings[15], params));
			return message.toString();
		}
		// Each failing filesystem adds two lines: the free space in MB and the required space in
		// MB.
		for (int i = 0; i < failedPaths.size(); i++) {
			params.add(String.format(msg_f, strings[19], failedPaths.get(i), unallocatedSpaces.get(i) / BYTES_PER_MB));
			params.add(String.format(msg_f2, requiredSpaces.get(i) / BYTES_PER_MB));
		}
		message.append(strings[20]).append(strings[21]).append(UpgradeVerificationUtils.addStringInReportFormat(strings[23], params));
		return message.toString();
	}

	@Override
	protected UpgradeVerificationFailureSeverity createUpgradeVerificationFailureSeverity() {
		return skipped ? UpgradeVerificationFailureSeverity.INFO : UpgradeVerificationFailureSeverity.ERROR;
	}

	@Override
	protected String createUpgradeVerificationFailureMessage(Throwable e) {
		// Any exception is reported as a skip, so a broken command never blocks the upgrade with
		// an ERROR.
		skipped = true;
		return createUpgradeVerificationFailureMessage();
	}

	@Override
	protected UpgradeVerificationFailureSeverity createUpgradeVerificationFailureSeverity(Throwable e) {
		return UpgradeVerificationFailureSeverity.INFO;
	}

	@Override
	protected boolean checkCommandSuccess() {
		// A skip reports failure here, so the base class reports the skip message and INFO
		// severity.
		if (skipped || !super.checkCommandSuccess())
		{
			return false;
		}
		String commandOutput = commandResult.getOutput();
		TdLog.info(logger, strings[6], new Object[]{commandOutput});
		String[] rowValues = commandOutput.split("\n");
		Map<String, Long> data = this.requiredSpaceData.getData();
		// One output line per map entry is required. Any other count means the lines cannot be
		// matched to paths, so the check fails.
		if (data.size() != rowValues.length) {
			TdLog.error(logger, strings[7], new Object[] {rowValues.length, data.size()});
			return false;
		}
		TdLog.debug(logger, strings[9]);
		Map<String, Long> requiredSpaceMap = new HashMap<>();
		Map<String, Long> filesystemMap = new HashMap<>();
		int i = 0;
		for (String path : data.keySet()) {
			String rowValue = rowValues[i++].trim();
			TdLog.debug(logger, strings[13], new Object[] {rowValue, path});
			// A row must split into exactly two fields, available space and filesystem. Other rows
			// are logged and ignored, and do not fail the check.
			String[] fields = rowValue.split(strings[5]);
			if (fields.length != 2) {
				TdLog.warn(logger, strings[2], new Object[] {fields.length, Arrays.toString((Object[])fields)});
				continue;
			}
			// Long.decode accepts decimal and 0x-prefixed hex. A non-numeric field throws
			// NumberFormatException out of this method.
			Long availableInBytes = Long.decode(fields[0]);
			String filesystem = fields[1];
			if (filesystem.equals(strings[3])) {
				TdLog.debug(logger, strings[4]);
				continue;
			}
			TdLog.debug(logger, strings[8], new Object[] {availableInBytes, filesystem});
			filesystemMap.put(filesystem, availableInBytes);
			// Requirements on a shared filesystem add up. For example, two paths needing 300 MB
			// and 200 MB on the same filesystem give a 500 MB total for it.
			long currentRequiredSpace = requiredSpaceMap.getOrDefault(filesystem, 0L);
			requiredSpaceMap.put(filesystem, currentRequiredSpace + data.get(path));
			TdLog.debug(logger, strings[10], new Object[] {filesystem, currentRequiredSpace, requiredSpaceMap.get(filesystem)});
		}

		for (Map.Entry<String, Long> entry : requiredSpaceMap.entrySet()) {
			String filesystem = entry.getKey();
			long requiredSpaceInBytes = entry.getValue();
			TdLog.debug(logger, strings[11], new Object[] {filesystem, requiredSpaceInBytes});
			Path path = Paths.get(entry.getKey());
			long availableSpaceInBytes;
			try {
				// The comparison uses the unallocated space that Java reports for the filesystem
				// path, not the number read from the command output.
				availableSpaceInBytes = Files.getFileStore(path).getUnallocatedSpace();
			} catch (IOException e) {
				TdLog.warn(logger, strings[12], new Object[] {filesystem, e});
				// If the file store cannot be read, that filesystem is left out, and the check can
				// still pass.
				continue;
			}
			if (availableSpaceInBytes < requiredSpaceInBytes) {
				TdLog.error(logger, strings[1], new Object[] {filesystem, requiredSpaceInBytes, availableSpaceInBytes});
				failedPaths.add(filesystem);
				requiredSpaces.add(requiredSpaceInBytes);
				unallocatedSpaces.add(availableSpaceInBytes);
			}
		}

		// The check passes only if no filesystem fell short.
		return failedPaths.isEmpty();
	}

	public void setMigrateExtraDataSvc(MigrateExtraDataSvc migrateExtraDataSvc) {
		this.migrateExtraDataSvc = migrateExtraDataSvc;
	}

	private static String quoteShellArgument(String arg) {
		// POSIX single-quoting: each embedded quote becomes '\'' so that the path reaches the
		// shell unchanged. For example, it's becomes 'it'\''s'.
		return "'" + arg.replace("'", "'\\''") + "'";
	}

	private static char[] xorToChars(String vb) {
		char[] cb = vb.toCharArray();
		// A one-character input is XORed once here and again in decodeString.
		if (cb.length == 1)
		{
			cb[0] ^= 0x5A;
		}
		return cb;
	}

	/**
	 * Each character is XORed with one of five values chosen by its index modulo 5. The result is
	 * interned.
	 */
	private static String decodeString(char[] cb1) {
		char[] cb = cb1;
		int l1 = cb.length;
		int l2 = l1;
		for (int i = 0; i < l2; ++i)
		{
			char c = cb[i];
			int index = i % 5;
			switch (index)
			{
			case 0:
				index = 0x67;
				break;
			case 1:
				index = 0x72;
				break;
			case 2:
				index = 0x4B;
				break;
			case 3:
				index = 0x4D;
				break;
			default:
				index = 0x5A;
				break;
			}
			cb[i] = (char) (c ^ index);
		}
		return new String(cb).intern();
	}
}
