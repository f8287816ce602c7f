/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.objects.classes.dummy;

import com.velrino.management.dlecommon.ngm_api.CheckPointFile;
import com.velrino.management.dlecommon.ngm_api.DleObject;

public class CpmiFile extends DleObject {
    private String section;
    private CheckPointFile cpFile;

    public String getSection() {
        return section;
    }

    public void setSection(String section) {
        this.section = section;
    }

    public CheckPointFile getCpFile() {
        return cpFile;
    }

    public void setCpFile(CheckPointFile cpFile) {
        this.cpFile = cpFile;
    }
}
