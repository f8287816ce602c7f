/*
 * Runs, as a Callable, one login, revision tag and logout against a given domain, and returns the
 * WorkSession produced by the tag. init must be called before call to supply the domain and
 * session id, and it returns this so the two can be chained. call works on state owned by the
 * enclosing VersionIndependentInterfaceImpl: it sets the owner's current session id and its client
 * session propagator fields, then uses the owner's login and work-session services. The owner logs
 * out in the finally block once the login step has been reached. Log texts and request values come
 * from the decoded messages table.
 */
package com.velrino.management.upgrade.common;

import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.coresvc.ObjectNotFoundException;
import com.velrino.management.coresvc.TagRevisionRequest;
import com.velrino.management.coresvc.ngm_api.CPApplicationAuthenticationInfo;
import com.velrino.management.coresvc.ngm_api.LoginRequest;
import com.velrino.management.coresvc.ngm_api.LoginWorkSessionMode;
import com.velrino.management.coresvc.ngm_api.LoginWorkSessionType;
import com.velrino.management.dlecommon.ngm_api.ConnectionMode;
import com.velrino.management.dlecommon.ngm_api.WorkSession;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.Callable;

class VersionIndependentInterfaceImpl$1 implements Callable<WorkSession> {

	private CPUUID domainId;
    private String dleSessionId;
    final VersionIndependentInterfaceImpl owner;

    /**
     * Stores the values call will use and returns this same instance.
     */
    public Callable<WorkSession> init(CPUUID domainId, String dleSessionId) {
    	this.domainId = domainId;
    	this.dleSessionId = dleSessionId;
    	return this;
    }

	@Override
	public WorkSession call() throws IOException, ObjectNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
		// Set before the try, so an exception here or in the log call is not wrapped.
		owner.setCurrentDleSessionId(dleSessionId);
        boolean loggedin = false;
		TdLog.info(messages[2] , domainId, dleSessionId);
        try {
        	final CPApplicationAuthenticationInfo authInfo = new CPApplicationAuthenticationInfo();
        	final LoginRequest loginRequest = new LoginRequest(authInfo);
        	loginRequest.setConnectionMode(ConnectionMode.READ_WRITE);
        	loginRequest.setApplicationName(messages[4]);
        	loginRequest.setWorkSessionType(LoginWorkSessionType.PUBLIC);
        	loginRequest.setDomain(domainId);
        	loginRequest.setKeepAliveTimeout(600);
        	loginRequest.setWorkSessionMode(LoginWorkSessionMode.START_NEW);
        	// The propagator's certificate DN and remote IP are set just before login.
        	owner.clientSessionPropagator.setCertificateDnName(messages[5]);
        	owner.clientSessionPropagator.setRemoteIpAddress(messages[1]);
            // The flag is set before login is attempted, so the finally block calls logout even
            // when login itself throws.
            loggedin = true;
            owner.loginSvc.login(loginRequest);
            // The request flag is passed as given, and the returned WorkSession is logged and
            // returned.
            final WorkSession workSession = owner.workSessionMgmtSvc.tagRevisionWithReturn(new TagRevisionRequest(messages[3], true));
            TdLog.info(messages[6], workSession);
            return workSession;
        } catch (Exception e) {
        	// Exceptions raised inside the try surface as a RuntimeException with the original as
        	// cause; logout in finally runs before it propagates.
        	throw new RuntimeException(messages[0], e);
		} finally {
			if (loggedin) {
				owner.logout();
			}
		}
	}

	VersionIndependentInterfaceImpl$1(VersionIndependentInterfaceImpl impl) {
		this.owner = impl;
	}

    /**
     * Seven entries, decoded once when the class is initialised.
     */
    private static final String[] messages;

    static {
        messages = new String[] {
                decodeString(toCharArray("")),
                decodeString(toCharArray("")),
                decodeString(toCharArray("")),
                decodeString(toCharArray("")),
                decodeString(toCharArray("")),
                decodeString(toCharArray("")),
                decodeString(toCharArray(""))
        };
    }

    private static char[] toCharArray(String s) {
        final char[] chars = s.toCharArray();
        // Only a one-character input is changed, by XOR with a fixed value; longer inputs pass
        // through unchanged.
        final int firstChar = chars.length == 1 ? chars[0] : 0;
        final boolean onlyOneCharacter = chars.length == 1;
        if (onlyOneCharacter) {
            chars[0] = (char) (firstChar ^ 54);
        }
        return chars;
    }

    /**
     * XORs each character in place with a key picked by its index modulo 5, then interns the
     * result.
     */
    private static String decodeString(char[] c) {
        for (int charIndex = 0, charLength = c.length; charIndex < charLength; charIndex++) {
            int localKey = 0;
            switch (charIndex % 5) {
                case 0:
                    localKey = 102; break;
                case 1:
                    localKey = 95; break;
                case 2:
                    localKey = 59; break;
                case 3:
                    localKey = 123; break;
                default:
                    localKey = 54; break;
            }
            c[charIndex] = (char) (c[charIndex] ^ localKey);
        }
        return new String(c).intern();
    }
}
