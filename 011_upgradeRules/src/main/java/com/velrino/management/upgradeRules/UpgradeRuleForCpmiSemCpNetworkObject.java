/*
 * Keeps the stored remote SIC IP value in step with a machine IP change during upgrade, acting
 * only on log servers. For each network object, the change request in the environment is searched
 * by object name. If an entry is found and the object's IPv4 address equals the value read through
 * CpprodUtils, the new IPv4 address from the entry is written back. Apply returns UPGRADE on every
 * path that does not throw, and setServerConfiguration must be called before apply.
 */
package com.velrino.management.upgradeRules;

import com.velrino.infrastructure.logging.TdLog;
import com.velrino.management.coresvc.ServerConfiguration;
import com.velrino.management.is.cpprod.CpprodUtils;
import com.velrino.management.is.exceptions.CpmGeneralException;
import com.velrino.management.upgrade.anno.Infrastructure;
import com.velrino.management.upgrade.itf.UpgradeRule;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.objects.ChangeMachineIp;
import com.velrino.management.upgrade.objects.ChangeMachinesIpRequest;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.objects.semsyncclasses.dummy.CpmiSemCpNetworkObject;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;

@Infrastructure
public class UpgradeRuleForCpmiSemCpNetworkObject implements UpgradeRule {

    /**
     * Set only through setServerConfiguration and read at the start of each apply call.
     */
    private ServerConfiguration serverConfiguration;

    /**
     * Built once, when the class loads, by toCharsMasked and then unmaskString. Entries are used
     * by index as log messages and as exception arguments.
     */
    private static final String[] messageKeys = { /* 0 */
            unmaskString(toCharsMasked("")),
            /* 1 */
            unmaskString(toCharsMasked("")),
            /* 2 */
            unmaskString(toCharsMasked("")),
            /* 3 */
            unmaskString(toCharsMasked("")),
            /* 4 */
            unmaskString(toCharsMasked("")),
            /* 5 */
            unmaskString(toCharsMasked("")),
            /* 6 */
            unmaskString(toCharsMasked("")),
            /* 7 */
            unmaskString(toCharsMasked("")) };

    @Override
    public UpgradeRuleAction apply(Object objFromDfl, UpgradeEnvironment environment) {

        // On any server that is not a log server, the object upgrades unchanged and nothing is
        // read or written.
        if (!serverConfiguration.isLogServer()) {
            TdLog.info(messageKeys[0]);
            return UpgradeRuleAction.UPGRADE;
        }

        //Fixing the IC IP address to match the new mgmt IP address
        final CpmiSemCpNetworkObject networkObj = (CpmiSemCpNetworkObject) objFromDfl;
        final String ipAddress4 = networkObj.getIpAddress4();
        // Read for every network object on a log server, even when no change entry matches. A
        // missing value throws from here and aborts this object.
        final String icAip = getICAip();

        ChangeMachineIp changeIpRequest = getChangeIpRequest(networkObj.getName(), environment);

        // Both conditions must hold. If the names match but the addresses differ, the stored value
        // stays as it is.
        if (changeIpRequest != null && ipAddress4.equals(icAip)) {
            setICAip(changeIpRequest.getNewIpAddress4());
            // Logs the old value and the new value after the write.
            TdLog.info(messageKeys[1], new Object[] { icAip, changeIpRequest.getNewIpAddress4() });
        }

        return UpgradeRuleAction.UPGRADE;
    }

    public Class target() {
        return appliesTo();
    }

    @Override
    public Class<?> appliesTo() {
        return CpmiSemCpNetworkObject.class;
    }

    /**
     * When the value is not found, this prints the stack trace, logs an error and throws
     * CpmGeneralException instead of returning null.
     */
    private String getICAip() {
        try {
            return CpprodUtils.cpProdGetValue("",
                    CpprodUtils.Question.REMOTE_SIC_IP);
        }
        catch (final CpprodUtils.ValueNotFoundException ex) {
            ex.printStackTrace();

            TdLog.error(messageKeys[6]);
            throw new CpmGeneralException(messageKeys[5], null,
                    messageKeys[7]);
        }
    }

    private void setICAip(String newIcAip) {
        CpprodUtils.cpProdSetValue("", CpprodUtils.Question.REMOTE_SIC_IP, newIcAip);
    }

    /**
     * Returns null in three cases: no request in the environment, an empty or null list
     * (CollectionUtils.isEmpty covers both), or no entry with a matching name. Each case except
     * the last logs its own message.
     */
    private ChangeMachineIp getChangeIpRequest(String name, UpgradeEnvironment environment) {
        ChangeMachinesIpRequest changeMachineIps = environment.getChangeIps();

        if (changeMachineIps == null) {
            TdLog.info(messageKeys[4]);
            return null;
        }

        List<ChangeMachineIp> list = changeMachineIps.getChangeMachineIpList();
        if (CollectionUtils.isEmpty(list)) {
            TdLog.info(messageKeys[2]);
            return null;
        }

        // The first entry whose name matches wins. For example, with entries A, B, A and name A,
        // the first A is returned.
        for (ChangeMachineIp changeMachineIp : list) {
            if (name.equals(changeMachineIp.getName())) {
                TdLog.info(messageKeys[3], new Object[] { name });
                return changeMachineIp;
            }
        }
        return null;

    }

    public void setServerConfiguration(ServerConfiguration serverConfiguration) {
        this.serverConfiguration = serverConfiguration;
    }

    /**
     * Only a one-character string changes: its character is XORed with 'v'. Other lengths pass
     * through unchanged.
     */
    private static char[] toCharsMasked(String msg) {
        char[] chars = msg.toCharArray();
        if (chars.length == 1) {
            chars[0] = (char) (chars[0] ^ 'v');
        }
        return chars;
    }

    /**
     * XORs each character in place with a key picked by position mod 5: 'L', 7, '.', 'z', and 'v'
     * for remainder 4. For example, index 3 gives 'z'. The result is interned.
     */
    private static String unmaskString(char[] chars) {
        int i = 0;
        for (i = 0; i < chars.length; i++) {
            int keyChar = 'v';
            switch (i % 5) {
                case 0:
                    keyChar = 'L';
                    break;

                case 1:
                    keyChar = 7;
                    break;

                case 2:
                    keyChar = '.';
                    break;

                case 3:
                    keyChar = 'z';
                    break;
            }
            chars[i] = ((char) (chars[i] ^ keyChar));
        }
        return new String(chars).intern();
    }
}
