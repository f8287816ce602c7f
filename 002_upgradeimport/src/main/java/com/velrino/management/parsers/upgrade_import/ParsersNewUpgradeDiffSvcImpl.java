/*
 * Keeps parser and IPS static activation changes in a two-level concurrent map, keyed by domain id
 * and then by work-session id, so each revision has its own ParsersUpgradeDiffData. The add
 * methods and the activation queries all go through getAndCreateParsersUpgradeDiffData, which
 * creates missing entries on demand, so querying an unseen pair creates an empty entry and answers
 * false. Parser profile changes come from the injected AuditLogImportSvc, not from this map.
 * clearCurrEnvData removes one revision's entry.
 */
package com.velrino.management.parsers.upgrade_import;

import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.upgrade.itf.AuditLogImportSvc;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.objects.base_classes.FwParsersConfiguration;
import com.velrino.objects.base_classes.ParserActivationPerTopic;
import com.velrino.objects.ips_static_objects.IpsStaticActivationPerTopic;

import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.collections.CollectionUtils;

public class ParsersNewUpgradeDiffSvcImpl implements ParsersNewUpgradeDiffSvc{

  /**
   * The outer key is the domain and the inner key is the current work session used as the revision
   * id. Inner maps are never removed, only their entries.
   */
  private ConcurrentHashMap<CPUUID/*domainId*/ ,ConcurrentHashMap<CPUUID/*revision*/,ParsersUpgradeDiffData>> upgradeDiffData  = new ConcurrentHashMap<CPUUID,ConcurrentHashMap<CPUUID,ParsersUpgradeDiffData>>();
  private AuditLogImportSvc auditLogImportSvc;
  
  
  /**
   * Needed only by isParserProfileChanged, so it must be set before that is called.
   */
  public void setAuditLogImport(AuditLogImportSvc auditLogImport) {
    this.auditLogImportSvc = auditLogImport;
  }
  
  /**
   * Debug text built once at class load, logged when clearing a domain that has no cached data.
   */
  private static final String message = xorToString(toXorChars(""));
    
  
  @Override
  public boolean isParserProfileChanged(UpgradeEnvironment ue) {
    // True when the audit log service holds any new or deleted FwParsersConfiguration object. ue
    // is not consulted, so the result depends only on that service's lists.
    boolean isDeletedProfiles =  CollectionUtils.isNotEmpty(auditLogImportSvc.getDeletedObjectsByClass(FwParsersConfiguration.class));
    if(isDeletedProfiles || CollectionUtils.isNotEmpty(auditLogImportSvc.getNewObjectsByClass(FwParsersConfiguration.class))){
        return true;
    }
    return false;
  }
  
  @Override
  public boolean isParserActivationChanged(UpgradeEnvironment ue) {
    ParsersUpgradeDiffData upgradeDiffData = getAndCreateParsersUpgradeDiffData(ue.getCurrDomain(), ue.getCurrWorkSession());
    // isNotEmpty is false for a null list, so a list set to null through the setter reads as no
    // change.
    return CollectionUtils.isNotEmpty(upgradeDiffData.getChangedParserActivations());
  }
  
  @Override
  public boolean isIpsStaticActivationChanged(UpgradeEnvironment ue) {
    ParsersUpgradeDiffData upgradeDiffData = getAndCreateParsersUpgradeDiffData(ue.getCurrDomain(), ue.getCurrWorkSession());
    return CollectionUtils.isNotEmpty(upgradeDiffData.getChangedIpsStaticActivations());
  }

  @Override
  public void addParserActivationChange(UpgradeEnvironment ue, ParserActivationPerTopic parserActivation) {
    ParsersUpgradeDiffData upgradeDiffData = getAndCreateParsersUpgradeDiffData(ue.getCurrDomain(), ue.getCurrWorkSession());
    upgradeDiffData.addParserActivationChange(parserActivation);
  }
  
  @Override
  public void addIpsStaticActivationChange(UpgradeEnvironment ue, IpsStaticActivationPerTopic ipsStaticActivationPerTopic) {
    ParsersUpgradeDiffData upgradeDiffData = getAndCreateParsersUpgradeDiffData(ue.getCurrDomain(), ue.getCurrWorkSession());
    upgradeDiffData.addIpsStaticActivationChange(ipsStaticActivationPerTopic);
  }
  

  @Override
  public void clearCurrEnvData(UpgradeEnvironment ue) {
    // Only looks the domain up; unlike the other methods it never creates entries, so clearing an
    // unknown domain just logs at debug.
    ConcurrentHashMap<CPUUID,ParsersUpgradeDiffData> domainCash = upgradeDiffData.get(ue.getCurrDomain());
    if(domainCash == null){
      TdLog.debug(message,new Object[]{ue.getCurrDomain()});
    }else{
      domainCash.remove(ue.getCurrWorkSession());
    }
  }

  private ParsersUpgradeDiffData getAndCreateParsersUpgradeDiffData(CPUUID domainId,CPUUID revisionId){
    if(upgradeDiffData == null){
      upgradeDiffData = new ConcurrentHashMap<CPUUID,ConcurrentHashMap<CPUUID,ParsersUpgradeDiffData>>();
    }
    ConcurrentHashMap<CPUUID,ParsersUpgradeDiffData> domainCash = upgradeDiffData.get(domainId);
    if(domainCash == null){
      // Double-checked creation: the second get inside the lock stops two threads that both missed
      // from installing separate maps and losing one thread's changes.
      synchronized (this) {
        domainCash = upgradeDiffData.get(domainId);
        if(domainCash == null){
          domainCash = new ConcurrentHashMap<CPUUID,ParsersUpgradeDiffData>();
          upgradeDiffData.put(domainId, domainCash);
        }
      }
    }
    // Same pattern per revision: the first call for domain D and session S creates both the D map
    // and the S entry, and later calls return that same object.
    ParsersUpgradeDiffData diffData = domainCash.get(revisionId);   
    if(diffData== null){
      synchronized (this) {
        diffData = domainCash.get(revisionId);
        if(diffData== null){
          diffData = new ParsersUpgradeDiffData();
          domainCash.put(revisionId,diffData);
        }
      }
    }
    return diffData;
  }
  
 
  
  /**
   * A one-char input gets its char XORed with 43 first; any other length passes through unchanged.
   */
  private static char[] toXorChars(String str){
    char[] chars = str.toCharArray();
    chars = chars.length == 1 ? xorStringChars(chars) : chars;
    return chars;
}

private static char[] xorStringChars(char[] chars) {
    chars[0] =((char)(chars[0]^43));
    return chars;
}

/**
 * Keys by index modulo 5 are 69, 57, 120, 52, 43; index 4 uses key 43. The result is interned.
 */
private static String xorToString(char[] chars) {
    int len=chars.length;
    for(int i=0;i<len;i++){
        switch(i%5){
            case 0:
                chars[i] =((char)(chars[i]^69));
                break;
            case 1:
                chars[i] =((char)(chars[i]^57));
                break;
            case 2:
                chars[i] =((char)(chars[i]^120));
                break;
            case 3:
                chars[i] =((char)(chars[i]^52));
                break;
            default:
                chars[i] =((char)(chars[i]^43));
                break;
        }
    }
    return (new java.lang.String(chars)).intern();
}

}
