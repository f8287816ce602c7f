/*
 * Abstract base for handlers that store one JSON object per file. A subclass supplies the object
 * for a domain through getExtraDataGeneralObject, and exportHandler writes it as a single line
 * using the shared Jackson mapper. importHandler reads the file back through JsonUtils. A missing
 * file, or any line count other than one, is logged as a warning and gives an
 * ExtraDataObjectGeneral built with null instead of an exception.
 */
package com.velrino.management.upgrade.common;

import com.velrino.infrastructure.jackson_context.JacksonContext;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.is.exceptions.CpmGeneralException;
import com.velrino.management.upgrade.itf.ExtraDataCustomHandler;
import com.velrino.management.upgrade.objects.ExtraDataInputObject;
import com.velrino.management.upgrade.objects.ExtraDataObjectGeneral;
import com.velrino.management.upgrade.objects.JsonUtils;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.List;

public abstract class ExtraDataGeneralHandler implements ExtraDataCustomHandler {
	
	/**
	 * Filled once at class initialization; entries 0 and 1 go into the export failure exception,
	 * and entries 2 and 3 go into the two import warnings.
	 */
	private static final String[] messages = {decodeString(toXorChars("")),
    		decodeString(toXorChars("")),
    		decodeString(toXorChars("")),
    		decodeString(toXorChars(""))};

	/**
	 * The input argument is not read; only domainUid reaches the subclass hook. PrintWriter
	 * creates or truncates fileName, and a FileNotFoundException or JSON serialization error is
	 * rethrown as CpmGeneralException with the cause attached.
	 */
	@Override
	public <T extends ExtraDataInputObject> void exportHandler(String fileName, CPUUID domainUid, T input) {
		
		File f = new File(fileName);
		
		PrintWriter pw = null;
		try {
			
			if (pw == null) {
				pw = new PrintWriter(fileName);
			}
			
			ExtraDataObjectGeneral extraDataGeneralObject = getExtraDataGeneralObject(domainUid);
			
			pw.println(JacksonContext.getObjectMapper().writeValueAsString(extraDataGeneralObject));
			pw.flush();
			
		} catch (FileNotFoundException | JsonProcessingException e) {
			String err  = messages[1];
			throw new CpmGeneralException(err, null, messages[0], e); 
		} finally {
		
			// Close runs in finally, so the file handle is released even when serialization
			// throws.
			if (pw != null) {
				pw.close();
			}
		}
	}

	/**
	 * Subclass hook supplying the object that exportHandler serializes for the given domain.
	 */
	protected abstract ExtraDataObjectGeneral getExtraDataGeneralObject(CPUUID domainUid);

	/**
	 * Returns the single deserialized object, or the null-built placeholder when the file is
	 * absent or does not hold exactly one line.
	 */
	@Override
	public ExtraDataObjectGeneral importHandler(String fileName, CPUUID domainUid) {
		File f = new File(fileName);
		ExtraDataObjectGeneral ied = new ExtraDataObjectGeneral(null);
		
		if (!f.exists()) {
			TdLog.warn(messages[2], f);
			return ied;
		}
		
		List<ExtraDataObjectGeneral> extraDataObjects = JsonUtils.deserializeJsonFile(f, ExtraDataObjectGeneral.class);
		
		// A null result from JsonUtils counts as zero lines, so it takes the warning path below
		// instead of failing on size().
		int numOfLines = extraDataObjects == null ? 0 : extraDataObjects.size();
		
		// Exactly one line is accepted; for example, an empty result gives 0 and a two-line file
		// gives 2, and both log that count and return the placeholder.
		if (numOfLines != 1) {
			TdLog.warn(messages[3], numOfLines);
			return ied;
		}
		
		ied = extraDataObjects.get(0);
		
		return ied;
	}
	
/**
 * Only a one-character input has its single char XORed here; longer inputs pass through unchanged
 * to decodeString.
 */
private static char[] toXorChars(final String a) {
        
        final char[] arr = a.toCharArray();
        
        if(arr.length == 1){
            arr[0] ^= 0x15;
        }
        
        return arr;
    }
    
/**
 * XORs each character in place with a key picked by its index modulo 5, then returns the interned
 * string built from the array.
 */
private static String decodeString(final char[] arr) {
        
        for (int i = 0, n = arr.length; i< n; i++) {
            
            int key;
            
            switch (i % 5) {
                
                case 0:
                    
                    key = 0x01;
                    
                    break;
                    
                case 1:
                    
                    key = 0x08;
                    
                    break;
                    
                case 2:
                    
                    key = 0x77;
                    
                    break;
                    
                case 3:
                    
                    key = 0x23;
                    
                    break;
                    
                default:
                    
                    key = 0x15;
            }
            
            arr[i] = (char) (arr[i] ^ key);
        }
        
        return new String(arr).intern();
    }



}
