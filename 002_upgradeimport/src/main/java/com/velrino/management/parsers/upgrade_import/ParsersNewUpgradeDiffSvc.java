/*
 * Contract for the parser change store kept per domain and work session:
 * ParserActivationUpgradeRule adds changes, and ParserAggregatorsUpgradeRule queries them and
 * clears them after a rebuild.
 */
package com.velrino.management.parsers.upgrade_import;

import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.objects.base_classes.ParserActivationPerTopic;
import com.velrino.objects.ips_static_objects.IpsStaticActivationPerTopic;

public interface ParsersNewUpgradeDiffSvc {
  
  public boolean isParserProfileChanged(UpgradeEnvironment ue);
  public boolean isParserActivationChanged(UpgradeEnvironment ue);
  public boolean isIpsStaticActivationChanged(UpgradeEnvironment ue);
  public void addParserActivationChange(UpgradeEnvironment ue, ParserActivationPerTopic parserActivation);
  public void addIpsStaticActivationChange(UpgradeEnvironment ue, IpsStaticActivationPerTopic ipsStaticActivationPerTopic);
  /**
   * Drops the stored data for the environment's current domain and work session.
   */
  public void clearCurrEnvData(UpgradeEnvironment ue);

}
