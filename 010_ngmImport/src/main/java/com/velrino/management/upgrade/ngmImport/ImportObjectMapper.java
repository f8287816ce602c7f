/*
 * Builds a Jackson ObjectMapper in which every DleObjectBase is instantiated through a shared
 * defaults manager, so deserialized objects are created by createInstanceWithDefaults. init() must
 * run before getJacksonMapper(), which otherwise returns null. The manager is looked up once, by a
 * decoded bean name, when the class initializes.
 */
package com.velrino.management.upgrade.ngmImport;

import com.velrino.infrastructure.jackson_context.JacksonContext;
import com.velrino.management.dlecommon.ngm_api.DleObjectBase;
import com.velrino.management.upgrade.common.impl.Utils;
import com.velrino.management.upgrade.common.itf.DefaultValuesManagerItf;
import com.fasterxml.jackson.databind.ObjectMapper;

public class ImportObjectMapper {
   private ObjectMapper jacksonMapper;
   /**
    * Static, so every ImportObjectMapper shares one manager, resolved during class initialization.
    */
   static DefaultValuesManagerItf defaultValuesManager = (DefaultValuesManagerItf)Utils.unwrapBean(DefaultValuesManagerItf.class, fromXorChars(toXorChars("")));

   public void init() {
      this.jacksonMapper = JacksonContext.newMapperInstance();
      // The instantiator is registered on this mapper only; other mappers from JacksonContext are
      // unaffected.
      JacksonContext.registerInstantiator(this.jacksonMapper, DleObjectBase.class, new JacksonContext.Instantiator<DleObjectBase>() {
         @Override
         public DleObjectBase createInstance(Class<DleObjectBase> type) {
            return defaultValuesManager.createInstanceWithDefaults(type, null, true);
         }
      });
   }

   public ObjectMapper getJacksonMapper() {
      // Returns null until init() has been called; each init() call replaces the mapper.
      return this.jacksonMapper;
   }

   // Prepares an encoded string literal for decoding
   private static char[] toXorChars(String str) {
      char[] noXorCharArray = str.toCharArray();
      if (noXorCharArray.length == 1) {
         // Single-character inputs get an extra XOR with 121, matching key value e.
         noXorCharArray[0] ^= 121;
      }

      return noXorCharArray;
   }

   // Decodes the characters in place with a repeating five-value XOR key
   private static String fromXorChars(char[] XorCharArray) {
      int a = 7;
      int b = 73;
      int c = 112;
      int d = 78;
      int e = 121;
      int xLen = XorCharArray.length;
      int i = 0;

      for(char[] chars = XorCharArray; i < xLen; ++i) {
         // For example, index 5 gives 5 % 5 = 0, so the sixth character is XORed with a (7).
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

         chars[i] = (char)(chars[i] ^ f);
      }

      return (new String(XorCharArray)).intern();
   }
}
