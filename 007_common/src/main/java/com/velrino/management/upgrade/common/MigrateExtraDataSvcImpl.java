/*
 * Loads the extra-data definitions from an XML classpath resource and uses them to run export and
 * import through handler beans taken from the Spring context. A caller names an item, the name is
 * looked up in a map that is parsed once and then kept, and the item's runtime class is mapped to
 * a handler class through its ExtraData annotation. The matching bean is fetched from the context
 * and cached per item class. Spring must inject the configuration file name and the application
 * context before any export or import call.
 */
package com.velrino.management.upgrade.common;

import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.is.exceptions.CpmGeneralException;
import com.velrino.management.upgrade.itf.ExportExtraDataHandler;
import com.velrino.management.upgrade.itf.ImportExtraDataHandler;
import com.velrino.management.upgrade.itf.ImportFromTgzExtenderExtraDataHandler;
import com.velrino.management.upgrade.itf.MigrateExtraDataSvc;
import com.velrino.management.upgrade.objects.ExtraData;
import com.velrino.management.upgrade.objects.ExtraDataInputObject;
import com.velrino.management.upgrade.objects.ExtraDataObject;
import com.velrino.management.upgrade.objects.ExtraDataObjects;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 *
 * This class reads the configuration file that holds the extra data items and
 * resolves the handlers that export and import them
 *
 */
public class MigrateExtraDataSvcImpl implements MigrateExtraDataSvc, ApplicationContextAware {
    /**
     * Classpath resource name, not a file-system path; it is read through the class loader on the
     * first map lookup.
     */
    private String         configurationFileName;
    /**
     * Stays null until the first successful parse, so null doubles as the "not loaded yet" flag;
     * keys are the items' names.
     */
    private HashMap<String, ExtraData>         extraDataMap      = null;
    /**
     * Keyed by the concrete class name of an ExtraData item; an entry is added only after a
     * handler bean has been resolved, so failed lookups are retried on the next call.
     */
    private HashMap<String, ExportExtraDataHandler> exportHandlers = new HashMap<>();
    private HashMap<String, ImportExtraDataHandler> importHandlers = new HashMap<>();

    /**
     * Message texts used by the log and exception calls, picked by index (0 to 54 across the
     * methods below). Each entry runs through toScrambledChars and then unscrambleToString during
     * class initialisation; those methods touch no static fields, so the order of initialisation
     * does not matter.
     */
    private static final String[] encodedStrings = new String[]{unscrambleToString(toScrambledChars("")),
            unscrambleToString(toScrambledChars("")),
            unscrambleToString(toScrambledChars("")),
            unscrambleToString(toScrambledChars("")),
            unscrambleToString(toScrambledChars("")),
            unscrambleToString(toScrambledChars("")),
            unscrambleToString(toScrambledChars("")),
            unscrambleToString(toScrambledChars("")),
            unscrambleToString(toScrambledChars("")),
            unscrambleToString(toScrambledChars("")),
            unscrambleToString(toScrambledChars("")),
            unscrambleToString(toScrambledChars("")),
            unscrambleToString(toScrambledChars("")),
            unscrambleToString(toScrambledChars("")),
            unscrambleToString(toScrambledChars("")),
            unscrambleToString(toScrambledChars("")),
            unscrambleToString(toScrambledChars("")),
            unscrambleToString(toScrambledChars("")),
            unscrambleToString(toScrambledChars("")),
            unscrambleToString(toScrambledChars("")),
            unscrambleToString(toScrambledChars("")),
            unscrambleToString(toScrambledChars("")),
            unscrambleToString(toScrambledChars("")),
            unscrambleToString(toScrambledChars("")),
            unscrambleToString(toScrambledChars("")),
            unscrambleToString(toScrambledChars("")),
            unscrambleToString(toScrambledChars("")),
            unscrambleToString(toScrambledChars("")),
            unscrambleToString(toScrambledChars("")),
            unscrambleToString(toScrambledChars("")),
            unscrambleToString(toScrambledChars("")),
            unscrambleToString(toScrambledChars("")),
            unscrambleToString(toScrambledChars("")),
            unscrambleToString(toScrambledChars("")),
            unscrambleToString(toScrambledChars("")),
            unscrambleToString(toScrambledChars("")),
            unscrambleToString(toScrambledChars("")),
            unscrambleToString(toScrambledChars("")),
            unscrambleToString(toScrambledChars("")),
            unscrambleToString(toScrambledChars("")),
            unscrambleToString(toScrambledChars("")),
            unscrambleToString(toScrambledChars("")),
            unscrambleToString(toScrambledChars("")),
            unscrambleToString(toScrambledChars("")),
            unscrambleToString(toScrambledChars("")),
            unscrambleToString(toScrambledChars("")),
            unscrambleToString(toScrambledChars("")),
            unscrambleToString(toScrambledChars("")),
            unscrambleToString(toScrambledChars("")),
            unscrambleToString(toScrambledChars("")),
            unscrambleToString(toScrambledChars("")),
            unscrambleToString(toScrambledChars("")),
            unscrambleToString(toScrambledChars("")),
            unscrambleToString(toScrambledChars("")),
            unscrambleToString(toScrambledChars(""))
    };

    /**
     * Does no work; the configuration is loaded lazily by getExtraDataMap instead.
     */
    public void init() {

    }

    public void setConfigurationFileName(String configurationFileName) {
        this.configurationFileName = configurationFileName;
    }

    /**
     * Calls readConfigurationFile on every lookup, but only the first call parses; the field
     * itself is returned, not a copy, so changes made by callers show up in later lookups.
     */
    public HashMap<String, ExtraData> getExtraDataMap() {
        readConfigurationFile(configurationFileName);
        
        return extraDataMap;
    }

    private void readConfigurationFile(String fileName){
        // Once loaded, the map is never reloaded, and the fileName argument only appears in the
        // log.
        if (null != extraDataMap)
        {
            TdLog.info(encodedStrings[27], new Object[]{fileName});
        }
        else
        {
            try
            {
                // getResourceAsStream yields null for a missing resource; JAXB then rejects the
                // null input, and that ends in the catch block below.
                InputStream inputStream = this.getClass().getClassLoader().getResourceAsStream(fileName);
                JAXBContext jaxbContext = JAXBContext.newInstance(ExtraDataObjects.class);
                Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
                @SuppressWarnings("cast")
                ExtraDataObjects data = (ExtraDataObjects) unmarshaller.unmarshal(inputStream);
                // Assigned only after unmarshalling fully succeeds, so a failed parse leaves the
                // map null and the next lookup tries again.
                extraDataMap = createExtraDataMap(data);
            }
            catch(Exception e)
            {
                // Any failure is logged and rethrown unchecked with the resource name appended and
                // the cause kept.
                TdLog.error(encodedStrings[26], new Object[]{fileName});
                throw new RuntimeException(encodedStrings[25] + fileName,e);
            }
        }        
    }
    
    @SuppressWarnings({"unchecked", "rawtypes"})
    private HashMap<String, ExtraData> createExtraDataMap(ExtraDataObjects data){
        HashMap<String, ExtraData> extraDataMapLocal = new HashMap<>();
        
        if (null != data)
        {
            for (ExtraData obj : (List<ExtraData>) (List) data.getExtraDataObjects())
            {
                extraDataMapLocal.put(obj.getName(), obj);
            }
        }
        
        return extraDataMapLocal;
    }

    @Override
    public <T extends ExtraDataInputObject> void exportExtraData(String localPath,CPUUID checkpointUUID,String name,T inputObject){
        // An unknown name gives null here, which exportSingleExtraDataItem turns into a
        // CpmGeneralException.
        ExtraData extraData = getExtraDataMap().get(name);
        exportSingleExtraDataItem(localPath,checkpointUUID,extraData,inputObject);
    }

    private <T extends ExtraDataInputObject> void exportSingleExtraDataItem(String localPath,CPUUID checkpointUUID,ExtraData extraData,T inputObject){

        if (null == extraData)
        {
            throw new CpmGeneralException(encodedStrings[28],null,encodedStrings[30]);
        }
        
        try
        {
            TdLog.info(encodedStrings[31], new Object[]{localPath + File.separator + encodedStrings[32], extraData.getFileName(), extraData});
            
            // The handler is chosen by the item's concrete runtime class, so each ExtraData
            // subclass needs its own annotation.
            ExportExtraDataHandler exportHandler = getExportMigrateExtraDataHandler(extraData.getClass().getName());
            // The subdirectory under localPath is created before the handler is called.
            UpgradeFileUtils.createDirectoryIfDoesNotExist(localPath + File.separator + encodedStrings[35]);// create directory if it doesn't exist
            
            exportHandler.extraDataHandler(extraData,localPath+File.separator+encodedStrings[36],checkpointUUID,inputObject);
        }      
        catch (IOException e)
        {
            // Only an IOException is converted to CpmGeneralException, with the cause kept;
            // unchecked exceptions from the handler pass through unchanged.
            e.printStackTrace();
            TdLog.error(encodedStrings[29] +localPath+ encodedStrings[34]+e.getMessage());
            throw new CpmGeneralException(encodedStrings[33],null,e);
        }        
    }    

    @Override
    public ExtraDataObject importExtraData(String localPath, CPUUID checkpointUUID,String name){
        // Calls the handler's three-argument importHandler; unlike the File variant, no default
        // path is used when localPath is null.
        ExtraData extraData = getExtraDataMap().get(name);
        return importSingleExtraDataItem(localPath,checkpointUUID,extraData);
    }
    
    /**
     * Retrieve the extra data item and import handler. Then, import the data using selected handler. 
     * @param name - extra data name.
     */
    @Override
    public ExtraDataObject importExtraData(File file, String localPath,CPUUID checkpointUUID,String name){
    	// Passes -1 as configId.
    	return importExtraData(file, localPath, checkpointUUID, name, -1);
    }
    
    /**
     * Retrieve the extra data item and import handler. Then, import the data using selected handler. 
     * @param name - extra data name.
     */
    @Override
    public ExtraDataObject importExtraData(File file, String localPath,CPUUID checkpointUUID,String name,int configId){
        ExtraData extraData = getExtraDataMap().get(name);
        ExtraDataObject response = importSingleExtraDataItem(file,localPath,checkpointUUID,extraData, configId);
        
        return response;
    }

    private ExtraDataObject importSingleExtraDataItem(File file, String localPath,CPUUID checkpointUUID,ExtraData extraData, int configId){

        ExtraDataObject importResponse;
        if (null == extraData)
        {
            //Throw exception, the following code will fail. 
            throw new CpmGeneralException(encodedStrings[0],null,encodedStrings[1]);
        }       

        //retrieves the suitable import handler according to extra data.
        ImportExtraDataHandler importHandler = getImportMigrateExtraDataHandler(extraData.getClass().getName());
        // Only handlers that implement ImportFromTgzExtenderExtraDataHandler receive configId; any
        // other handler gets the four-argument call and configId is dropped. A null localPath is
        // replaced by the separator plus a fixed folder name from the table.
        if (importHandler instanceof ImportFromTgzExtenderExtraDataHandler) {
			importResponse = ((ImportFromTgzExtenderExtraDataHandler)importHandler).importHandler(extraData,file,localPath!=null?localPath:File.separator+encodedStrings[2],checkpointUUID, configId);
        } else {
			importResponse = importHandler.importHandler(extraData,file,localPath!=null?localPath:  File.separator+ encodedStrings[3]  ,checkpointUUID);
		}

        return importResponse; 
    }

    private ExtraDataObject importSingleExtraDataItem(String localPath,CPUUID checkpointUUID,ExtraData extraData){

        if (null == extraData)
        {
            throw new CpmGeneralException(encodedStrings[4],null,encodedStrings[6]);
        }

        ImportExtraDataHandler importHandler = getImportMigrateExtraDataHandler(extraData.getClass().getName());
        return importHandler.importHandler(extraData,localPath+ File.separator+ encodedStrings[5],checkpointUUID);
    }
    
    /**
     * Resolves the import handler in stages: cache, item class, annotation, handler class name,
     * handler class, then bean. Each stage that fails throws CpmGeneralException and nothing is
     * cached.
     */
    private ImportExtraDataHandler getImportMigrateExtraDataHandler(String extraDataClass){

        if(importHandlers.containsKey(extraDataClass))
            return importHandlers.get(extraDataClass);
        
        Class<?> extraDataClz;        
        try
        {
            extraDataClz = Class.forName(extraDataClass);
        }
        catch (ClassNotFoundException e1)
        {
            throw new CpmGeneralException(encodedStrings[18],null,encodedStrings[7] + extraDataClass);
        }

        com.velrino.management.upgrade.anno.ExtraData export = extraDataClz.getAnnotation(com.velrino.management.upgrade.anno.ExtraData.class);
        if (null == export)
        {
            throw new CpmGeneralException(encodedStrings[8],null,String.format(encodedStrings[15],extraDataClass));
        }

        String importHandler = export.importHandler();
        // An empty importHandler attribute means the item class declares no import handler.
        if ((null == importHandler) || importHandler.isEmpty())
        {
            throw new CpmGeneralException(encodedStrings[13],null,String.format(encodedStrings[19],extraDataClass));
        }


        ImportExtraDataHandler handler = null;
        Class<?> handlerClz;
        try
        {
            handlerClz = Class.forName(importHandler);
        }
        catch (ClassNotFoundException e)
        {
            throw new CpmGeneralException(encodedStrings[20],null,encodedStrings[11] + importHandler + encodedStrings[16],e);
        }

        // getBeanNamesForType also matches beans of subclasses, so more than one name is possible.
        // With exactly one name, the bean is fetched by type. Otherwise the loop keeps only the
        // bean whose type equals handlerClz exactly: for example, with beans of HandlerA and of
        // its subclass HandlerB, a lookup for HandlerA finds two names and picks the HandlerA
        // bean. With zero names the loop does nothing and handler stays null.
        String[] types = applicationContext.getBeanNamesForType(handlerClz);

        if(types.length != 1)
        { //Not exactly one bean of the type, we need to search the bean whose declared type is exactly the handler class
            for(String beanName : types)
            {
                if(applicationContext.getType(beanName).equals(handlerClz)) //found a name that matches our class
                {
                    try
                    {
                        handler = ((ImportExtraDataHandler)applicationContext.getBean(beanName));
                        break;
                    }
                    catch (NoSuchBeanDefinitionException e)
                    {
                        TdLog.error(encodedStrings[12], new Object[]{handlerClz.getSimpleName()});
                        throw new CpmGeneralException(encodedStrings[21],null,String.format(encodedStrings[22],handlerClz.getSimpleName()));
                    }
                }
            }
        }
        else
        {
            try
            {
                // Only one candidate exists, so the lookup by type is unambiguous.
                handler = ((ImportExtraDataHandler)applicationContext.getBean(handlerClz));
            }    
            catch (NoSuchBeanDefinitionException e)
            {
                TdLog.error(encodedStrings[23], new Object[]{handlerClz.getSimpleName()});
                throw new CpmGeneralException(encodedStrings[17],null,String.format(encodedStrings[9],handlerClz.getSimpleName()));
            }
        }

        //If we still don't have the handler  throw exception 
        if (null == handler)
        {
            // Reached when no bean name or bean type matched handlerClz exactly, including the
            // case of zero beans of that type.
            TdLog.error(encodedStrings[14], new Object[]{handlerClz.getSimpleName()});
            throw new CpmGeneralException(encodedStrings[24],null,String.format(encodedStrings[10],handlerClz.getSimpleName()));
        }

        // Caching by item class name means later calls skip reflection and the context lookups.
        importHandlers.put(extraDataClass, handler);
        return handler;

    }
    
	/**
	 * Works the same way as the import lookup, but reads the annotation's exportHandler attribute,
	 * casts to ExportExtraDataHandler and caches in exportHandlers.
	 */
	private ExportExtraDataHandler getExportMigrateExtraDataHandler(String extraDataClass) {
		if (exportHandlers.containsKey(extraDataClass)) {
			return exportHandlers.get(extraDataClass);
		}
		Class<?> extraDataClz;
		try {
			extraDataClz = Class.forName(extraDataClass);
		} catch (ClassNotFoundException e1) {
			throw new CpmGeneralException(encodedStrings[47],null,encodedStrings[53] + extraDataClass);
		}

		com.velrino.management.upgrade.anno.ExtraData export = extraDataClz
				.getAnnotation(com.velrino.management.upgrade.anno.ExtraData.class);
		if (null == export) {
			throw new CpmGeneralException(encodedStrings[51],null,String.format(encodedStrings[43], extraDataClass));
		}

		String exportHandler = export.exportHandler();
		if ((null == exportHandler) || exportHandler.isEmpty()) {
			throw new CpmGeneralException(encodedStrings[42],null,String.format(encodedStrings[37],
					extraDataClass));
		}

		ExportExtraDataHandler handler = null;
		Class<?> handlerClz;
		try {
			handlerClz = Class.forName(exportHandler);
		} catch (ClassNotFoundException e) {
			throw new CpmGeneralException(encodedStrings[46],null,encodedStrings[40] + exportHandler + encodedStrings[44], e);
		}

		String[] types = applicationContext.getBeanNamesForType(handlerClz);

		// The same exact-type search as for import: several beans, or none, of a compatible type
		// fall through to the loop.
		if (types.length != 1) { // Not exactly one bean of the type, we need to search the bean whose
									// declared type is exactly the handler class
			for (String beanName : types) {
				if (applicationContext.getType(beanName).equals(handlerClz)) { // found a name that matches our class
					try {
						handler = ((ExportExtraDataHandler) applicationContext.getBean(beanName));
						break;
					} catch (NoSuchBeanDefinitionException e) {
						TdLog.error(encodedStrings[52], new Object[]{handlerClz.getSimpleName()});
						throw new CpmGeneralException(encodedStrings[48],null,String.format(encodedStrings[38],
								handlerClz.getSimpleName()));
					}
				}
			}
		} else {
			try {
				handler = ((ExportExtraDataHandler) applicationContext.getBean(handlerClz));
			} catch (NoSuchBeanDefinitionException e) {
				TdLog.error(encodedStrings[49], new Object[]{handlerClz.getSimpleName()});
				throw new CpmGeneralException(encodedStrings[39],null,String.format(encodedStrings[50], handlerClz.getSimpleName()));
			}
		}

		// If we still don't have the handler throw exception
		if (null == handler) {
			TdLog.error(encodedStrings[54], new Object[]{handlerClz.getSimpleName()});
			throw new CpmGeneralException(encodedStrings[45],null,String.format(encodedStrings[41],
					handlerClz.getSimpleName()));
		}

		// Stored only after a handler has been found, so a failed resolution is tried again next
		// time.
		exportHandlers.put(extraDataClass, handler);
		return handler;

	}
    
    /**
     * Set by Spring through ApplicationContextAware; both handler lookups dereference it, so an
     * import or export before injection fails with NullPointerException.
     */
    private ApplicationContext applicationContext; 

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    // a single character gets an extra XOR before the cyclic key is applied
    private static char[] toScrambledChars(String value) {
        // toCharArray returns a new array, so XORing its characters leaves the argument string
        // unchanged.
        char[] chars = value.toCharArray();
        if (chars.length == 1) {
            // After this, the key for index 0 (38) is applied as well, so one character c ends up
            // as c ^ 0x72 ^ 0x26, which is c ^ 0x54.
            chars[0] ^= 0x72;
        }
        return chars;
    }

    // XORs each character with a five-value cyclic key
    private static String unscrambleToString(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key follows the character's position modulo 5: for example, index 6 gives 6 % 5
            // = 1 and key 107, and index 9 gives 4, which falls to the default key 114.
            switch (i % 5) {
                case 0:
                    key = 38;
                    break;
                case 1:
                    key = 107;
                    break;
                case 2:
                    key = 13;
                    break;
                case 3:
                    key = 17;
                    break;
                default:
                    key = 114;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // intern returns the pooled instance, so equal results share one String object.
        return new String(chars).intern();
    }
}
