/*
 * Converts one upgrade-import JsonObject record into a newly created CpmiGtpServices object and
 * redirects references from the record's old id to the new object. apply checks that a record was
 * given, casts it and passes it to upgradeService. Any failure is logged and rethrown as
 * CpmGeneralException; success returns SKIP. upgradeService resolves a folder, creates the
 * instance and copies the shared fields. It then sets the type and port according to the record's
 * type value, copies the extra fields through updateBaseGtpService for two of the four values,
 * saves the object and calls ReplaceReferences. The three service fields must be injected through
 * their setters before apply runs. Every record key, message and type value comes from the strings
 * table, which is built once at class load.
 */
package com.velrino.management.access.upgrade_import.fromR80_40_ToR81;

import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.access.objects.access_rulebase.AccessCtrlRule;
import com.velrino.management.coresvc.FolderCrudSvc;
import com.velrino.management.coresvc.LinksManagerSvc;
import com.velrino.management.coresvc.ObjectCrudSvc;
import com.velrino.management.coresvc.ObjectNotFoundException;
import com.velrino.management.coresvc.ValidationException;
import com.velrino.management.coresvc.ngm_api.ActionCannotBeExecutedException;
import com.velrino.management.coresvc.ngm_api.EntityLockException;
import com.velrino.management.coresvc.replace_criteria.ReplaceAllInUsingCriteria;
import com.velrino.management.coresvc.replace_criteria.ReplaceMode;
import com.velrino.management.dlecommon.ngm_api.Color;
import com.velrino.management.is.exceptions.CpmGeneralException;
import com.velrino.management.upgrade.anno.RunAfter;
import com.velrino.management.upgrade.itf.UpgradeRule;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.objects.JsonObject;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.objects.classes.dummy.CpmiGtpServices;
import com.velrino.objects.classes.dummy.CpmiServiceGroup;

/**
 * Abstract, so only subclasses are instantiated: each one supplies appliesTo, while target, the
 * conversion and the reference replacement are shared here.
 */
@RunAfter(types = {AccessCtrlRule.class, CpmiServiceGroup.class})
public abstract class AbstractCpmiGtpServiceUpgradeRule implements UpgradeRule  {

	private static final CPLogger logger = new CPLogger(AbstractCpmiGtpServiceUpgradeRule.class);
	// Assigned only by setObjectCrudSvc and read without a null check in upgradeService, so it
	// must be set before apply runs.
	private ObjectCrudSvc objectCrudSvc;
	// Assigned only by setFolderCrudSvc; used once per conversion to resolve the parent folder of
	// the new object.
	private FolderCrudSvc folderCrudSvc;
	// Assigned only by setLinksManagerSvc; read only by ReplaceReferences.
	private LinksManagerSvc linksManagerSvc;
	
	
	@Override
	public UpgradeRuleAction apply(Object targeObject, UpgradeEnvironment env)  {
		TdLog.info(logger, strings[51]);
		try{
			if (targeObject != null) {
				// An argument that is not a JsonObject fails this cast with ClassCastException,
				// which the catch below wraps like any other failure.
				JsonObject object = (JsonObject)targeObject;
				TdLog.info(logger, strings[52],object);
				// run upgrade rule
				upgradeService(object);				
			}else {
				// Null input is thrown here so that it follows the same log-and-wrap path as
				// conversion errors.
				throw new Exception(strings[53]);
			}		  
		}catch (Exception e) {
			TdLog.error(logger, e, strings[56]);
			// Every failure, checked or not, leaves as CpmGeneralException with the original
			// exception as its cause, so callers handle one exception type.
			throw new CpmGeneralException(strings[54], null,strings[55], e);
		}
		// Reached only when the conversion and the reference replacement have both finished
		// without throwing.
		return UpgradeRuleAction.SKIP;
	}
	
	
	
	// Public and declared to throw Exception, so it can also be called directly, without apply's
	// logging and wrapping.
	public void upgradeService(JsonObject gtpServiceObject) throws Exception {
		TdLog.info(logger, strings[37]);
		// Repeats apply's null check for callers that come in directly.
		if(gtpServiceObject == null) { 
			throw new Exception (strings[31]); 
		}
				
		// create cpmi gtp service object
		CPUUID cpGtpId = folderCrudSvc.getFolderIdByPath(strings[38]);
		// The instance is created in the folder resolved from a fixed path, then filled in and
		// saved by the update call further down.
		CpmiGtpServices gtpObject = (CpmiGtpServices)objectCrudSvc.createInstance(CpmiGtpServices.class, cpGtpId, false);
		
		// The new id is read from one record key, while ReplaceReferences reads the old id from a
		// different key, so the two ids can differ.
		gtpObject.setObjId(gtpServiceObject.getUuid(strings[35]));        
		gtpObject.setName(gtpServiceObject.getString(strings[24]).trim());
		gtpObject.setColor(Color.valueOf(gtpServiceObject.getString(strings[44])));
		gtpObject.setComments(gtpServiceObject.getString(strings[41]));
		gtpObject.setEtmEnabled(gtpServiceObject.getBoolean(strings[45]));
		gtpObject.setUpdatedBySd(gtpServiceObject.getBoolean(strings[21]));
		gtpObject.setProtoType(gtpServiceObject.getUuid(strings[39])); 
		gtpObject.setReloadProof(gtpServiceObject.getBoolean(strings[25])); 
		gtpObject.setHasDetect(gtpServiceObject.getBoolean(strings[27])); 
		gtpObject.setProtocolUuid(gtpServiceObject.getUuid(strings[48]));

		
		// set parameters by service type
		String type = gtpServiceObject.getString(strings[40]);
		
		// The four checks are separate ifs on the same type value. A value that matches none of
		// them leaves type, port and the base fields unset, and the object is still saved.
		if(type.equals(strings[42])){
			gtpObject.setType(strings[43]);
			gtpObject.setPort(gtpServiceObject.getString(strings[29]));	
			gtpObject.setMobilityManagement(true);
		}
		
		if(type.equals(strings[32])){
			gtpObject.setType(strings[28]);
			gtpObject.setPort(gtpServiceObject.getString(strings[30]));
			gtpObject.setMobilityManagement(true);
		}
		
		// Only this branch and the next one copy the extra fields through updateBaseGtpService;
		// the first two set mobility management instead.
		if(type.equals(strings[33])){
			gtpObject.setType(strings[36]);
			gtpObject.setPort(gtpServiceObject.getString(strings[26]));
			updateBaseGtpService(gtpServiceObject, gtpObject);
		}
		
		if(type.equals(strings[49])){
			gtpObject.setType(strings[46]);
			gtpObject.setPort(gtpServiceObject.getString(strings[22]));
			gtpObject.setPort(gtpServiceObject.getString(strings[34]));
			updateBaseGtpService(gtpServiceObject, gtpObject);
		}
		
		// update gtp object
		TdLog.debug(logger, strings[23]);
		// Saved before references are redirected, so the replacement points at the id of a stored
		// object.
		objectCrudSvc.update(gtpObject); 
		
		// replace references
		ReplaceReferences(gtpServiceObject.getUuid(strings[47]), gtpObject.getObjId());	
	}
	
	// updates base Gtp parameters
	private void updateBaseGtpService(JsonObject gtpServiceObject, CpmiGtpServices gtpObject) {   
		
		// Called only for the two type values that take the extra fields; each value is read from
		// the record by its own key.
		gtpObject.setImsi(gtpServiceObject.getString(strings[13]));
		gtpObject.setImsiAny(gtpServiceObject.getBoolean(strings[19]));
		gtpObject.setApnObj(gtpServiceObject.getUuid(strings[5]));																								 
		gtpObject.setApnAny(gtpServiceObject.getBoolean(strings[18]));
		// This value, and weight and timeout below, go through Integer.parseInt, which throws
		// NumberFormatException on null or non-numeric text; apply catches that and wraps it.
		gtpObject.setSelMode(Integer.parseInt(gtpServiceObject.getString(strings[14])));
		gtpObject.setSelModeAny(gtpServiceObject.getBoolean(strings[10]));
		gtpObject.setStaticEua(gtpServiceObject.getBoolean(strings[0]));
		gtpObject.setIncludeInAny(gtpServiceObject.getBoolean(strings[15]));
		gtpObject.setDataPacket(gtpServiceObject.getBoolean(strings[16]));
		gtpObject.setSignalingPacket(gtpServiceObject.getBoolean(strings[7]));
		gtpObject.setWeight(Integer.parseInt(gtpServiceObject.getString(strings[6])));
		gtpObject.setMsIsdn(gtpServiceObject.getString(strings[1]));
		gtpObject.setMsIsdnAny(gtpServiceObject.getBoolean(strings[11]));
		gtpObject.setTimeout(Integer.parseInt(gtpServiceObject.getString(strings[8])));
		gtpObject.setLdapGrp(gtpServiceObject.getUuid(strings[20]));
		gtpObject.setLdapAny(gtpServiceObject.getBoolean(strings[9]));
		gtpObject.setLdapByImsi(gtpServiceObject.getBoolean(strings[3]));
		gtpObject.setIntraTunnel(gtpServiceObject.getBoolean(strings[2]));
		gtpObject.setIntraTunnelLogField(gtpServiceObject.getBoolean(strings[17]));
		gtpObject.setStrippedInformationElements(gtpServiceObject.getString(strings[12]));
		gtpObject.setAccelerate(gtpServiceObject.getBoolean(strings[4]));
	}
	
	
	// Builds a ReplaceAllInUsingCriteria from the old id to the new one in ReplaceMode.All and
	// passes it to linksManagerSvc; its checked exceptions propagate through upgradeService.
	private void ReplaceReferences(CPUUID oldUuid, CPUUID newUuid) throws ActionCannotBeExecutedException, ObjectNotFoundException, EntityLockException, ValidationException {
		TdLog.info(logger, strings[50], oldUuid, newUuid);
		ReplaceAllInUsingCriteria replaceCriteria = new ReplaceAllInUsingCriteria(oldUuid, newUuid, ReplaceMode.All);
		linksManagerSvc.replaceByReplaceCriteria(replaceCriteria);
	}

	// Injection setter: nothing else assigns these services, so all three setters must run before
	// apply.
	public void setObjectCrudSvc(ObjectCrudSvc objectCrudSvc) {
		this.objectCrudSvc = objectCrudSvc;
	}
	
	public void setFolderCrudSvc(FolderCrudSvc folderCrudSvc) {
		this.folderCrudSvc = folderCrudSvc;
	}
	
	
	public void setLinksManagerSvc(LinksManagerSvc linksManagerSvc) {
		this.linksManagerSvc = linksManagerSvc;
	}

	// Matches the cast in apply. Rules receive JsonObject records, while each subclass's appliesTo
	// names the object class.
	@Override
	public Class target() {
		return JsonObject.class;
	}
	
	// Built once when the class initializes, with every entry passed through stringToChars and
	// then decode. Code throughout refers to entries only by index, so inserting or reordering
	// entries shifts every lookup.
	private static final String strings[] = {
        decode(stringToChars("")),                          // 0  
        decode(stringToChars("")),                               // 1  
        decode(stringToChars("")),                        // 2  
        decode(stringToChars("")),          // 3  
        decode(stringToChars("")),               // 4  
        decode(stringToChars("")),                 // 5  
        decode(stringToChars("")),          // 6  
        decode(stringToChars("")),               // 7  
        decode(stringToChars("")),                  // 8  
        decode(stringToChars("")),                 // 9  
        decode(stringToChars("")), // 10  
        decode(stringToChars("")),                 // 11  
        decode(stringToChars("")),                       // 12  
        decode(stringToChars("")),                             // 13  
        decode(stringToChars("")),        // 14  
        decode(stringToChars("")),        // 15  
        decode(stringToChars("")),          // 16  
        decode(stringToChars("")),        // 17  
        decode(stringToChars("")),         // 18  
        decode(stringToChars("")),       // 19  
        decode(stringToChars("")),          // 20  
        decode(stringToChars("")),          // 21  
        decode(stringToChars("")),                           // 22  
        decode(stringToChars("")),                       // 23  
        decode(stringToChars("")),                           // 24  
        decode(stringToChars("")),                 // 25  
        decode(stringToChars("")),                           // 26  
        decode(stringToChars("")),             // 27  
        decode(stringToChars("")),                     // 28  
        decode(stringToChars("")),                    // 29  
        decode(stringToChars("")),                           // 30  
        decode(stringToChars("")),                     // 31  
        decode(stringToChars("")),                     // 32  
        decode(stringToChars("")),                            // 33  
        decode(stringToChars("")),                          // 34  
        decode(stringToChars("")),           // 35  
        decode(stringToChars("")),                          // 36  
        decode(stringToChars("")),          // 37  
        decode(stringToChars("")), // 38  
        decode(stringToChars("")),          // 39  
        decode(stringToChars("")),                          // 40  
        decode(stringToChars("")),                          // 41  
        decode(stringToChars("")),                        // 42  
        decode(stringToChars("")),        // 43  
        decode(stringToChars("")),         // 44  
        decode(stringToChars("")),        // 45  
        decode(stringToChars("")),                           // 46  
        decode(stringToChars("")),                  // 47  
        decode(stringToChars("")),                            // 48  
        decode(stringToChars("")),                          // 49  
        decode(stringToChars("")),            // 50  
        decode(stringToChars("")),                                // 51  
        decode(stringToChars("")),                  // 52  
        decode(stringToChars("")),                                 // 53  
        decode(stringToChars("")),                           // 54  
        decode(stringToChars("")),    // 55  
        decode(stringToChars("")),     // 56  
    };
	
	// Copies the text into a new array, which decode then changes in place. A one-character input
	// is also XORed with 0x14 here, before decode applies its own key.
	private static char[] stringToChars(String string) {
        char[] chars = string.toCharArray();
        if (chars.length == 1) {
            chars[0] = (char) (chars[0] ^ 0x14);
        }
        return chars;
    }

    // XORs each character in place with a key picked by its position modulo 5. Positions 0 to 4
    // take 17, 18, 19, 92 and 20, and position 5 starts again at 17.
    private static String decode(char[] chars) {
        for (int pos = 0; pos < chars.length; pos++) {
            // The -1 never survives, because each position falls into one of the five cases.
            int key = -1;
            switch (pos % 5) {
                case 0:
                    key = 17;
                    break;
                case 1:
                    key = 18;
                    break;
                case 2:
                    key = 19;
                    break;
                case 3:
                    key = 92;
                    break;
                default:
                    key = 20;
                    break;
            }
            chars[pos] = (char) (chars[pos] ^ key);
        }
        // Interning returns the pooled instance, so equal results in the table share one object.
        return new String(chars).intern();
    }
}
