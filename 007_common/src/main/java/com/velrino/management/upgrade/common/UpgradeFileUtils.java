/*
 * Static helpers for upgrade work: deleting and creating directories, building timestamped output
 * paths, packing a directory tree into a gzip-compressed tar, reading file sizes, setting POSIX
 * permissions, collecting debug logs through an external utility, and measuring folder and
 * partition sizes through shell commands. Log messages, format patterns and commands are looked up
 * by index in a static string table built once at class load. The two collaborator fields are
 * static but set through instance setters, so collectLogFiles works only after both setters have
 * run on some instance. Shell commands go through runCommand, which returns null on any failure,
 * and callers turn that null into 0 or an empty map.
 */
package com.velrino.management.upgrade.common;

import com.velrino.infrastructure.logging.TdLog;
import com.velrino.management.coresvc.NewUpgradeManager;
import com.velrino.management.mgmt_blade.objects.DomainUtils;
import com.google.common.base.Strings;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.cxf.common.util.StringUtils;

public class UpgradeFileUtils {
	/**
	 * Shared by every static call and null until setMigrateUtils runs; collectLogFiles
	 * dereferences it to find the upgrade tools path.
	 */
	private static MigrateUtils migrateUtils;
	/**
	 * Read only by the two-argument collectLogFiles overload to look up the server version; null
	 * until setNewUpgradeManager runs.
	 */
	private static NewUpgradeManager upgradeManager;

	/**
	 * Deletes the directory recursively. A missing path returns quietly, while an IOException is
	 * logged and rethrown unchecked, with the path and message in the exception text.
	 */
	public static void cleanDirectory(String directoryPath) {
		if (!Files.exists(Paths.get(directoryPath))) { return; }
		TdLog.info(strings[7], directoryPath);
		try {
			FileUtils.deleteDirectory(new File(directoryPath));
		} catch (IOException e) {
            TdLog.error(strings[6], directoryPath, e.getMessage());
            e.printStackTrace();
            throw new RuntimeException(strings[5] + directoryPath +
            strings[8] + e.getMessage());
        }
	}

    // Decodes an XOR-obfuscated string literal.
    private static String xorDecode(char[] strData) {
        // chars is the caller's array, changed in place; toCharBuffer hands over a fresh array on
        // each call, so no buffer is shared between calls.
        char[] chars = strData;
        int len = chars.length;
        int i = 0;
        while (i < len) {
            char myChar = chars[i];
            // The key depends on the index modulo 5. For example, index 7 gives 7 % 5 = 2 and uses
            // 'r', while index 4 falls to the default and uses '\r'. Applying the same XOR twice
            // restores a char.
            switch (i % 5) {
            case 0:
                chars[i] = (char) (myChar ^ 'Z');
                break;
            case 1:
                chars[i] = (char) (myChar ^ 6);
                break;
            case 2:
                chars[i] = (char) (myChar ^ 'r');
                break;
            case 3:
                chars[i] = (char) (myChar ^ '*');
                break;
            default:
                chars[i] = (char) (myChar ^ '\r');
                break;
            }
            i++;
        }
        // intern makes equal results share one canonical String instance.
        return new String(chars).intern();
    }

    /**
     * Input of length one is XORed with 13 here, and xorDecode then XORs index 0 again with 'Z'.
     * Longer input passes through unchanged, and empty input gives an empty array.
     */
    private static char[] toCharBuffer(String str) {
        char[] strCharArray = str.toCharArray();
        if (strCharArray.length == 1) {
            strCharArray[0] ^= 13;
        }
        return strCharArray;
    }

	public static final String SHARED_CONSTANT = xorDecode(toCharBuffer(""));

	/**
	 * Built once during class initialization. Every method below reads from it by fixed index, up
	 * to 45, so entries must not be reordered.
	 */
	private static final String[] strings = {
            xorDecode(toCharBuffer("")),
            xorDecode(toCharBuffer("")),
            xorDecode(toCharBuffer("")),
            xorDecode(toCharBuffer("")),
            xorDecode(toCharBuffer("")),
            xorDecode(toCharBuffer("")),
            xorDecode(toCharBuffer("")),
            xorDecode(toCharBuffer("")),
            xorDecode(toCharBuffer("")),
            xorDecode(toCharBuffer("")),
            xorDecode(toCharBuffer("")),
            xorDecode(toCharBuffer("")),
            xorDecode(toCharBuffer("")),
            xorDecode(toCharBuffer("")),
            xorDecode(toCharBuffer("")),
            xorDecode(toCharBuffer("")),
            xorDecode(toCharBuffer("")),
            xorDecode(toCharBuffer("")),
            xorDecode(toCharBuffer("")),
            xorDecode(toCharBuffer("")),
            xorDecode(toCharBuffer("")),
            xorDecode(toCharBuffer("")),
            xorDecode(toCharBuffer("")),
            xorDecode(toCharBuffer("")),
            xorDecode(toCharBuffer("")),
            xorDecode(toCharBuffer("")),
            xorDecode(toCharBuffer("")),
            xorDecode(toCharBuffer("")),
            xorDecode(toCharBuffer("")),
            xorDecode(toCharBuffer("")),
            xorDecode(toCharBuffer("")),
            xorDecode(toCharBuffer("")),
            xorDecode(toCharBuffer("")),
            xorDecode(toCharBuffer("")),
            xorDecode(toCharBuffer("")),
            xorDecode(toCharBuffer("")),
            xorDecode(toCharBuffer("")),
            xorDecode(toCharBuffer("")),
            xorDecode(toCharBuffer("")),
            xorDecode(toCharBuffer("")),
            xorDecode(toCharBuffer("")),
            xorDecode(toCharBuffer("")),
            xorDecode(toCharBuffer("")),
            xorDecode(toCharBuffer("")),
            xorDecode(toCharBuffer("")),
            xorDecode(toCharBuffer("")) };

	/**
	 * Joins prefix, separator, current time and a trailing separator using the strings[20] format
	 * and the strings[21] date pattern. A new formatter is made on each call because
	 * SimpleDateFormat instances must not be shared across threads.
	 */
	public static String getOutputDirName(String outputDirPrefix) {
		SimpleDateFormat dateTimeURLFormat = new SimpleDateFormat(strings[21]);

		return String
				.format(strings[20], outputDirPrefix,
						File.separator, dateTimeURLFormat.format(new Date()),
						File.separator);
	}

	/**
	 * Rejects an empty name, and a null name fails on isEmpty. createDirectories also makes
	 * missing parents. The final check throws when the path exists but is not a writable
	 * directory, for example a plain file.
	 */
	public static void createDirectoryIfDoesNotExist(String outputDirName)
			throws IOException {
		if(outputDirName.isEmpty()){
			throw new RuntimeException(strings[34]);
		}
		
		Path dirPath = Paths.get(outputDirName);
		if (!Files.exists(dirPath)) {
			Files.createDirectories(dirPath);
		}

		if (!Files.isDirectory(dirPath) || !Files.isWritable(dirPath)) {
			throw new RuntimeException(strings[33] + outputDirName + "");
		}
	}

	/**
	 * The streams stack as file, buffer, gzip, tar. GNU long-file mode allows entry names over 100
	 * characters, and star big-number mode allows entries larger than the classic octal size
	 * field. finish writes the tar end-of-archive records before the streams close.
	 */
	public static void createTarGz(String src, String dest) throws IOException {
		FileOutputStream fOut = new FileOutputStream(new File(dest));
		BufferedOutputStream bOut = new BufferedOutputStream(fOut);
		GzipCompressorOutputStream cOut = new GzipCompressorOutputStream(bOut);
		TarArchiveOutputStream tarOut = new TarArchiveOutputStream(cOut);
		tarOut.setLongFileMode( TarArchiveOutputStream.LONGFILE_GNU );
		tarOut.setBigNumberMode( TarArchiveOutputStream.BIGNUMBER_STAR );            

		// The root call passes an empty base; the recursion builds the base for each deeper level
		// from the parent's entry name.
		addFileToTarGz(tarOut, src, "", true);

		tarOut.finish();

		tarOut.close();
		cOut.close();
		bOut.close();
		fOut.close();
	}

    /**
     * Writes one entry for path and then recurses into it if it is a directory. Each child gets
     * the parent's entryName plus a literal suffix as its base, so names grow one directory level
     * per call.
     */
    private static void addFileToTarGz( TarArchiveOutputStream tOut,
            String path, String base,
            boolean isRoot )
            throws IOException {
        File f = new File(path);
        String entryName = "";
        if (isRoot) {
            // Only the root entry name comes from relativizing the given path against its own
            // absolute form; other entries use base plus the file name.
            Path srcPath = Paths.get(f.getAbsolutePath());
            entryName = Paths.get(path).relativize(srcPath).toString();
        } else {
            entryName = base + f.getName();
        }
        
        if(entryName.startsWith("")){
        	entryName = entryName.substring(1, entryName.length());
        }
        
        if(entryName.isEmpty()){ entryName = ""; }        
        
        // This constructor copies size, mode, modification time and the directory flag from the
        // file on disk.
        TarArchiveEntry tarEntry = new TarArchiveEntry(f, entryName);

        tOut.putArchiveEntry(tarEntry);

        TdLog.debug(strings[32], entryName, isRoot);
        
        // A file's bytes must be copied between putArchiveEntry and closeArchiveEntry. A directory
        // entry carries no data, so it is closed at once.
        if (f.isFile()) {
            FileInputStream fis = new FileInputStream(f);
            IOUtils.copy(fis, tOut);
            fis.close();
            tOut.closeArchiveEntry();
            TdLog.debug(strings[30], path);
        } else {
            TdLog.debug(strings[31], path);
            tOut.closeArchiveEntry();
            // listFiles returns null for an I/O error or for something that is not a directory, so
            // the check skips children then. The order of the entries it returns is not specified.
            File[] children = f.listFiles();
			if (children != null) {
				for (File child : children) {
					addFileToTarGz(tOut, child.getAbsolutePath(), entryName
							+ "", false);
				}
			}
        }

    }

	/**
	 * Integer division truncates. For example, 3,145,727 bytes / 1,048,576 gives 2, and anything
	 * under 1 MiB gives 0. A missing file gives -1, so callers can tell it apart from an empty
	 * file.
	 */
	public static long fileSizeInMB(String fileAbsolutePath) {
		File file = new File(fileAbsolutePath);
		long fileSizeMB = -1;
		if (file.exists()) {
			fileSizeMB = file.length() / (1024 * 1024);
		}

		return fileSizeMB;
	}

	/**
	 * Replaces the whole permission set: any permission not passed is removed, and passing none
	 * clears them all. Duplicates collapse in the set. A non-POSIX file system makes
	 * setPosixFilePermissions throw.
	 */
	public static void setPermissionsForFile(String filePath,
			PosixFilePermission... permissions) throws IOException {
		Path vManagePath = Paths.get(filePath);

		Set<PosixFilePermission> perms = new HashSet<PosixFilePermission>(
				permissions.length);

		for (int i = 0; i < permissions.length; i++) {
			perms.add(permissions[i]);
		}
		Files.setPosixFilePermissions(vManagePath, perms);
	}

	/**
	 * Uses the injected manager for the version; throws NullPointerException if
	 * setNewUpgradeManager was never called.
	 */
	public static void collectLogFiles(String dirPath, boolean includeHtml) {
		String newUpgradeServerVersion = upgradeManager.getServerVersion();
		collectLogFiles(dirPath, newUpgradeServerVersion, includeHtml);
	}
	/**
	 * Takes the location from the first line of a file, or else from a freshly computed name that
	 * is not saved to disk. It then runs the folder utility from the version's tools path with
	 * that location and an HTML flag. Failures are logged rather than thrown, and the closing info
	 * log always runs.
	 */
	public static void collectLogFiles(String dirPath, String newUpgradeServerVersion, boolean includeHtml) {

		// try reading the debug logs location from a file
		String debugLogsLocation = null;

		try {
			BufferedReader reader = new BufferedReader(new FileReader(strings[37]));
			debugLogsLocation = reader.readLine();
			reader.close();
		} catch (IOException e) {
			TdLog.warn(strings[40]);
		}

		// readLine gives null for an empty file, so an empty file and a read failure both land
		// here.
		if (StringUtils.isEmpty(debugLogsLocation)) {
			debugLogsLocation = UpgradeFileUtils.createDebugLogsLocationFile(dirPath, false);
		}

		TdLog.info(strings[36]);
		try {
			String cmdRunfolderUtility = Paths.get(
					migrateUtils
							.getUpgradeToolsPath(newUpgradeServerVersion),
							strings[41], strings[39])
					.toString();
			// The array form of exec runs the program without a shell, so the location is passed
			// as one argument and is not split or expanded.
			Process process = Runtime.getRuntime().exec(
					new String[] {
							cmdRunfolderUtility,
							debugLogsLocation,
							includeHtml ? "" : ""});

			// Blocks with no timeout until the utility exits; its exit code is not read.
			process.waitFor();
		} catch (Exception e) {
			TdLog.error(strings[35], debugLogsLocation);
		}

		TdLog.info(strings[38], debugLogsLocation);
	}

	/**
	 * Saves a newly computed location to disk so that a later collectLogFiles call reads it back
	 * instead of making a new one.
	 */
	public static void createDebugLogsLocationFile(String dirPath) {
		UpgradeFileUtils.createDebugLogsLocationFile(dirPath, true);
	}

	/**
	 * The name is strings[10], dirPath, a literal, the timestamp and strings[11], in that order.
	 * append=false overwrites any earlier file. If the write fails, a warning is logged and the
	 * name is still returned.
	 */
	private static String createDebugLogsLocationFile(String dirPath, boolean shouldSaveFileToDisk) {
		SimpleDateFormat sdf = new SimpleDateFormat(strings[13]);
		Date date = new Date();

		String nameString = strings[10] + dirPath + "" + sdf.format(date)
			+ strings[11];

		if (shouldSaveFileToDisk) {
			FileWriter debug_logs_stream = null;
			try {
				debug_logs_stream = new FileWriter(strings[12], false);
				BufferedWriter java_writer = new BufferedWriter(debug_logs_stream);
				java_writer.write(nameString);
				java_writer.close();
			} catch (IOException e) {
				TdLog.warn(strings[9]);
			}
		}

		return nameString;
	}

	/**
	 * If the source file exists, its lines are appended to the target when the target exists, or
	 * the file is copied when it does not. The source is then deleted in both cases, and
	 * forceDelete throws if the deletion fails.
	 */
	private static void copyCpdiagDataFileToVarLog() throws IOException {
		String cpdiagFilePath = System.getenv(strings[15]) + strings[16];
		File cpdiagLogFile = new File(cpdiagFilePath);
		if (cpdiagLogFile.exists()) {
			TdLog.debug(strings[17]);
			
			String varLogPath = strings[19];
			File varLogFiles = new File(varLogPath);
			if (varLogFiles.exists()) {
				TdLog.debug(strings[18]);
				appendFiles(cpdiagFilePath, varLogPath);
			}
			else{
				TdLog.debug(strings[14]);
				FileUtils.copyFile(cpdiagLogFile, varLogFiles);
			}
			FileUtils.forceDelete(cpdiagLogFile);
		}
	}

	/**
	 * Copies line by line, so line endings become the platform separator and a final newline is
	 * added even if the source had none.
	 */
	private static void appendFiles(String srcPath, String dstPath)
			throws IOException {
		BufferedWriter java_writer = null;

		java_writer = new BufferedWriter(new FileWriter(dstPath, true));
		String line = null;

		BufferedReader java_reader = new BufferedReader(
				new FileReader(srcPath));

		while ((line = java_reader.readLine()) != null) {
			java_writer.write(line);
			java_writer.newLine();
		}

		java_reader.close();
		java_writer.close();
	}

	/**
	 * The instance setter writes a static field, so the most recently configured instance decides
	 * the value for every static caller.
	 */
	public void setMigrateUtils(MigrateUtils migrateUtils) {
		UpgradeFileUtils.migrateUtils = migrateUtils;
	}

	public void setNewUpgradeManager(NewUpgradeManager upgradeManager) {
		UpgradeFileUtils.upgradeManager = upgradeManager;
	}
	
	/**
	 * In multi-domain mode the command gets a prefix built from an environment variable and the
	 * quoted context. The output is read as a number and divided by 1024, so "5120" gives 5. A
	 * failed command gives 0, and non-numeric output throws NumberFormatException.
	 */
	public static Long runFolderSizeCommandAndGet(String context, String folderName) {
		String fullCmd = "";		
		
		if(DomainUtils.isMultiDomain()){
			fullCmd += String.format(strings[45], System.getenv(strings[43]));
			fullCmd += String.format(strings[42], shellQuote(context));			
		}
		
		fullCmd += String.format(strings[44], shellQuote(folderName));

		CommandExec.CommandExecResult result = runCommand(fullCmd, 2);

		if (result != null) {
			return Long.parseLong(result.getOutput()) / 1024;
		} else {
			return 0L;
		}
	}

	/**
	 * Wraps the value in single quotes and turns each embedded quote into close, escaped quote,
	 * reopen: it's becomes 'it'\''s'. Null becomes the empty quoted string ''.
	 */
	private static String shellQuote(String value) {
		if (value == null) {
			return "''";
		}
		return "'" + value.replace("'", "'\\''") + "'";
	}

	public static HashMap<String, Long> getPartitionsRequiredSpacesSize() {
		String fullCommand = strings[28];

		HashMap<String, Long> requiredSpaces = new HashMap<String, Long>();

		CommandExec.CommandExecResult result = runCommand(fullCommand, 2);

		if (result == null) {
			return requiredSpaces;
		}

		// With limit 3, the third piece holds all remaining text, so only the first two pieces are
		// reliably single lines.
		String[] outputLines = result.getOutput().split(strings[25], 3); // split into maximum three strings. with this in mind each line must seperate the values with single space char
		for (String line : outputLines) {
			if((Strings.isNullOrEmpty(line) || line.indexOf(' ') < 0)){
				continue;
			}
			// Limit 2 keeps everything after the first space in splitLine[1]; the earlier indexOf
			// check guarantees there are two parts.
			String[] splitLine = line.split(" ", 2);
			if( splitLine[0].contains(strings[29]) &&
				splitLine.length > 1) {
				// replaceAll treats strings[26] as a regex; whatever is left must parse as a long
				// or NumberFormatException escapes.
				requiredSpaces.put(strings[24], Long.parseLong(splitLine[1].replaceAll(strings[26], "")));
			}
			else if( splitLine[0].contains(strings[22]) &&
				splitLine.length > 1) {
				requiredSpaces.put(strings[27], Long.parseLong(splitLine[1].replaceAll(strings[23], "")));
			}
		}

		return requiredSpaces;
	}

	/**
	 * Runs the command as the last argument after strings[0] and strings[1]. A result is returned
	 * only for exit code 0 with non-empty output. A non-zero exit, empty output or any Throwable,
	 * timeouts included, is logged and gives null.
	 */
	private static CommandExec.CommandExecResult runCommand(String command,
			int commandTimeout) {

		CommandExec.CommandExecResult result = null;
		try {
			CommandExec command1 = new CommandExec(
					new String[] {
						strings[0],
						strings[1],
						command },
					true);
			result = command1.run(false, commandTimeout);

			TdLog.info(strings[2], result.getOutput(),
					result.getErrorOutput(), result.getExitCode());

			if (result.getExitCode() == 0 && !Strings.isNullOrEmpty(result.getOutput())) { return result; }

			TdLog.error(strings[3], command,
					result.getOutput(), result.getExitCode());
			
		} catch (Throwable t) {
			TdLog.error(strings[4], command, t);
		}
		return null;
	}
}
