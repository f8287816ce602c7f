/*
 * Mutable holder for one domain and work session's recorded parser changes, created and cached by
 * ParsersNewUpgradeDiffSvcImpl. The add methods append to their list, creating a new list if a
 * setter left it null, and the getters return the live lists rather than copies.
 * ParsersNewUpgradeDiffSvcImpl reads only the two activation lists; the profile lists change only
 * through their own add and set methods.
 */
package com.velrino.management.parsers.upgrade_import;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.objects.base_classes.ParserActivationPerTopic;
import com.velrino.objects.ips_static_objects.IpsStaticActivationPerTopic;

import java.util.ArrayList;
import java.util.List;

public class ParsersUpgradeDiffData {

  /**
   * The lists keep insertion order and allow duplicates, so an object added twice appears twice.
   */
  private List<ParserActivationPerTopic> changedParserActivations = new ArrayList<ParserActivationPerTopic>();
  private List<IpsStaticActivationPerTopic> changedIpsStaticActivations = new ArrayList<IpsStaticActivationPerTopic>();
  
  private List<CPUUID> newParsersProfiles = new ArrayList<CPUUID>();
  private List<CPUUID> deletedParsersProfiles = new ArrayList<CPUUID>();

  public List<ParserActivationPerTopic> getChangedParserActivations() {
    return changedParserActivations;
  }
 
  /**
   * Accepts null; the getter then returns null until the next add starts a fresh list.
   */
  public void setChangedParserActivations(List<ParserActivationPerTopic> changedParserActivations) {
    this.changedParserActivations = changedParserActivations;
  }
  
  public List<IpsStaticActivationPerTopic> getChangedIpsStaticActivations() {
    return changedIpsStaticActivations;
  }
  
  public void setChangedIpsStaticActivations(List<IpsStaticActivationPerTopic> changedIpsStaticActivations) {
    this.changedIpsStaticActivations = changedIpsStaticActivations;
  }
  
  public List<CPUUID> getNewParsersProfiles() {
    return newParsersProfiles;
  }
  
  public void setNewParsersProfiles(List<CPUUID> newParsersProfiles) {
    this.newParsersProfiles = newParsersProfiles;
  }
  
  public List<CPUUID> getDeletedParsersProfiles() {
    return deletedParsersProfiles;
  }
  
  public void setDeletedParsersProfiles(List<CPUUID> deletedParsersProfiles) {
    this.deletedParsersProfiles = deletedParsersProfiles;
  }

  public void addParserActivationChange(ParserActivationPerTopic parserActivation){
    if(changedParserActivations == null){
      changedParserActivations = new ArrayList<ParserActivationPerTopic>();
    }
    changedParserActivations.add(parserActivation);
  }
  
  public void addIpsStaticActivationChange(IpsStaticActivationPerTopic ipsStaticActivation){
    if(changedIpsStaticActivations == null){
      changedIpsStaticActivations = new ArrayList<IpsStaticActivationPerTopic>();
    }
    changedIpsStaticActivations.add(ipsStaticActivation);
  }

  /**
   * Profiles are stored by CPUUID, not as objects, and the same null-guard as the activation
   * adders applies.
   */
  public void addNewParserProfile(CPUUID newParserProfile){
    if(newParsersProfiles == null){
      newParsersProfiles = new ArrayList<CPUUID>();
    }
    newParsersProfiles.add(newParserProfile);
  }
  
  public void addDeletedParserProfile(CPUUID deletedParserProfile){
    if(deletedParsersProfiles == null){
      deletedParsersProfiles = new ArrayList<CPUUID>();
    }
    deletedParsersProfiles.add(deletedParserProfile);
  }

  
}
