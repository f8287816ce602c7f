package com.velrino.management.upgradeRules.PrePostRules;

import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.utils.runtime.CpAssert;
import com.velrino.management.coresvc.ServerConfiguration;
import com.velrino.management.is.exceptions.CpmGeneralException;
import com.velrino.management.objects_constants.ObjectsConstants;
import com.velrino.management.upgrade.anno.RunPost;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.itf.UpgradeRulePrePost;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteWatchdog;

/**
 * This rule runs at the post domain phase of the upgrade flow and, on a multi domain
 * server's system domain only, executes an external command.
 *
 */
@RunPost(phase=RunPost.RunPostPhase.POST_DOMAIN)
public class SetMdsInfoUpgradeRule implements UpgradeRulePrePost {

	private ServerConfiguration serverConfiguration;

	private static final String[] messages = { 
        // message 0
        decode(toChars("")),
        // message 1
        decode(toChars("")),
        // message 2
        decode(toChars("")), 
        // message 3
        decode(toChars("")), 
        // message 4
        decode(toChars("")), 
        // message 5
        decode(toChars("")), 
        // message 6
        decode(toChars("")), 
        // message 7
        decode(toChars("")), 
        // message 8
        decode(toChars("")) 
     };

	public void setServerConfiguration(ServerConfiguration serverConfiguration) {
		this.serverConfiguration = serverConfiguration;
	}

	public UpgradeRuleAction apply(UpgradeEnvironment environment) {
		
		if(!shouldApply(environment)){
			return UpgradeRuleAction.UPGRADE;
		}
		
		String envValue = System.getenv(messages[5]);
		CpAssert.cpassert(envValue != null, messages[0], new Object[0]);
		
		// Composing the command parameters:
		String commandPrefix = String.format(messages[2], envValue);
		String params = commandPrefix + String.format(messages[3], envValue);
		TdLog.info(messages[8], params);
		
		// Execute the command with a 10 minutes timeout:
		CommandLine cmd = new CommandLine(messages[4]);
		cmd.addArguments(new String[] { messages[1], params }, false);
		DefaultExecutor executor = new DefaultExecutor();
		executor.setWatchdog(new ExecuteWatchdog(600000L));
        
		try {
			executor.execute(cmd);
		} catch (Exception e) {
			e.printStackTrace();
			
			// Exception while trying to run command.
			String errorMsg = messages[7] + e.getMessage();
			TdLog.error(errorMsg);
			throw new CpmGeneralException(
					messages[6], null, errorMsg);
		}
		
		return UpgradeRuleAction.UPGRADE;
	}
	
	private boolean shouldApply(UpgradeEnvironment environment) {
		//Only MDSs should continue - check that it is MDS and it is being called on system domain
		if (serverConfiguration.isMultiDomain() &&
			environment.getCurrDomain().equals(ObjectsConstants.Domains.SYSTEM_DOMAIN)) {
			return true;
		}
		
		return false;
	}

	// Decoding of the obfuscated string constants
	private static char[] toChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x3d;
		}
		return chars;
	}

	private static String decode(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 24;
					break;
				case 1:
					key = 118;
					break;
				case 2:
					key = 70;
					break;
				case 3:
					key = 109;
					break;
				default:
					key = 61;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
