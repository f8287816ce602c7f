/*
 * Imports one query-type extra data entry from disk. The path-based importHandler checks that the
 * entry is an ExtraDataQuery and loads the class it names by reflection. performImport then
 * deserializes the JSON file named by the entry, found under inputPath, into that class and wraps
 * the results in an ExtraDataQueryObject. The File-based overload ignores its File and delegates,
 * and mdsUid is unused by both. Failures surface as CpmGeneralException with texts taken from
 * messages.
 */
package com.velrino.management.upgrade.ngmImport;

import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.infrastructure.utils.FileUtils;
import com.velrino.management.is.exceptions.CpmGeneralException;
import com.velrino.management.upgrade.common.MigrateExtraDataSvcImpl;
import com.velrino.management.upgrade.itf.ImportExtraDataHandler;
import com.velrino.management.upgrade.objects.ExtraData;
import com.velrino.management.upgrade.objects.ExtraDataObject;
import com.velrino.management.upgrade.objects.ExtraDataQuery;
import com.velrino.management.upgrade.objects.ExtraDataQueryObject;
import com.velrino.management.upgrade.objects.JsonUtils;

import java.io.File;

public class ImportExtraDataQueryHandler implements ImportExtraDataHandler {
   /**
    * The logger is registered under MigrateExtraDataSvcImpl, so entries from this handler appear
    * under that class's logger name.
    */
   private static final CPLogger logger = new CPLogger(MigrateExtraDataSvcImpl.class);
   /**
    * Decoded once at class initialization; indexes 3 and 4 serve the wrong-type error, 2, 5 and 6
    * the missing-class error, 0 and 1 the missing-file error.
    */
   private static final String[] messages = new String[]{
         fromXorChars(toXorChars("")),
         fromXorChars(toXorChars("")),
         fromXorChars(toXorChars("")),
         fromXorChars(toXorChars("")),
         fromXorChars(toXorChars("")),
         fromXorChars(toXorChars("")),
         fromXorChars(toXorChars(""))};

   public ExtraDataObject importHandler(ExtraData extraData, String inputPath, CPUUID mdsUid) {
      if (!(extraData instanceof ExtraDataQuery)) {
         // messages[4] is a format string given the actual class name; a null extraData fails
         // instanceof and then throws NullPointerException at getClass.
         throw new CpmGeneralException(messages[3], null, String.format(messages[4], extraData.getClass().getName()));
      } else {
         ExtraDataQuery extraDataQuery = (ExtraDataQuery)extraData;

         Class clazz;
         try {
            // The named class must be loadable from this class's loader, or the import stops here.
            clazz = Class.forName(extraDataQuery.getClassName());
         } catch (ClassNotFoundException e) {
            // The ClassNotFoundException is kept as the cause, and the message wraps the class
            // name between messages[5] and messages[6].
            throw new CpmGeneralException(messages[2], (String)null, new StringBuilder(messages[5]).append(extraDataQuery.getClassName()).append(messages[6]).toString(), e);
         }

         return this.performImport(clazz, extraDataQuery.getFileName(), inputPath);
      }
   }

   private ExtraDataQueryObject performImport(Class<?> clazz, String fileName, String inputPath) {
      ExtraDataQueryObject extraDataQueryObj = new ExtraDataQueryObject();
      // The file is resolved relative to inputPath, not to the working directory.
      File inputFile = new File(FileUtils.joinPath(new Object[]{inputPath, fileName}));
      // Only existence is checked, so a directory with that name passes this test and reaches the
      // JSON reader.
      if (!inputFile.exists()) {
         String errMsg = new StringBuilder(messages[1]).append(inputFile.getPath()).toString();
         // The error is logged before throwing, so it is recorded even if a caller swallows the
         // exception.
         TdLog.error(logger, errMsg);
         throw new CpmGeneralException(messages[0], (String)null, errMsg);
      } else {
         extraDataQueryObj.setResults(JsonUtils.deserializeJsonFile(inputFile, clazz));
         return extraDataQueryObj;
      }
   }

   public <T extends ExtraDataObject> T importHandler(ExtraData extraData, File inputFile, String inputPath, CPUUID mdsUid) {
      // Unchecked cast: a caller expecting any T other than ExtraDataQueryObject gets a
      // ClassCastException at its own assignment.
      return (T)this.importHandler(extraData, inputPath, mdsUid);
   }

   // Prepares an encoded string literal for decoding
   private static char[] toXorChars(String str) {
      char[] noXorCharArray = str.toCharArray();
      // Only single-character arrays are altered here, XORed with 32, the same value as the fifth
      // key entry in fromXorChars.
      if (noXorCharArray.length == 1) {
         noXorCharArray[0] ^= 32;
      }

      return noXorCharArray;
   }

   // Decodes the characters in place with a repeating five-value XOR key
   private static String fromXorChars(char[] XorCharArray) {
      int a = 68;
      int b = 66;
      int c = 90;
      int d = 78;
      int e = 32;
      int xLen = XorCharArray.length;
      int i = 0;

      for(char[] chars = XorCharArray; i < xLen; ++i) {
         // The key repeats every five characters; for example index 7 gives 7 % 5 = 2, so that
         // character is XORed with c (90).
         int f = i % 5;
         switch(f) {
         case 0:
            f = a;
            break;
         case 1:
            f = b;
            break;
         case 2:
            f = c;
            break;
         case 3:
            f = d;
            break;
         default:
            f = e;
         }

         // The array is changed in place; XORing twice with the same key restores the input.
         chars[i] = (char)(chars[i] ^ f);
      }

      // intern returns the pooled canonical instance of the decoded text.
      return (new String(XorCharArray)).intern();
   }
}
