/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.objects.classes;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.objects.classes.dummy.CpmiPortalSettings;
import com.velrino.objects.enums.EnumInstallationStatus;

import java.util.List;

/** A legacy network object (host, gateway, cluster, server). */
public interface CpmiObjectCkpInt extends CpmiSicObjectInt, CpmiObjectWithNatInt, CpmiObjectWithCertificatesInt, CpmiObjectWithIpaddrInt, CpmiObjectWithInterfacesInt {
    void setObjId(CPUUID objId);

    void setFolder(CPUUID folder);

    CPUUID getOwner();

    void setOwner(CPUUID owner);

    CPUUID getMds();

    void setMds(CPUUID mds);

    String getHostedByMds();

    void setHostedByMds(String hostedByMds);

    boolean isManagement();

    void setManagement(boolean management);

    boolean isLogServer();

    void setLogServer(boolean logServer);

    boolean isLogIndexer();

    void setLogIndexer(boolean logIndexer);

    boolean isPrimaryManagement();

    void setPrimaryManagement(boolean primaryManagement);

    boolean isSmartCenterBackup();

    void setSmartCenterBackup(boolean smartCenterBackup);

    boolean isIntegrityServer();

    void setIntegrityServer(boolean integrityServer);

    boolean isEpsRemotehelp();

    void setEpsRemotehelp(boolean epsRemotehelp);

    String getSlimFwHardwareType();

    void setSlimFwHardwareType(String slimFwHardwareType);

    String getSvnVersionName();

    void setSvnVersionName(String svnVersionName);

    Integer getOptionPack();

    void setOptionPack(Integer optionPack);

    String getCpver();

    void setCpver(String cpver);

    EnumInstallationStatus getCdmModule();

    void setCdmModule(EnumInstallationStatus cdmModule);

    List<CpmiPortalSettings> getPortals();
}
