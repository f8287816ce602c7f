/*
 * Exports a single flag saying whether the system domain is under active management, and offers no
 * import. exportHandler asks the injected VersionIndependentInterface, then overwrites fileName
 * with one line: 1 when active, 0 when not. A path that cannot be opened for writing raises
 * CpmGeneralException with the cause attached.
 */
package com.velrino.management.upgrade.common;

import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.is.exceptions.CpmGeneralException;
import com.velrino.management.objects_constants.ObjectsConstants;
import com.velrino.management.upgrade.VersionIndependentInterface;
import com.velrino.management.upgrade.itf.ExtraDataCustomHandler;
import com.velrino.management.upgrade.objects.ExtraDataInputObject;
import com.velrino.management.upgrade.objects.ExtraDataObject;

import java.io.FileNotFoundException;
import java.io.PrintWriter;

/**
 * Handler that exports whether the system domain is under active management
 */
public class ExtraDataGlobalDomainStateHandler implements ExtraDataCustomHandler {
	
	private static final String[] messages;
static
{
	// Entries are built into a temporary array and its clone is assigned, so the final field is
	// set once in this static block; 0 and 1 go into the export exception and 2 into the info log.
	final String[] tmp = new String[3];
	tmp[0] = decodeString(toXorChars(""));
	tmp[1] = decodeString(toXorChars(""));
	tmp[2] = decodeString(toXorChars(""));
	messages = (String[])tmp.clone();
}
	
	/**
	 * Must be set before exportHandler runs; it is dereferenced there without a null check.
	 */
	private VersionIndependentInterface versionIndependentInterface;
	
	public void setVersionIndependentInterface(VersionIndependentInterface versionIndependentInterface) {
		this.versionIndependentInterface = versionIndependentInterface;
	}
	
	@Override
	public <T extends ExtraDataInputObject> void exportHandler(String fileName, CPUUID domainUid, T input) {
		
		boolean isGlobalDomain = versionIndependentInterface.isActiveManagement(ObjectsConstants.Domains.SYSTEM_DOMAIN);
		
		TdLog.info(messages[2], fileName);
		
		PrintWriter pw = null;
		
		try {
			pw = new PrintWriter(fileName);
			// Boolean.compare against false turns the flag into a number: compare(true, false)
			// gives 1 and compare(false, false) gives 0.
			pw.println(Boolean.compare(isGlobalDomain, false));	
			pw.flush();
		} catch (FileNotFoundException e) {
			// The stack trace goes to standard error before the exception is wrapped and rethrown.
			e.printStackTrace();
			String err = messages[0];
			throw new CpmGeneralException(err, null, messages[1], e); 
		} finally {
			if (pw != null) {
				pw.close();
			}
		}

	}

	/**
	 * Nothing is read back: import returns null whatever the file holds, so callers must accept a
	 * null result.
	 */
	@Override
	public <T extends ExtraDataObject> T importHandler(String fileName, CPUUID domainUid) {
		return null;
	}
	 /**
	  * Only a one-character input has its single char XORed here; longer inputs pass through
	  * unchanged.
	  */
	 private static char[] toXorChars(String a) {
         
         final char[] arr = a.toCharArray();
         
         if(arr.length == 1){
             arr[0] ^= 0x0f;
         }
         
         return arr;
     }
     
/**
 * XORs each character in place with a key picked by index modulo 5 and returns the interned
 * result.
 */
private static String decodeString(final char[] arr) {
         
         for (int i = 0, n = arr.length; i< n; i++) {
             
             int key;
             
             switch (i % 5) {
                 
                 case 0:
                     
                     key = 0x42;
                     
                     break;
                     
                 case 1:
                     
                     key = 0x27;
                     
                     break;
                     
                 case 2:
                     
                     key = 0x0b;
                     
                     break;
                     
                 case 3:
                     
                     key = 0x11;
                     
                     break;
                     
                 default:
                    
                     key = 0x0f;
             }
             
             arr[i] = (char) (arr[i] ^ key);
         }
         
         return new String(arr).intern();
     }



}
