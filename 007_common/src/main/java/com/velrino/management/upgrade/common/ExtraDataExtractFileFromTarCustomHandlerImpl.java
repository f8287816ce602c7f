/*
 * Imports custom extra data whose file sits inside a tar.gz archive. It resolves the handler as
 * the parent does and extracts the entry file into a working folder beside the archive. It then
 * calls the handler's importHandler with a path under that folder and, for archive input, clears
 * the working directory afterwards. When the source is already a directory, nothing is extracted
 * and the handler reads from under that directory instead. Export and the string-path import come
 * from ExtraDataCustomHandlerImpl, and the same swap and restore of the context class loader wraps
 * the import.
 */
package com.velrino.management.upgrade.common;

import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.infrastructure.utils.TarGzArchiver;
import com.velrino.management.is.exceptions.CpmGeneralException;
import com.velrino.management.upgrade.itf.ExtraDataCustomHandler;
import com.velrino.management.upgrade.itf.ImportFromTgzExtenderExtraDataHandler;
import com.velrino.management.upgrade.objects.ExtraData;
import com.velrino.management.upgrade.objects.ExtraDataExtractFileFromTarCustom;
import com.velrino.management.upgrade.objects.ExtraDataObject;

import java.io.File;
import java.io.IOException;

/**
 * Extends ExtraDataCustomHandler by adding a step- extract the file from the
 * TGZ tarball and put it inside a dir with the file name, so it is compatible
 * to {@link ExtraDataCustomHandler#importHandler(String, CPUUID)} (so it would
 * find the folder)
 *
 */
public class ExtraDataExtractFileFromTarCustomHandlerImpl extends ExtraDataCustomHandlerImpl
        implements ImportFromTgzExtenderExtraDataHandler {


    /**
     * The four-argument form forwards -1 as the fileOffset to the five-argument form.
     */
    @Override
    public <T extends ExtraDataObject> T importHandler(ExtraData extraData, File source, String src,
            CPUUID domainGuid) {
        return importHandler(extraData, source, src, domainGuid, -1);
    }

    @Override
    public <T extends ExtraDataObject> T importHandler(ExtraData extraData, File source, String src, CPUUID domainGuid,
            int fileOffset) {
        // Only ExtraDataExtractFileFromTarCustom is accepted; because it is passed to
        // getExtraDataCustomHandler, it is also an ExtraDataCustom, so the handler is resolved by
        // class name in the same way.
        if (!(extraData instanceof ExtraDataExtractFileFromTarCustom)) {
            throw new CpmGeneralException(messages[6], null,
                    String.format(messages[2], extraData.getClass().getName()));
        }
        ExtraDataExtractFileFromTarCustom extraDataExtractFileFromTarCustom = (ExtraDataExtractFileFromTarCustom) extraData;

        ExtraDataCustomHandler extraDataCustomHandler = getExtraDataCustomHandler(extraDataExtractFileFromTarCustom);

        ClassLoader currentClassLoader = Thread.currentThread().getContextClassLoader();

        Thread.currentThread().setContextClassLoader(applicationContext.getClassLoader());
        // name of the temporary directory to clear, depending on how the import ended
        String tempDirName = messages[5];
        // The entry path inside the archive is src, a separator and the file name; for example,
        // "data" and "x.json" give "data/x.json" on a system whose separator is "/".
        try {
            // When the source is a directory the file is already extracted there
            extractFileFromTar(source, src + File.separator + extraDataExtractFileFromTarCustom.getFileName(),
                    fileOffset);

            // Directory input is read from under messages[4] inside source, while archive input is
            // read from messages[0] and messages[7] under the archive's parent folder.
            if (source.isDirectory()) {
                ExtraDataObject result = extraDataCustomHandler.importHandler(
                        source.getAbsolutePath() + File.separator + messages[4] + File.separator
                                + extraDataExtractFileFromTarCustom.getFileName(),
                        domainGuid);
                tempDirName = messages[1];
                return (T) result;
            } else {
                ExtraDataObject result = extraDataCustomHandler.importHandler(source.getParentFile().getAbsolutePath() + File.separator
                        + messages[0] + File.separator + messages[7] + File.separator
                        + extraDataExtractFileFromTarCustom.getFileName(),
                        domainGuid);
                tempDirName = messages[3];
                return (T) result;
            }
        } finally {
            // Only archive input is cleaned, because a directory source belongs to the caller; the
            // class loader is restored after the cleaning.
            if (!source.isDirectory()) {
                // clear the temporary directory
                UpgradeFileUtils.cleanDirectory(new File(source.getParentFile(), tempDirName).getAbsolutePath());
            }
            Thread.currentThread().setContextClassLoader(currentClassLoader);
        }
    }

    /**
     * Returns the File for the working folder joined with srcFilePath, and it is built whether or
     * not anything was extracted.
     */
    private File extractFileFromTar(File input, String srcFilePath, int fileOffset) {
        TdLog.info(messages[8], srcFilePath, input);
        File tmpFolder;
        // Directory input is used as the folder as it stands, and both extraction calls below are
        // skipped for it.
        if (input.isDirectory()) {
            tmpFolder = input;
        } else {
            // Archive input is extracted into the messages[9] folder beside the archive file.
            tmpFolder = new File(input.getParentFile(), messages[9]);
        }
        String destDir = new StringBuilder(tmpFolder.getPath()).append(File.separator).append(srcFilePath).toString();
        try {
            if (!input.isDirectory()) {
                // The overload that takes an offset is tried first; an IOException from it is
                // wrapped with messages[13] and the entry path.
                TarGzArchiver.extractFileFromTar(input, srcFilePath, tmpFolder, fileOffset);
            }
        } catch (IOException e) {
            throw new CpmGeneralException(messages[10], null, messages[13] + srcFilePath, e);
        } catch (NoSuchMethodError ignore) {
            // fall back to the archiver method without the file offset
            ignore.printStackTrace();
            // A NoSuchMethodError arises when the TarGzArchiver present at run time has no
            // overload that takes an offset; the retry drops fileOffset, and its IOException is
            // wrapped with messages[12].
            try {
                if (!input.isDirectory()) {
                    TarGzArchiver.extractFileFromTar(input, srcFilePath, tmpFolder);
                }
            } catch (IOException e) {
                throw new CpmGeneralException(messages[11], null, messages[12] + srcFilePath, e);
            }
        }
        return new File(destDir);
    }
    /**
     * Decoded once at class load; the code above picks each entry by index.
     */
    private static final String[] messages = {xorDecode(stringToChars("")), xorDecode(stringToChars("")),
            xorDecode(stringToChars("")),
            xorDecode(stringToChars("")), xorDecode(stringToChars("")), xorDecode(stringToChars("")),
            xorDecode(stringToChars("")), xorDecode(stringToChars("")),
            xorDecode(stringToChars("")),
            xorDecode(stringToChars("")), xorDecode(stringToChars("")), xorDecode(stringToChars("")),
            xorDecode(stringToChars("")), xorDecode(stringToChars(""))};

    /**
     * A one-character input gets an extra XOR with 0x78 before xorDecode runs.
     */
    private static char[] stringToChars(String string) {
        final char[] chars = string.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x78;
        }
        return chars;
    }
    /**
     * Each character is XORed with one of five keys chosen by its position modulo 5, and the
     * resulting string is interned.
     */
    private static String xorDecode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 37;
                    break;
                case 1:
                    key = 10;
                    break;
                case 2:
                    key = 116;
                    break;
                case 3:
                    key = 50;
                    break;
                default:
                    key = 120;
                    break;
            }
            chars[i] ^= key;
        }
        return new String(chars).intern();
    }
}
