/*
 * Exports and imports one settings file and reconciles a single numeric setting in it. The file
 * path is always the value of an environment variable joined to a suffix from the string table.
 * Export copies the file to the given path, but only for the system domain and only outside the
 * "Export Domain" task. Import copies the given file over the local path unless the IS_MAAS_ON
 * question is true or the source is missing, then runs setTheGreaterValue, so a local value larger
 * than the copied one is written back. The two services must be injected through the setters
 * before either handler runs.
 */
package com.velrino.management.upgrade.common;

import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.coresvc.CpprodUtilsSvc;
import com.velrino.management.is.cpprod.CpprodUtils;
import com.velrino.management.objects_constants.ObjectsConstants.Domains;
import com.velrino.management.upgrade.itf.DomainMigrateSvc;
import com.velrino.management.upgrade.itf.ExtraDataCustomHandler;
import com.velrino.management.upgrade.objects.ExtraDataInputObject;
import com.velrino.management.upgrade.objects.ExtraDataObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.aspectj.util.FileUtil;

/**
 * Import always returns null, because the copy itself is the whole effect; callers get no data
 * object back.
 */
public class ExtraDataPersonalizedServerSettingsHandler implements ExtraDataCustomHandler
{
    /**
     * Used only on export, to tell whether the "Export Domain" task is running.
     */
    private DomainMigrateSvc domainMigrateSvc;
    /**
     * Used only on import, to ask the IS_MAAS_ON question for the system domain.
     */
    private CpprodUtilsSvc cpprodUtilsSvc;

    @Override
    public <T extends ExtraDataInputObject > void exportHandler(String exportFolderPath, CPUUID domainCpuuid, T inputObj)
    {
        // * the settings file is exported only for the system domain
        if(!domainCpuuid.equals(Domains.SYSTEM_DOMAIN))
        {
            // Any other domain returns without touching files, so a run that loops over several
            // domains copies the file once at most.
            return; // ->
        }
        
        if(this.domainMigrateSvc.isDuringExportDomainTask())
        {
            // * no files are copied during the "Export Domain" task
        	TdLog.info(stringTable[28]);
        }
        else
        {
            copyServerSettingsFileToFolder(exportFolderPath);
        }
    }

    private void copyServerSettingsFileToFolder(String exportFolderPath)
    {
        // System.getenv returns null for an unset variable, and string concatenation then gives
        // "null" followed by the suffix, which will not exist and so takes the debug-and-return
        // branch below.
        String linuxPersonalizedServerSettingsFile = System.getenv(stringTable[22]) + stringTable[19];
        File existingSettingsFile = new File(linuxPersonalizedServerSettingsFile);
        
        if(existingSettingsFile == null  ||  !existingSettingsFile.exists())
        {
        	TdLog.debug(stringTable[18]);
            return; // ->
        }
        
        // The export path is used as the destination file itself, not as a folder to copy into.
        File exportedFile = new File(exportFolderPath);
        try
        {
            // A failed copy is only logged below and never rethrown, so the export task carries on
            // without the file.
            FileUtil.copyFile(existingSettingsFile, exportedFile);
            
            TdLog.info(stringTable[20], existingSettingsFile.getAbsolutePath());
        }
        catch(IOException ex)
        {
        	TdLog.warn(stringTable[21], exportedFile);
        }
    }

    @Override
    public <T extends ExtraDataObject > T importHandler(String importFolderPath, CPUUID domainCpuuid)
    {
    	TdLog.info(stringTable[6]);
        
        File fileToImport = new File(importFolderPath);
        String linuxPersonalizedServerSettingsFile = System.getenv(stringTable[13]) + stringTable[14];
        File fileToOverwrite = new File(linuxPersonalizedServerSettingsFile);
        
        // Stays false when the query throws, since the catch below logs any Throwable and lets the
        // import go on as if the question were false.
        boolean isMaasOn = false;
        try
        {
            isMaasOn = this.cpprodUtilsSvc.isTrue(Domains.SYSTEM_DOMAIN, CpprodUtils.Question.IS_MAAS_ON);
        }
        catch(Throwable thr)
        {
        	TdLog.warn(stringTable[8], thr);
        }
        
        // When the answer is true, the import leaves the local file untouched and skips the
        // reconciliation as well.
        if(isMaasOn)
        {
        	TdLog.info(stringTable[9]);
            return null; // ->
        }
        
        // A missing import file means there is nothing to restore, so the local file and its
        // setting stay as they are.
        if(fileToImport == null || !fileToImport.exists())
        {
        	TdLog.info(stringTable[10]);
            return null; // ->
        }
        
        // Overwrites the local file with the imported one; on an IOException the warning is logged
        // and execution still reaches setTheGreaterValue.
        try
        {
            FileUtil.copyFile(fileToImport, fileToOverwrite);
            TdLog.info(stringTable[11], fileToImport.getAbsolutePath());
        }
        catch(IOException ex)
        {
        	TdLog.warn(stringTable[7], linuxPersonalizedServerSettingsFile);
        }
        
        // Runs after the copy, so fileToOverwrite now holds the imported contents when the copy
        // succeeded.
        setTheGreaterValue(stringTable[12], fileToOverwrite);
        
        // * there is no need to import anything, since copying was done already
        return null;
    }

    // ***
    // * The method will set the greater value beetween the value in the migrated file
    // * and the current file.
    // ***
    private void setTheGreaterValue(String searchKey, File fileToOverwrite)
    {
        // Values are read from this file and from fileToOverwrite. The first is the "existing"
        // side, and the second is the file that may be rewritten.
        final String linuxPersonalizedServerSettingsFile = System.getenv(stringTable[2]) + stringTable[0];
        File existingSettingsFile = new File(linuxPersonalizedServerSettingsFile);
        
        String existingValueOfSetting = getValueFromFile(searchKey, existingSettingsFile);
        String exportedValueOfSetting = getValueFromFile(searchKey, fileToOverwrite);
        
        // null means fileToOverwrite could not be read, so there is nothing to compare or rewrite.
        if(exportedValueOfSetting == null)
        {
            return; // ->
        }
        
        // An empty string means no line in fileToOverwrite yields a value for the key, and that
        // case is logged and left alone.
        if(exportedValueOfSetting.equals(""))
        {
        	TdLog.info(stringTable[1], searchKey, fileToOverwrite.getAbsolutePath());
            return; // ->
        }
        
        // Without a usable value on the existing side, the value in fileToOverwrite is kept as it
        // is.
        if(existingValueOfSetting == null || existingValueOfSetting.equals(""))
        {
            return; // ->
        }
        
        TdLog.info(stringTable[5], searchKey, existingValueOfSetting, exportedValueOfSetting);
        
        // Both values are parsed as ints. A non-numeric match makes Integer.parseInt throw
        // NumberFormatException, which nothing in this class catches.
        int exportedValue = Integer.parseInt(exportedValueOfSetting);
        int existingValue = Integer.parseInt(existingValueOfSetting);
        
        // Only a strictly larger existing value is written. With existing 12 and exported 8, 12
        // replaces 8. With existing 5 and exported 8, or both 8, the file is not rewritten.
        if(existingValue > exportedValue)
        {
            boolean succeeded = writePropertyToFile(searchKey, existingValueOfSetting, fileToOverwrite);
            
            if(succeeded)
            {
            	TdLog.info(stringTable[4], fileToOverwrite.getAbsolutePath(), searchKey, existingValueOfSetting);
            }
            else
            {
            	TdLog.warn(stringTable[3], fileToOverwrite.getAbsolutePath(), searchKey, existingValueOfSetting);
            }
        }
    }

    // ***
    // * The method will set the newValueOfSetting to the line that starts with certain searchKey. other lines will stay untouched
    // ***
    private boolean writePropertyToFile(String searchKey, String newValueOfSetting, File fileToOverwrite)
    {
        // The whole new file content is built here in memory and written out only after every line
        // has been read.
        StringBuilder sb = new StringBuilder();
        try
        {
            BufferedReader reader = new BufferedReader(new FileReader(fileToOverwrite));
            String nextLine = null;
            while((nextLine = reader.readLine()) != null)
            {
                // Every line that starts with the key is rewritten, not just the first one, and
                // all other lines are copied through the stringTable[25] format.
                if(nextLine.startsWith(searchKey))
                {
                    Pattern valuePattern = Pattern.compile(stringTable[26]);
                    Matcher matcher = valuePattern.matcher(nextLine);
                    
                    if(matcher.find())
                    {
                        String factValue = matcher.group();
                        // replaceFirst changes only the first occurrence of the matched text in
                        // the line. It takes its first argument as a regular expression.
                        String newLine = nextLine.replaceFirst(factValue, newValueOfSetting);
                        sb.append(String.format(stringTable[24], newLine));
                    }
                    else
                    {
                        // A key line with no match aborts the whole rewrite before anything is
                        // written, so the file keeps its previous contents and false is returned.
                        reader.close(); // <-
                        return false; // ->
                    }
                }
                else
                {
                    sb.append(String.format(stringTable[25], nextLine));
                }
            }
            
            reader.close(); // <-
            
            // * now write the new config (including the updated line) to the file
            FileWriter writer = new FileWriter(fileToOverwrite);
            writer.write(sb.toString());
            writer.close(); // <-
            
            return true; // ->
        }
        catch(FileNotFoundException ex)
        {
        	TdLog.error(stringTable[23], fileToOverwrite.getAbsolutePath(), ex);
            return false; // ->
        }
        catch(IOException ex)
        {
        	TdLog.error(stringTable[27], fileToOverwrite.getAbsolutePath(), ex);
            return false; // ->
        }
    }

    /**
     * Returns the text of the first pattern match on a line starting with searchKey. It returns an
     * empty string when no line gives a match, and null when the file cannot be opened or read.
     */
    private String getValueFromFile(String searchKey, File requestedFile)
    {
        try
        {
            BufferedReader reader = new BufferedReader(new FileReader(requestedFile));
            String nextLine = null;
            while((nextLine = reader.readLine()) != null)
            {
                // Lines are matched by prefix, so any key that begins with searchKey also counts.
                if(nextLine.startsWith(searchKey))
                {
                    reader.close(); // <-
                    Pattern valuePattern = Pattern.compile(stringTable[17]);
                    Matcher matcher = valuePattern.matcher(nextLine);
                    
                    if(matcher.find())
                    {
                        return matcher.group(); // ->
                    }
                }
            }
            
            reader.close(); // <-
            return ""; // ->
        }
        catch(FileNotFoundException ex)
        {
        	TdLog.error(stringTable[15], requestedFile.getAbsolutePath(), ex);
        }
        catch(IOException ex)
        {
        	TdLog.error(stringTable[16], requestedFile.getAbsolutePath(), ex);
        }
        
        return null; // ->
    }

    public void setDomainMigrateSvc(DomainMigrateSvc domainMigrateSvc)
    {
        this.domainMigrateSvc = domainMigrateSvc;
    }

    public void setCpprodUtilsSvc(CpprodUtilsSvc cpprodUtilsSvc)
    {
        this.cpprodUtilsSvc = cpprodUtilsSvc;
    }

    /**
     * Built once when the class is initialized. Each index is used at a fixed place above, so
     * reordering the entries changes the paths, keys, patterns and log messages those places get.
     */
    private static final String stringTable[] =
        { decodeString(prepareChars(""))
        , decodeString(prepareChars(""))
        , decodeString(prepareChars(""))
        , decodeString(prepareChars(""))
        , decodeString(prepareChars(""))
        , decodeString(prepareChars(""))
        , decodeString(prepareChars(""))
        , decodeString(prepareChars(""))
        , decodeString(prepareChars(""))
        , decodeString(prepareChars(""))
        , decodeString(prepareChars(""))
        , decodeString(prepareChars(""))
        , decodeString(prepareChars(""))
        , decodeString(prepareChars(""))
        , decodeString(prepareChars(""))
        , decodeString(prepareChars(""))
        , decodeString(prepareChars(""))
        , decodeString(prepareChars(""))
        , decodeString(prepareChars(""))
        , decodeString(prepareChars(""))
        , decodeString(prepareChars(""))
        , decodeString(prepareChars(""))
        , decodeString(prepareChars(""))
        , decodeString(prepareChars(""))
        , decodeString(prepareChars(""))
        , decodeString(prepareChars(""))
        , decodeString(prepareChars(""))
        , decodeString(prepareChars(""))
        , decodeString(prepareChars(""))
        };

/**
 * A one-character input has that character XORed with 0x12 before decodeString runs. Longer or
 * empty inputs are passed through unchanged.
 */
private static char[] prepareChars(String s)
    {
    char[] chars = s.toCharArray();
    if(chars.length == 1)
        {
        chars[0] = (char)(((int)chars[0]) ^ 0x12);
        }
    return chars;
    }

// * decodes an entry of the string table with a repeating five-value key
private static String decodeString(char[] s)
{
 // The key depends only on the position modulo 5. For example, position 7 gives 7 % 5 = 2 and so
 // key 53, and position 10 gives 0 and so key 42.
 int len = s.length;
 for(int i = 0; i < len; i++)
 {
  int key;
  switch(i % 5)
  {
   case 0:
    key = 42;
    break;
   case 1:
    key = 62;
    break;
   case 2:
    key = 53;
    break;
   case 3:
    key = 122;
    break;
   default:
    key = 18;
    break;
  }
  s[i] = (char) (s[i] ^ key);
 }
 // Interning makes equal decoded entries share one String instance.
 return (new String(s)).intern();
}
}
