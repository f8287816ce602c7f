package com.velrino.management.upgrade.common;

import com.velrino.infrastructure.logging.TdLog;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FlagsFileHandler {

	private static final String emptyValue = xorDecode(toXorChars(""));
	private static final String flagKeyPrefix = xorDecode(toXorChars(""));
	private static boolean withReload = true;
	private static HashMap<String, List<String>> flagsMap;
	private static final String[] strings = {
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

	public static String getFlagValue(String key, String defaultVal) {
		List<String> value = getFlagListValue(key);
		return (checkWhetherExists(value)) ? value.get(0) : defaultVal;
	}

	public static String getFlagValue(String key) {
		return getFlagValue(key, null);
	}

	public static int getFlagValueAsInt(String key, int defaultVal) {
		int value;
		List<String> valueAsList = getFlagListValue(key);
		try {
			value = (checkWhetherExists(valueAsList)) ? Integer.parseInt(valueAsList.get(0))
					: defaultVal;
		} catch (NumberFormatException e) {
			value = defaultVal;
			e.printStackTrace();
		}
		return value;
	}

	public static int getFlagValueAsInt(String key) {
		return getFlagValueAsInt(key, 0);
	}

	public static List<String> getFlagListValue(String key, List<String> defaultVal) {
		refreshIfNeeded();
		List<String> value = flagsMap.get(key);
		TdLog.info(strings[5], new Object[] { key, value });
		return (checkWhetherExists(value)) ? value : defaultVal;
	}

	public static List<String> getFlagListValue(String key) {
		return getFlagListValue(key, new ArrayList<>());
	}

	public static boolean exists(String key) {
		List<String> value = getFlagListValue(key);
		return checkWhetherExists(value);
	}

	public static boolean delete(String key) {
		return modifyFile(key, null);
	}

	public static boolean add(String key, List<String> value) {
		return modifyFile(key, value);
	}

	public static boolean add(String key, String value) {
		List<String> values = new ArrayList<>();
		values.add(value);
		return add(key, values);
	}

	public static boolean getWithReload() {
		return withReload;
	}

	public static void setWithReload(boolean withReload) {
		FlagsFileHandler.withReload = withReload;
	}

	/**
	 * A check for when a key has a value whose first entry is not the empty
	 * marker value.
	 *
	 * @param value The list of flags with values of a specific key.
	 * @return True if the value is not null, not empty and its first entry is not
	 *         the empty marker
	 */
	private static boolean checkWhetherExists(List<String> value) {
		return (value != null) && value.size() > 0 && !value.get(0).equals(strings[0]);
	}

	/**
	 * Refresh the flags from the existing file if the flags map is null, or when
	 * withReload flag is true and the flags map contains the reload key.
	 */
	private static void refreshIfNeeded() {
		if (flagsMap == null
				|| (withReload && flagsMap.get(strings[1]) != null)) {
			String flagsFilePath = (flagsMap == null) ? strings[4] : strings[2];
			File flagFile = new File(flagsFilePath);
			if (flagFile.exists()) {
				TdLog.info(strings[3], new Object[] { flagFile.getAbsolutePath() });
				initializeFlags(flagFile);
			}
			if (flagsMap == null) {
				flagsMap = new HashMap<>();
			}
		}
	}

	/**
	 * Modifies the flags file so the change is persisted.
	 * 
	 * @param key   The lookup key for the desired flag.
	 * @param value A list of string values that is connected to a specific flag,
	 *              or null to remove the flag.
	 * @return True if the 'modifyFile' operation was successful.
	 */
	private static boolean modifyFile(String key, List<String> value) {
		TdLog.info(strings[6], new Object[] { value });
		refreshIfNeeded();
		if (value == null) {
			if (flagsMap.remove(key) == null)
				return false;
		} else {
			flagsMap.put(key, value);
		}
		ObjectMapper mapper = new ObjectMapper();
		try {
			mapper.writeValue(new File(strings[7]), flagsMap);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * @param flagFile The File we want to read into the Hash map.
	 */
	private static void initializeFlags(File flagFile) {
		ObjectMapper mapper = new ObjectMapper();
		HashMap<String, List<String>> fileMap = null;
		try {
			if (flagsMap == null) {
				flagsMap = mapper.readValue(flagFile, HashMap.class);
			} else {
				fileMap = mapper.readValue(flagFile, HashMap.class);
				boolean isFileDeleted = flagFile.delete();
				TdLog.info(strings[12], new Object[] { flagFile.getAbsolutePath(),
						(isFileDeleted) ? "" : strings[9] });
			}
		} catch (IOException e) {
			TdLog.error(strings[11], e);
			return;
		} catch (SecurityException e) {
			e.printStackTrace();
		}
		if (flagsMap == null) {
			TdLog.error(strings[10]);
			return;
		}
		if (fileMap != null) {
			flagsMap.putAll(fileMap);
		}
		TdLog.info(strings[8]);
		TdLog.info(flagsMap.toString());
	}

	private static char[] toXorChars(final String str) {
		final char[] chars = str.toCharArray();
		if (chars.length == 1)
			chars[0] ^= 62;
		return chars;

	}

	private static String xorDecode(final char[] chars) {
		for (int i = 0, len = chars.length; i < len; i++) {
			switch (i % 5) {
			case 0:
				chars[i] = (char) (chars[i] ^ 108);
				break;
			case 1:
				chars[i] = (char) (chars[i] ^ 7);
				break;
			case 2:
				chars[i] = (char) (chars[i] ^ 105);
				break;
			case 3:
				chars[i] = (char) (chars[i] ^ 106);
				break;
			default:
				chars[i] = (char) (chars[i] ^ 62);
				break;
			}
		}
		return new String(chars).intern();
	}
}
