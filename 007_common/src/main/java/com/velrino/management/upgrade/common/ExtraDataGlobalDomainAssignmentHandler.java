/*
 * Carries, across an upgrade, the records that pluggable providers need assigned to a global
 * domain. On export, every ExportGlobalDomainAssignmentSvc bean found in the Spring context
 * returns one UpgradeAssignGlobalDomainParameter. Each parameter is stamped with the local and
 * global domains, work-session data and provider class name, then written as one JSON line. A
 * transactional query first decides whether the local domain needs any assignment at all. On
 * import, each line is matched by that provider name to an ImportGlobalDomainAssignmentSvc bean.
 * Both provider maps are filled lazily on the first call, so setApplicationContext must have run
 * before either handler is used.
 */
package com.velrino.management.upgrade.common;

import com.velrino.infrastructure.jackson_context.JacksonContext;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.infrastructure.utils.runtime.CpAssert;
import com.velrino.management.dle.aspects.TransactionRetryAspect;
import com.velrino.management.is.exceptions.CpmGeneralException;
import com.velrino.management.upgrade.VersionIndependentInterface;
import com.velrino.management.upgrade.itf.ExportGlobalDomainAssignmentSvc;
import com.velrino.management.upgrade.itf.ExtraDataCustomHandler;
import com.velrino.management.upgrade.itf.ImportGlobalDomainAssignmentSvc;
import com.velrino.management.upgrade.objects.ExtraDataInputObject;
import com.velrino.management.upgrade.objects.GlobalDomainAssignmentExtraDataInput;
import com.velrino.management.upgrade.objects.JsonUtils;
import com.velrino.management.upgrade.objects.UpgradeAssignGlobalDomainData;
import com.velrino.management.upgrade.objects.UpgradeAssignGlobalDomainParameter;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.aspectj.AnnotationTransactionAspect;

/**
 * Handles import and export of data that needs to be re-assigned to a Global Domain
 */
public class ExtraDataGlobalDomainAssignmentHandler implements ApplicationContextAware, ExtraDataCustomHandler  {
	
	/**
	 * Indexed texts used for logs, assertions and the static join point: entries 0 to 6 feed
	 * initJoinPoints, and 20 to 22 hold the named query and its parameter keys.
	 */
	private static final String[] messages = {decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars(""))};

   /**
    * Set by Spring through setApplicationContext and read only by the two init methods.
    */
   private ApplicationContext applicationContext;

	/**
	 * Injected by setter; the query body uses it to open and close the named-query cursor.
	 */
	private VersionIndependentInterface versionIndependentInterface;
	
	/**
	 * Keyed by the class name each export bean reports about itself; a second bean reporting the
	 * same name replaces the first.
	 */
	private HashMap<String, ExportGlobalDomainAssignmentSvc> exportProviders = new HashMap<>();
	
	/**
	 * Keyed by each import bean's own canonical class name, so an exported line is matched only if
	 * its provider name equals that name.
	 */
	private HashMap<String, ImportGlobalDomainAssignmentSvc> importProviders = new HashMap<>();
	/**
	 * Each flag is cleared only after its init method returns, so an init that fails its assertion
	 * is attempted again on the next call.
	 */
	private boolean exportInitPending = true;
	private boolean importInitPending = true;
	
	
	public void setVersionIndependentInterface(VersionIndependentInterface versionIndependentInterface) {
		this.versionIndependentInterface = versionIndependentInterface;
	}
	
	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.applicationContext = applicationContext;
	}

	/**
	 * Registers every ExportGlobalDomainAssignmentSvc bean under the provider class name it
	 * reports; a null or empty name fails CpAssert, and the message names the bean's class. With
	 * no beans the map stays empty, and export later writes no lines.
	 */
	private void initExportProviders() {
		Map<String, ExportGlobalDomainAssignmentSvc> exportGlobalDomainSvcBeansMap = this.applicationContext.getBeansOfType(ExportGlobalDomainAssignmentSvc.class);
		Collection<ExportGlobalDomainAssignmentSvc> exportGlobalDomainSvcCollection = exportGlobalDomainSvcBeansMap.values();
		if (exportGlobalDomainSvcCollection.isEmpty()) {
			return;
		}

		for (ExportGlobalDomainAssignmentSvc exportGlobalDomainSvc : exportGlobalDomainSvcCollection) {
			String globalDomainAssignmentProviderClass = exportGlobalDomainSvc.getGlobalDomainAssignmentProviderClass();
			CpAssert.cpassert(globalDomainAssignmentProviderClass != null && !globalDomainAssignmentProviderClass.isEmpty(), messages[13],
			                  exportGlobalDomainSvc.getClass().getCanonicalName());
			exportProviders.put(globalDomainAssignmentProviderClass, exportGlobalDomainSvc);
			TdLog.info(messages[14],
			           globalDomainAssignmentProviderClass,
			           exportGlobalDomainSvc.getClass().getCanonicalName());
		}
	}

	/**
	 * Registers every ImportGlobalDomainAssignmentSvc bean under its canonical class name; with no
	 * beans the map stays empty and every imported line is dropped as unmatched.
	 */
	private void initImportProviders() {
		Map<String, ImportGlobalDomainAssignmentSvc> importGlobalDomainSvcBeansMap = this.applicationContext.getBeansOfType(ImportGlobalDomainAssignmentSvc.class);
		Collection<ImportGlobalDomainAssignmentSvc> importGlobalDomainSvcCollection = importGlobalDomainSvcBeansMap.values();
		if (importGlobalDomainSvcCollection.isEmpty()) {
			return;
		}
		
		for (ImportGlobalDomainAssignmentSvc importGlobalDomainSvc : importGlobalDomainSvcCollection) {
			importProviders.put(importGlobalDomainSvc.getClass().getCanonicalName(), importGlobalDomainSvc);
		}
	}

	/**
	 * input must be a GlobalDomainAssignmentExtraDataInput, or the cast below throws
	 * ClassCastException.
	 */
	@Override
	public <T extends ExtraDataInputObject> void exportHandler(String fileName, CPUUID domainUid, T input) {
		if (exportInitPending) {
			initExportProviders();
			exportInitPending = false;
		}
		
		GlobalDomainAssignmentExtraDataInput gdai = (GlobalDomainAssignmentExtraDataInput) input;
		CPUUID globalDomainUid = gdai.getPeerDomainId();
	
		// When the query finds no row, export returns before writing anything, so fileName is
		// neither created nor overwritten.
		if (!shouldCreateGlobalDomainAssignmentParam(domainUid, globalDomainUid)) {
			return;
		}
		
		try {
			List<UpgradeAssignGlobalDomainParameter> assignGlobalDomainParameters = new ArrayList<>();
		
			Collection<ExportGlobalDomainAssignmentSvc> exportProvidersCollection = exportProviders.values();
			
			for (ExportGlobalDomainAssignmentSvc exportProvider : exportProvidersCollection) {
				UpgradeAssignGlobalDomainParameter assignGlobalDomainParam = 
						exportProvider.getUpgradeAssignGlobalDomainParameter(gdai);
				
				// A provider that returns a null parameter, or reports a null class name, trips
				// CpAssert with that provider's class name.
				CpAssert.cpassert(assignGlobalDomainParam != null, messages[8], exportProvider.getClass().getCanonicalName());
				
				String providerClassName = exportProvider.getGlobalDomainAssignmentProviderClass();
				CpAssert.cpassert(providerClassName != null, messages[9], exportProvider.getClass().getCanonicalName());
				// This stored name is what importHandler later uses to pick the matching import
				// bean.
				assignGlobalDomainParam.setGlobalDomainAssignmentProviderClassName(providerClassName);
				
				assignGlobalDomainParam.setFirstWorkSession(gdai.isFirstWorkSession());
				assignGlobalDomainParam.setType(gdai.getType());
				// Global is the peer domain from the input and local is the domain being exported;
				// for example, exporting domain L with peer G records global G and local L on
				// every provider's parameter.
				assignGlobalDomainParam.setGlobalDomain(globalDomainUid);
				assignGlobalDomainParam.setLocalDomain(domainUid);
				
				assignGlobalDomainParam.setNewGlobalWorkSession(gdai.getPeerDomainWorkSession());
				
				assignGlobalDomainParameters.add(assignGlobalDomainParam);
			}
			
			// An IOException from writing, including a failed flush, is wrapped in
			// CpmGeneralException.
			writeExportObjects(fileName, assignGlobalDomainParameters);
		} catch (IOException e) {
			String err = messages[7];
			throw new CpmGeneralException(err, null, messages[10], e);
		}
	}
	
	/**
	 * Builds a join point for this method and its two ids, then packs this, the ids and the join
	 * point into a state array in the order the closure unpacks them. The closure runs through the
	 * retry aspect's around advice, and the boxed result is unboxed to the query body's answer.
	 */
	@Transactional
	private boolean shouldCreateGlobalDomainAssignmentParam(CPUUID domainUid, CPUUID globalDomainUid) {
		
		// the query runs through the retry aspect's around advice
		JoinPoint joinPoint = Factory.makeJP(shouldCreateStaticPart, this, this, domainUid, globalDomainUid);
		TransactionRetryAspect retryAspect = TransactionRetryAspect.aspectOf();
		Object[] state = new Object[4];
		state[0] = this;
		state[1] = domainUid;
		state[2] = globalDomainUid;
		state[3] = joinPoint;
		return Conversions.booleanValue(retryAspect.aroundOperation(
				new ShouldCreateGlobalDomainAssignmentParamClosure(state).linkClosureAndJoinPoint(69648)));
	}

	/**
	 * Opens the file only once there is a parameter to write, so an empty list leaves any existing
	 * file untouched and only logs. A parameter that fails to serialize is logged and skipped, but
	 * numOfLines still counts it.
	 */
	private void writeExportObjects(String fileName, List<UpgradeAssignGlobalDomainParameter> assignGlobalDomainParameters) throws IOException {
		
		TdLog.info(messages[15], fileName);
		
		int numOfLines = 0;
		
		PrintWriter pw = null;
		try {
			for (UpgradeAssignGlobalDomainParameter assignGlobalDomainParam : assignGlobalDomainParameters) {
						
				numOfLines++;
				
				if (pw == null) {
					pw = new PrintWriter(fileName);
				}
				
				try {
					String param = JacksonContext.getObjectMapper().writeValueAsString(assignGlobalDomainParam);
					pw.println(param);
				} catch (IOException e) {
					TdLog.error(messages[18] + assignGlobalDomainParam + messages[16], e);
				}
				
			}
					
			// In the else branch pw is non-null, because a count above zero means the loop already
			// opened it.
			if (numOfLines == 0) {
				TdLog.info(messages[17], fileName);
			} else {
				TdLog.info(messages[19], numOfLines, fileName);
				pw.flush();
				// PrintWriter does not throw on write errors, so checkError after flush is how a
				// failed write surfaces; it becomes an IOException carrying the file name.
				if (pw.checkError()) {
					throw new IOException(fileName);
				}
			}
		
		} finally {
		
			if (pw != null) {
				pw.close();
			}
		}
	}

	/**
	 * Returns data whose parameter map is keyed by import bean; a missing file or an empty list
	 * gives an empty map. Two lines naming the same provider leave only the later one in the map.
	 */
	@Override
	public UpgradeAssignGlobalDomainData importHandler(String fileName, CPUUID domainUid) {
		HashMap<ImportGlobalDomainAssignmentSvc, UpgradeAssignGlobalDomainParameter> parameters = new HashMap<>();
		UpgradeAssignGlobalDomainData ied = new UpgradeAssignGlobalDomainData();
		ied.setParameters(parameters);
		
		if (importInitPending) {
			initImportProviders();
			importInitPending = false;
		}
		
		File f = new File(fileName);
		
		if (!f.exists()) {
			TdLog.warn(messages[11], f);
			return ied;
		}
		
		List<UpgradeAssignGlobalDomainParameter> extraDataObjects = JsonUtils.deserializeJsonFile(f, UpgradeAssignGlobalDomainParameter.class);
		
		if (extraDataObjects.isEmpty()) {
			return ied;
		}
		
		for (UpgradeAssignGlobalDomainParameter iegdap : extraDataObjects) {
			String providerClassName = iegdap.getGlobalDomainAssignmentProviderClassName();
			ImportGlobalDomainAssignmentSvc importProvider = importProviders.get(providerClassName);
			// A line whose provider name has no registered import bean is logged and skipped, and
			// the rest still load.
			if (importProvider == null) {
				TdLog.error(messages[12], iegdap);
				continue;
			}
			
			ied.getParameters().put(importProvider, iegdap);
		}
		
		return ied;
	}

	/**
	 * Creates the static join-point part for shouldCreateGlobalDomainAssignmentParam from entries
	 * of messages. It runs from the static block, after messages is initialized because that field
	 * is declared earlier in the class.
	 */
	private static void initJoinPoints() {
		  Factory factory = new Factory(messages[2], ExtraDataGlobalDomainAssignmentHandler.class);
		  shouldCreateStaticPart = factory.makeSJP(messages[1], factory.makeMethodSig("", messages[3], messages[5], messages[4], messages[6], "", messages[0]), 135);
		 }

	static {
          initJoinPoints();
    }

	/**
	 * Has no initializer, so declaring it after the static block does not reset the value set by
	 * initJoinPoints.
	 */
	private static JoinPoint.StaticPart shouldCreateStaticPart;

	// query body wrapped in the transaction aspect's advice calls
	static final boolean shouldCreateGlobalDomainAssignmentParamBody(ExtraDataGlobalDomainAssignmentHandler extraDataGlobalDomainAssignmentHandler, CPUUID domainUid, CPUUID globalDomainUid, JoinPoint joinPoint) {
		    // Calls the transaction aspect's before advice, then runs the named query for rows
		    // matching the local and global domain ids and answers whether the cursor has at least
		    // one row. The cursor is closed in finally even if hasNext throws. A throwable passes
		    // through afterThrowing and is rethrown, success passes through afterReturning, and
		    // the after advice runs in every case.
		    try {
		      boolean hasNext;
		      try {
		        AnnotationTransactionAspect.aspectOf().ajc$before$org_springframework_transaction_aspectj_AbstractTransactionAspect$1$2a73e96c(extraDataGlobalDomainAssignmentHandler, shouldCreateStaticPart);
		        HashMap<String, Object> parameters = new HashMap<>(); 
		        // The two ids are bound under the parameter keys that the named query in
		        // messages[21] expects.
		        parameters.put(messages[22], domainUid);      
		        parameters.put(messages[20], globalDomainUid);      
		        Iterable<CPUUID> localGlobalDomainsIterable = null; 
		        try {
		          localGlobalDomainsIterable = extraDataGlobalDomainAssignmentHandler.versionIndependentInterface.buildNamedQueryByDomainAndReturnCursor(CPUUID.class, messages[21], parameters, domainUid, true); 
		          hasNext = localGlobalDomainsIterable.iterator().hasNext(); 
		        }
		        finally {
		          if (localGlobalDomainsIterable != null) { 
		            extraDataGlobalDomainAssignmentHandler.versionIndependentInterface.closeCursor(localGlobalDomainsIterable); 
		          }
		        } 
		      } catch (Throwable ex) {
		        AnnotationTransactionAspect.aspectOf().ajc$afterThrowing$org_springframework_transaction_aspectj_AbstractTransactionAspect$2$2a73e96c(extraDataGlobalDomainAssignmentHandler, ex);
		        throw ex;
		      }
		      AnnotationTransactionAspect.aspectOf().ajc$afterReturning$org_springframework_transaction_aspectj_AbstractTransactionAspect$3$2a73e96c(extraDataGlobalDomainAssignmentHandler);
		      return hasNext;
		    } 
		    finally {
		      AnnotationTransactionAspect.aspectOf().ajc$after$org_springframework_transaction_aspectj_AbstractTransactionAspect$4$2a73e96c(extraDataGlobalDomainAssignmentHandler);
		    } 
		  }

/**
 * Only a one-character input has its single char XORed here; longer inputs pass through unchanged.
 */
private static char[] toXorChars(String a) {

    char[] arr = a.toCharArray();

    if (arr.length == 1) {
        arr[0] = (char) (arr[0] ^ 0x72);
    }

    return arr;
}

/**
 * XORs each character in place with a key picked by index modulo 5, then returns the interned
 * result.
 */
private static String decodeString(char[] arr) {

 for (int i = 0, n = arr.length; i < n; i++) {

  // key used when i % 5 == 4
  int key = 114;
        switch (i % 5) {
            case 0:
                key = 0x3f;
                break;
            case 1:
                key = 0x38;
                break;
            case 2:
                key = 0x4f;
                break;
            case 3:
                key = 0x7c;
                break;
            default:
        }
        
        arr[i] = (char) (arr[i] ^ key);
    }

    return new String(arr).intern();
}


}
