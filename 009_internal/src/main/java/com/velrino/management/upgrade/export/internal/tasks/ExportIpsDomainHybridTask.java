/*
 * Narrows the domain export task to the IPS domain alone. After the parent's init it clears the
 * custom export extenders and handler and renames the work session file. It fetches work sessions
 * only for the IPS domain. Directory cleaning, the IPS hybrid step and task finishing are
 * overridden with empty bodies, so this variant performs none of them.
 */
package com.velrino.management.upgrade.export.internal.tasks;

import com.velrino.management.dlecommon.ngm_api.WorkSession;
import com.velrino.management.objects_constants.ObjectsConstants;
import com.velrino.management.upgrade.export.internal.ExportDomainTaskRequest;

import java.util.HashSet;
import java.util.List;

public class ExportIpsDomainHybridTask extends ExportDomainTask {
    @Override
    public Runnable init(ExportDomainTaskRequest request) {
        // The parent init must run first, because the setters below replace values it assigns; in
        // the other order the parent would overwrite them.
        super.init(request);

        // override the values set by super.init - support only IPS domain
        super.setCustomExportExtenders(new HashSet<>());
        super.setCustomExportHandler(null);
        // The file name is the WorkSession canonical class name followed by the two tag parts,
        // second part first.
        super.setWorkSessionFileName(WorkSession.class.getCanonicalName() + tagParts[1] + tagParts[0]);

        return this;
    }

    @Override
    protected List<WorkSession> getAllWorkSessions() {
        // The second argument is passed as true on every call.
        return super.getWorkSessionUtils().getAllWorkSessionsDo(ObjectsConstants.Domains.IPS_DOMAIN, true);
    }

    @Override
    protected void cleanDirectory(String dirPath){
    }

    @Override
    protected void exportIpsHybridTask(){
    }

    @Override
    protected void finishTask() {
    }

    /**
     * Both tags are built once at class load through the XOR helpers below.
     */
    private static final String[] tagParts = new String[]{xorDecode(toXorChars("")), xorDecode(toXorChars(""))};

    private static char[] toXorChars(String encoded) {
        char[] chars = encoded.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x1b;
        }
        return chars;
    }

    private static String xorDecode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 111;
                    break;
                case 1:
                    key = 124;
                    break;
                case 2:
                    key = 121;
                    break;
                case 3:
                    key = 22;
                    break;
                default:
                    key = 27;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
