/*
 * Resolves upgrade version records and upgrade rules for the management server. init reads a
 * classpath XML resource through JAXB into the upgradeVersions map, keyed by version name, and the
 * version getters look names up in that map, so until init has run they return null. The running
 * server's version name comes from the injected VersionIndependentInterface; a private alternative
 * builds a version string from cpprod registry values and maps it through versionNames. Rules are
 * copied out of a named-query cursor, and a second XML resource is scanned with DOM to turn a
 * version name into its version string.
 */
package com.velrino.management.upgrade.common;

import com.velrino.infrastructure.cpprod.CpprodUtilsIs;
import com.velrino.infrastructure.cpprod.QuestionItf;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.coresvc.CpprodUtilsSvc;
import com.velrino.management.is.cpprod.CpprodUtils;
import com.velrino.management.is.exceptions.CpmGeneralException;
import com.velrino.management.upgrade.VersionIndependentInterface;
import com.velrino.management.upgrade.itf.MigrateUtilsSvc;
import com.velrino.management.upgrade.objects.UpgradeRuleData;
import com.velrino.management.upgrade.objects.UpgradeVersion;
import com.velrino.management.upgrade.objects.UpgradeVersionData;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Keeps per-instance state in upgradeVersions, so both setters must be called before any method
 * that uses the injected services.
 */
public class MigrateUtilsSvcImpl implements MigrateUtilsSvc
{
	
	/** CpprodUtilsSvc injector. */
	private CpprodUtilsSvc cpprodUtilsSvc;
	
	/** VersionIndependentInterface injector. */
	private VersionIndependentInterface versionIndependentInterface;
	
	/**
	 *  Versions holds the version object by name.
	 *  The key is the version name (String), and the value is the UpgradeVersion object.
	 */
	private Map<String, UpgradeVersion> upgradeVersions = new HashMap<String, UpgradeVersion>();


/* Constants strings. */
    private static final String lookupKey = fromXorChars(toXorChars(""));
    private static final String emptyString = "";
    /**
     * Call sites pick messages, resource paths and tag names by index into this array, so
     * reordering or removing an entry changes what every later index refers to.
     */
    private static final String[] strings = {
	fromXorChars(toXorChars("")),
	fromXorChars(toXorChars("")),
	fromXorChars(toXorChars("")),
	fromXorChars(toXorChars("")),
	fromXorChars(toXorChars("")),
	fromXorChars(toXorChars("")),
	fromXorChars(toXorChars("")),
	fromXorChars(toXorChars("")),
	fromXorChars(toXorChars("")),
	fromXorChars(toXorChars("")),
	fromXorChars(toXorChars("")),
	fromXorChars(toXorChars("")),
	fromXorChars(toXorChars("")),
	fromXorChars(toXorChars("")),
	fromXorChars(toXorChars("")),
	fromXorChars(toXorChars("")),
	fromXorChars(toXorChars("")),
	fromXorChars(toXorChars("")),
	fromXorChars(toXorChars("")),
	fromXorChars(toXorChars("")),
	fromXorChars(toXorChars("")),
	fromXorChars(toXorChars("")),
	fromXorChars(toXorChars("")),
	fromXorChars(toXorChars("")),
	fromXorChars(toXorChars("")),
	fromXorChars(toXorChars("")),
	fromXorChars(toXorChars("")),
	fromXorChars(toXorChars("")),
	fromXorChars(toXorChars("")),
	fromXorChars(toXorChars("")),
	fromXorChars(toXorChars("")),
	fromXorChars(toXorChars("")),
	fromXorChars(toXorChars("")),
	fromXorChars(toXorChars("")),
	fromXorChars(toXorChars("")),
	fromXorChars(toXorChars("")),
	fromXorChars(toXorChars("")),
	fromXorChars(toXorChars("")),
	fromXorChars(toXorChars("")),
	fromXorChars(toXorChars("")),
	};
    
    /**
     * Filled once by the static block at class load and read only by
     * getServerVersionByLegacyMethod; if a key is put twice, the last value wins.
     */
    private final static Map<String, String> versionNames = new HashMap<String, String>();
    static {
    // Maps the legacy registry version string to the version name.
	versionNames.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
	versionNames.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
	versionNames.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
	versionNames.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
	versionNames.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
	versionNames.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
	versionNames.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
	versionNames.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
	versionNames.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
	versionNames.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
	versionNames.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
	versionNames.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
	versionNames.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars(""))); 	
	}
	
	/**
	 * The map is never cleared, so a second call merges the newly read versions over the existing
	 * ones.
	 */
	public void init()
	{
		try
		{
			ClassLoader classLoader = this.getClass().getClassLoader();
			InputStream stream = classLoader.getResourceAsStream(strings[37]);

		    JAXBContext context = JAXBContext.newInstance(UpgradeVersionData.class);
		    Unmarshaller unmarshaller = context.createUnmarshaller();
		    UpgradeVersionData upgradeVersionData = (UpgradeVersionData)unmarshaller.unmarshal(stream);
		    
		    // When two records share a version name, the later record replaces the earlier one in
		    // the map.
		    for (UpgradeVersion upgradeVersion : upgradeVersionData.getUpgradeVersions())
			{
				upgradeVersions.put(upgradeVersion.getVersionName(), upgradeVersion);
			}	
		    
		}
		catch (JAXBException e)
		{	
			// The JAXB failure is logged and then rethrown unchecked, so a broken resource stops
			// initialisation instead of leaving an empty map that would make every lookup return
			// null.
			TdLog.error(strings[36], new Object[] { strings[38] });
			throw new RuntimeException(strings[39], e);
		}
	}
	
	public void setCpprodUtilsSvc(CpprodUtilsSvc cpprodUtilsSvc)
	{
		this.cpprodUtilsSvc = cpprodUtilsSvc;
	}
	
	public void setVersionIndependentInterface(VersionIndependentInterface versionIndependentInterface)
	{
		this.versionIndependentInterface = versionIndependentInterface;
	}
	
/**
 * Get the UpgradeVersion object of the running server.
 *
 * @return		UpgradeVersion object
 */
	@Override
		public UpgradeVersion getServerVersion()
		{
			// Returns null when the name reported by the interface is not a key loaded by init.
			return getUpgradeVersionByName( versionIndependentInterface.getServerVersion() );
		}

    /**
     * Builds a version string from registry values in the order major, take, minor, optional third
     * digit, optional suffix, then resolves it through versionNames and upgradeVersions.
     */
    private UpgradeVersion getServerVersionByLegacyMethod()
    {
	   try
	   {
		   String majorVersion = getRegistryFunction(strings[30], strings[13]);
		   if (majorVersion == null || majorVersion.isEmpty())
		   {
			   // Thrown inside the outer try and caught by the outer catch below, so callers only
			   // ever see CpmGeneralException, never a ValueNotFoundException.
			   throw new CpprodUtils.ValueNotFoundException(strings[21]);
		   }
			
		   String[] takeParams = new String[] { strings[14], strings[20] };
		   String take = cpprodUtilsSvc.cpProdGetValue(takeParams);
		   if (take == null || take.isEmpty())
		   {
			   throw new CpprodUtils.ValueNotFoundException(strings[17] + majorVersion + strings[33]);
		   }
			
		   String minorVersion = getRegistryFunction(strings[28], strings[24]);
		   if (minorVersion == null || minorVersion.isEmpty())
		   {
			   throw new CpprodUtils.ValueNotFoundException(strings[32] + majorVersion + strings[12] + take + strings[27]);
		   }
			
		   String thirdDigit = getRegistryFunction(strings[15], strings[16]);
		   // A third digit that is missing, empty or equal to strings[34] is treated as absent.
		   if (thirdDigit == null || thirdDigit.isEmpty() || thirdDigit.equals(strings[34]))
		   {
			   thirdDigit = emptyString;
		   }
			
		   String fullName = majorVersion + emptyString + take + emptyString + minorVersion + emptyString + thirdDigit;

			//+ Adding suffix
	        try
	        {

		        String[] suffixParams = new String[] { strings[22], strings[25] };
		        String suffix = cpprodUtilsSvc.cpProdGetValue(suffixParams);
		         // The suffix is appended only when it is present, non-empty and not equal to
		         // strings[11].
		         if (suffix != null && !suffix.isEmpty() && !suffix.equals(strings[11]))
		         {
		        	 fullName = fullName + emptyString + suffix;
			     }
	         }

	        catch (CpprodUtils.ValueNotFoundException e)
	        {
		      // A missing suffix is tolerated only when the name built so far equals strings[26];
		      // in that case strings[18] is appended instead.
		      if (!fullName.equals(strings[26]))
		      {
			      // A missing suffix is only expected for one specific version.
			      e.printStackTrace();
			      throw new CpmGeneralException(strings[23], null, strings[29]);
		      }

		      fullName = fullName + strings[18];
		  }
	    
		   // Two lookups in a row: a miss in either map returns null rather than throwing.
		   return upgradeVersions.get(versionNames.get(fullName));
		}
		catch (CpprodUtils.ValueNotFoundException e)
		{
		    e.printStackTrace();
			throw new CpmGeneralException(strings[31], null, strings[19]);
		}
    }

    /*
     * Reads a registry value by calling a cpprod function on the given path.
     */
    private String getRegistryFunction(final String path, final String functionParameter)
    {
	try
	{
	    // The anonymous QuestionItf describes a function query: the given path as a one-element
	    // array, the captured functionParameter, null default and true values, and -1 for type and
	    // level.
	    return CpprodUtilsIs.cpProdFunction("",
		    new QuestionItf()
	    {

		@Override
		public String[] getPath()
		{
		    return new String[] { path };
		}

		@Override
		public String getTrueValue()
		{
		    return null;
		}

		@Override
		public boolean isCaseSensitiveComparison()
		{
		    return true;
		}

		@Override
		public String getDefaultValue()
		{
		    return null;
		}

		@Override
		public int getType()
		{
		    return -1;
		}

		@Override
		public int getLevel()
		{
		    return -1;
		}

		@Override
		public boolean hasSetParams()
		{
		    return false;
		}

		@Override
		public boolean isFunction()
		{
		    return true;
		}

		@Override
		public String getFunctionParameter()
		{
		    return functionParameter;
		}
	    });
	} catch (CpprodUtilsIs.ValueNotFoundException e)
	{
		e.printStackTrace();
	    // Wraps the lookup failure in CpmGeneralException, appending the path to the message.
	    throw new CpmGeneralException(strings[9], null, strings[10] + path);
	}
    }
    	
	
/**
 * Get the UpgradeVersion object of the upgrade tools.
 * 
 * @return 		UpgradeVersion object
 */
	@Override
		public UpgradeVersion getUpgradeToolsVersion()
		{
			// Looks up the fixed key strings[8]; returns null until init has loaded a version with
			// that name.
			return upgradeVersions.get(strings[8]);
		}
	
/**
 * Get UpgradeVersion object by its name.
 * 
 * @param	versionName - Version Name string.
 * @return 		UpgradeVersion object
 */
	public UpgradeVersion getUpgradeVersionByName(String versionName)
	{
    	return upgradeVersions.get(versionName);
	}
	
/**
 * Builds a list with the UpgradeRuleData objects returned by the named query.
 * 
 * @param  cpuuidUid the cpuuid uid
 * @return List - UpgradeRuleData list
 */
		public List<UpgradeRuleData> getAllUpgradeRulesData(CPUUID cpuuidUid)
		{
            // Declared outside the try so the finally block can see it; if the query itself
            // throws, it stays null and no close is attempted.
            Iterable<UpgradeRuleData> upgradeRulesCursor = null;
            try {
                upgradeRulesCursor = versionIndependentInterface.buildNamedQueryByDomainAndReturnCursor(UpgradeRuleData.class, strings[35], new HashMap<>(), true);
                List<UpgradeRuleData> upgradeRulesList = new ArrayList<UpgradeRuleData>();

                // Copies every row eagerly, so the returned list stays usable after the finally
                // block closes the cursor.
                for (UpgradeRuleData ruleData : upgradeRulesCursor) {
                    upgradeRulesList.add(ruleData);
                }

                return upgradeRulesList;
            }
            finally {
                if (upgradeRulesCursor != null) {
                    versionIndependentInterface.closeCursor(upgradeRulesCursor);
                }
            }
		}
	
	@Override
		public String getVersionFromVersionName(String versionName)
		{
			try 
			{
				ClassLoader classLoader = this.getClass().getClassLoader();
				// The resource is re-read and parsed on every call; nothing is cached between
				// calls.
				InputStream stream = classLoader.getResourceAsStream(strings[2]);

				DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		    	
				// Restrict external access while parsing
				dbFactory.setAttribute(strings[4], "");
				dbFactory.setAttribute(strings[7], "");
				
		    	DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
		    		
		    	Document doc = dBuilder.parse(stream);
		    		
		    	// normalize merges adjacent text nodes, so getTextContent returns each child's
		    	// text as one string for the comparison below.
		    	doc.getDocumentElement().normalize();
		    	
		    	NodeList versionsList = doc.getElementsByTagName(strings[5]);
		    	Node version;
		    	
		    	// Elements are scanned in document order, the first match wins, and the method
		    	// returns null when no element matches.
		    	for (int i = 0; i < versionsList.getLength(); i++) 
		    	{
		    		version = versionsList.item(i);
		    		
		    		if (version.getNodeType() == Node.ELEMENT_NODE) 
		    		{
		    			Element versionElement = (Element) version;
		    			
		    			// versionName must be non-null, because equals is called on it; the match
		    			// is exact and case-sensitive.
		    			if (versionName.equals(versionElement.getElementsByTagName(strings[1]).item(0).getTextContent()))
		    			{
		    				return versionElement.getElementsByTagName(strings[3]).item(0).getTextContent();
		    			}
		    		}
		    	}
		    	
		    	return null;
			}
			catch (ParserConfigurationException | SAXException | IOException e)
			{
				e.printStackTrace();
				// Checked parser and I/O errors are rethrown unchecked, with versionName appended
				// to the message.
				throw new CpmGeneralException(strings[0], null, strings[6] + versionName);
			}
		}

	/*
	 * Decoders for the XOR-obfuscated string constants.
	 */
    private static char[] toXorChars(final String input) {
	char[] output = input.toCharArray();
	// Only single-character inputs are changed here, by XOR with '/' (47); fromXorChars then XORs
	// index 0 with 2, so the net change is 47 ^ 2 = 45.
	if (output.length == 1) {
	    output[0] ^= '/';
	}
	return output;
    }

    private static String fromXorChars(char[] input) {
	for (int i = 0; i < input.length; i++) {
            int key;
            // Keys repeat every five positions: 2, 75, 41, 32, 47. A seven-character input
            // therefore uses 2, 75, 41, 32, 47, 2, 75.
            switch (i % 5) {
                case 0:
                key = 2;
                break;
                case 1:
                key = 75;
                break;
                case 2:
                key = 41;
                break;
                case 3:
                key = 32;
                break;
                default:
                key = 47;
                break;
            }     
            // Mutates the caller's array in place, which is why each constant passes a fresh array
            // from toXorChars.
            input[i] ^= key;
        }
	// Interning makes equal constants share one String instance.
	return new String(input).intern();
    }
}
