package com.velrino.management.upgrade.common;

import com.velrino.infrastructure.jackson_context.JacksonContext;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.management.upgrade.objects.UpgradeStatsData;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.TimerTask;

import org.apache.commons.io.filefilter.WildcardFileFilter;

public class GenerateUpgradeReportTimerTask extends TimerTask {

	private String name;
	private HashMap<String, UpgradeStatsData> upgradeStats;
	private String baseDir;
	private boolean copiedToPrimaryDir = false;
	private boolean copiedToLocalDir = false;
	private static boolean generated = false;
	private static final Object lock = new Object();
	public static final String reportsRoot = System
			.getenv(xorDecode(toXorChars("")))
			+ File.separator
			+ xorDecode(toXorChars(""))
			+ File.separator + xorDecode(toXorChars(""));
	public static final String localReportDir = reportsRoot + File.separator
			+ xorDecode(toXorChars(""));
	private static final String[] strings = { xorDecode(toXorChars("")),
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
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")) };

	@Override
	public void run() {
		generateUpgradeReport();
	}

	public GenerateUpgradeReportTimerTask(HashMap<String, UpgradeStatsData> upgradeStats, String baseDir, String name) {
		this.upgradeStats = upgradeStats;
		this.baseDir = baseDir;
		this.name = name;

	}

	public String generateUpgradeReport() {

		UpgradeStatsData upgradeData = upgradeStats.get(strings[20]);
		if (upgradeData == null) {
			return null;
		}
		synchronized (lock) {
			String fileName;
			Date date = Calendar.getInstance().getTime();
			upgradeData.setLastUpdatedDate(date.getTime());
			DateFormat dateFormat = new SimpleDateFormat(strings[17]);
			String dateStr = dateFormat.format(date);
			Path reportPath = Paths.get(System.getenv(strings[23]), strings[18],
					strings[22] + dateStr + strings[19]);

			TdLog.info(strings[21], new Object[] { reportPath.toString() });
			// Creating the New Report File.
			if (!createNewReportFile(reportPath))
				return null;

			copyReportToDirectories(reportPath);

			deletePrevReports(reportPath);

			generated = true;
			fileName = reportPath.toString();
			return fileName;
		}

	}

	private ArrayList<File> getAllReportsInFolder() {
		FileFilter fileFilter = new WildcardFileFilter(strings[25]);
		File reportsFolder = new File(Paths.get(System.getenv(strings[27]), strings[24]).toUri());
		File[] files = reportsFolder.listFiles(fileFilter);
		if (files != null) {
			if (files.length > 1)
				TdLog.info(strings[26], new Object[] { files.length });
			return new ArrayList<>(Arrays.asList(files));
		}
		return new ArrayList<>();
	}

	/**
	 * Creates the new Report file.
	 * The Function reads each line from the template file,
	 * and when it reaches a line containing the marker string skips the 
	 * whole line but writes the upgrade stats into the new Report File 
	 * in a single line 
	 * 
	 * @param path the path which the report will be saved to.
	 * @return true if the file was successfully created.
	 */
	private boolean createNewReportFile(Path path) {
		BufferedReader lineTemplate = null;
		PrintStream reportFile = null;
		String templatePath;
		boolean success = false;
		String stringToSearch = strings[8];

		templatePath = Paths.get(baseDir, strings[10], strings[6]).toString();
		try {
			lineTemplate = new BufferedReader(new FileReader(templatePath));
			reportFile = new PrintStream(new File(path.toString()));
			String currentLine = lineTemplate.readLine();
			while (currentLine != null) {
				if (!currentLine.contains(stringToSearch)) {
					reportFile.println(currentLine);
				} else {
					String lineToWrite = strings[7];
					lineToWrite += JacksonContext.getObjectMapper().writeValueAsString(upgradeStats)
							.replace(strings[11], "");
					lineToWrite += strings[9];
					reportFile.println(lineToWrite);
				}
				currentLine = lineTemplate.readLine();
			}
			lineTemplate.close();
			reportFile.close();
			success = true;
		} catch (Exception e) {
			TdLog.error(strings[12]);
			e.printStackTrace();
		} finally {
			try {
				if (reportFile != null)
					reportFile.close();
				if (lineTemplate != null)
					lineTemplate.close();
			} catch (Exception e) {
			}
		}

		if (success) {
			TdLog.info(strings[13], new Object[] { path.toString() });
		}
		return success;
	}

	/**
	 * Copies the generated report file to the desired target path and makes sure
	 *  it's readable by all
	 *
	 * @param source Path to the generated file
	 * @param target Path to the desired copy destination
	 * @param alreadyChagedFolderPermissions Whether the permissions of the target folder were already set
	 * @return 'true' if the permissions of the target folder have been set, 
	 *		   otherwise the given value 
	 */
	private boolean copyReportToDirectory(Path source, Path target, boolean alreadyChagedFolderPermissions) {

		try {
			if (target.getParent() != null && target.getParent().toFile() != null && Files.notExists(target)) {
				target.getParent().toFile().mkdirs();
				setPermissionsForWebDir(target);
				alreadyChagedFolderPermissions = true;
			}
			if (!alreadyChagedFolderPermissions) {
				setPermissionsForWebDir(target);
				alreadyChagedFolderPermissions = true;
			}
			Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
			if (!new File(target.toUri()).setReadable(true, false)
					|| !new File(target.getParent().toUri()).setReadable(true, false)) {
				TdLog.error(strings[14], new Object[] { target.toString() });
			}
			TdLog.info(strings[16], new Object[] { source.toString(), target.toString() });
		} catch (Exception e) {
			TdLog.error(strings[15], new Object[] { target.toString() });
			e.printStackTrace();
		}
		return alreadyChagedFolderPermissions;
	}

	/**
	 * Calls to copy the generated report file to the different destinations it
	 * needs to be located at (if needed)
	 *
	 * @param sourcePath path to the genarated file to be copied
	 */
	private void copyReportToDirectories(Path sourcePath) {

		Path localTargetPath, webDirPath;
		webDirPath = Paths.get(strings[2], strings[1], strings[3], strings[4]);
		localTargetPath = Paths.get(localReportDir);
		boolean changedFolderPermission;
		changedFolderPermission = copyReportToDirectory(sourcePath, webDirPath, copiedToPrimaryDir);
		if (!copiedToPrimaryDir)
			copiedToPrimaryDir = changedFolderPermission;
		changedFolderPermission = copyReportToDirectory(sourcePath, localTargetPath, copiedToLocalDir);
		if (!copiedToLocalDir)
			copiedToLocalDir = changedFolderPermission;
	}

	/**
	 * Sets the permission to the parent folder of the path provided.
	 *
	 * @param path path whose parent folder gets the permissions.
	 */
	private void setPermissionsForWebDir(Path path) {
		TdLog.info(strings[28], new Object[] { path });
		Set<PosixFilePermission> perms = new HashSet<>();
		perms.add(PosixFilePermission.OWNER_READ);
		perms.add(PosixFilePermission.OWNER_WRITE);
		perms.add(PosixFilePermission.OWNER_EXECUTE);
		perms.add(PosixFilePermission.GROUP_READ);
		perms.add(PosixFilePermission.GROUP_EXECUTE);
		perms.add(PosixFilePermission.OTHERS_READ);
		perms.add(PosixFilePermission.OTHERS_EXECUTE);

		try {
			Files.setPosixFilePermissions(path.getParent().toAbsolutePath(), perms);
		} catch (IOException e) {
			TdLog.error(strings[29], new Object[] { path });
		}
	}

	/**
	 * Deletes all the old report files from the specified report directory *except*
	 * the newly generated one.
	 *
	 * @param newReport path of the newly generated report.
	 */
	private void deletePrevReports(Path newReport) {
		for (File oldReport : getAllReportsInFolder()) {
			if (!oldReport.toPath().equals(newReport)) {
				if (!oldReport.delete()) {
					TdLog.error(strings[0], new Object[] { oldReport.toPath().toString() });
				}
			}
		}
	}

	public void setUpgradeStatsDataHashMap(HashMap<String, UpgradeStatsData> upgradeStats) {
		this.upgradeStats = upgradeStats;
	}

	public static boolean isWasGenerated() {
		return generated;
	}

	public static void setWasGenerated(boolean wasGenerated) {
		generated = wasGenerated;
	}

	private static char[] toXorChars(final String str) {
		final char[] chars = str.toCharArray();
		if (chars.length == 1)
			chars[0] ^= 48;
		return chars;

	}

	private static String xorDecode(final char[] chars) {
		for (int i = 0, len = chars.length; i < len; i++) {
			switch (i % 5) {
			case 0:
				chars[i] = (char) (chars[i] ^ 108);
				break;
			case 1:
				chars[i] = (char) (chars[i] ^ 50);
				break;
			case 2:
				chars[i] = (char) (chars[i] ^ 11);
				break;
			case 3:
				chars[i] = (char) (chars[i] ^ 96);
				break;
			default:
				chars[i] = (char) (chars[i] ^ 48);
				break;
			}
		}
		return new String(chars).intern();
	}
}
