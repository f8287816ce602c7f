/*
 * Export-phase check for MDS setups, ordered after GlobalDomainAssignmentsUpgradeVerification,
 * that cross-checks four query result lists and then runs two more queries through psqlUtils.
 * verifyQueryResults reads the results by position, fills the failures field with one domain name
 * per problem and returns false on any problem. createSeverityAndMessage then turns the same
 * failures field into the report, so it depends on verifyQueryResults having run first. All query
 * text, column names, log patterns and messages come from FAILURE_MESSAGE_LIST by index.
 */
package com.velrino.management.upgrade.common.verify.upgradeVerifications;

import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationActionPhase;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationFailureSeverity;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationSetup;
import com.velrino.management.upgrade.common.verify.anno.RunDependsOn;
import com.velrino.management.upgrade.common.verify.anno.RunVerification;
import com.velrino.management.upgrade.common.verify.upgradeVerifications.infrastructure.MultipleQueryUpgradeVerification;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

@RunDependsOn(types = GlobalDomainAssignmentsUpgradeVerification.class)
@RunVerification(phase=UpgradeVerificationActionPhase.EXPORT_ACTION, setup = UpgradeVerificationSetup.MDS)
public class GlobalDomainWorkSessionUpgradeVerification extends MultipleQueryUpgradeVerification {
	private static final CPLogger LOGGER = new CPLogger(GlobalDomainWorkSessionUpgradeVerification.class);
    /**
     * Each entry is a one-element array holding a domain name, which may be null. Nothing clears
     * the list, so repeated verifyQueryResults calls on one instance add to it.
     */
    private List<Object[]> failures = new ArrayList<>();
    boolean reported = false;

    /**
     * Every other member looks entries up by position, so inserting or reordering entries shifts
     * query text, column names and log patterns alike.
     */
    private static final String[] FAILURE_MESSAGE_LIST = {unscramble(toScrambledChars("")),
            unscramble(toScrambledChars("")),
            unscramble(toScrambledChars("")),
            unscramble(toScrambledChars("")),
            unscramble(toScrambledChars("")), unscramble(toScrambledChars("")), unscramble(toScrambledChars("")), unscramble(toScrambledChars("")),
            unscramble(toScrambledChars("")), unscramble(toScrambledChars("")), unscramble(toScrambledChars("")),
            unscramble(toScrambledChars("")),
            unscramble(toScrambledChars("")),
            unscramble(toScrambledChars("")), unscramble(toScrambledChars("")),
            unscramble(toScrambledChars("")),
            unscramble(toScrambledChars("")),
            unscramble(toScrambledChars("")),
            unscramble(toScrambledChars("")),
            unscramble(toScrambledChars("")),
            unscramble(toScrambledChars("")),
            unscramble(toScrambledChars("")),
            unscramble(toScrambledChars("")),
            unscramble(toScrambledChars("")),
            unscramble(toScrambledChars("")), unscramble(toScrambledChars("")),
            unscramble(toScrambledChars("")),
            unscramble(toScrambledChars("")),
            unscramble(toScrambledChars("")),
            unscramble(toScrambledChars("")), unscramble(toScrambledChars("")), unscramble(toScrambledChars("")),
            unscramble(toScrambledChars(""))};

          /**
           * Only one-character inputs are changed here, by XOR with a constant; all others pass
           * through unchanged.
           */
          private static char[] toScrambledChars(String str) {
              char[] cArr = str.toCharArray();
              if (cArr.length == 1) {
                  cArr[0] = (char) (cArr[0] ^ 'j');
              }
              return cArr;
          }

          /**
           * The key cycles with index % 5: position 0 uses the last constant in the expression,
           * position 1 the first, and position 6 reuses the key of position 1.
           */
          private static String unscramble(char[] charArray) {
              char[] cArr = charArray;
              for (int index = 0; index < cArr.length; index++) {
                  cArr[index] = (char) (cArr[index] ^ ((index % 5 != 0 ? index % 5 == 1 ? 'P' : index % 5 == 2 ? '?' : index % 5 == 3 ? 'X' : 'j' : '$')));
              }
              return new String(cArr).intern();
          }

    @Override
    protected List<String[]> getParams() {
		// Returns a new list of four two-element arrays, each a pair of table entries.
		List<String[]> asList = new ArrayList<>();

        asList.add(new String[] { FAILURE_MESSAGE_LIST[8], FAILURE_MESSAGE_LIST[11] });
        asList.add(new String[] { FAILURE_MESSAGE_LIST[10], FAILURE_MESSAGE_LIST[9] });
        asList.add(new String[] { FAILURE_MESSAGE_LIST[4], FAILURE_MESSAGE_LIST[7] });
        asList.add(new String[] { FAILURE_MESSAGE_LIST[6], FAILURE_MESSAGE_LIST[5] });

		return asList;
	}

	@Override
	protected List<String> getQueries() {
		// The index comments give the positions verifyQueryResults reads from results, so changing
		// the order here also changes which list each step there sees.
		List<String> list = new ArrayList<>();
		list.add(FAILURE_MESSAGE_LIST[2]);	//index 0
		list.add(FAILURE_MESSAGE_LIST[3]);	//index 1
		list.add(FAILURE_MESSAGE_LIST[1]);	//index 2
		list.add(FAILURE_MESSAGE_LIST[0]);	//index 3

		return list;
	}

	@Override
	protected boolean verifyQueryResults(List<List<Object[]>> results) {
		//Mapping domain to session
		List<Object[]> domainSessionNames = results.get(2);
		// Maps column 0 to column 1 of results.get(2); if a key repeats, the last row wins.
		HashMap<String,String> domainToSession = new HashMap<>();
		for(Object[] result: domainSessionNames) {
			domainToSession.put((String)result[0], (String)result[1]);
		}

		//Mapping each key of the second query to the set of its values
		List<Object[]> packageSessionNames = results.get(1);

		HashMap<String,HashSet<String>> packageToSessions = new HashMap<>();

		for(Object[] packageSession : packageSessionNames) {
			String packageName = (String)packageSession[0];
			String sessionId = (String)packageSession[1];

			// Groups results.get(1) by column 0 into a set of column-1 values, which drops
			// duplicate pairs.
			if(!packageToSessions.containsKey(packageName)) {
				HashSet<String> sessions = new HashSet<>();
				sessions.add(sessionId);
				packageToSessions.put(packageName, sessions);
			}
			else {
				packageToSessions.get(packageName).add(sessionId);
				packageToSessions.put(packageName,packageToSessions.get(packageName));
			}
		}

		List<Object[]> activeJobs = results.get(0);

		// A row of results.get(0) passes only if its column-1 value is in the set for its column-0
		// key. For example, with a set {"p"} for key "a", row ("a","p") passes and ("a","q")
		// fails; a failing key missing from domainToSession records a null name.
		for(Object[] activeJob : activeJobs) {
			String domainMgmt = (String)activeJob[0];
			String jobsPackage = (String)activeJob[1];

			if(packageToSessions.containsKey(domainMgmt) && packageToSessions.get(domainMgmt).contains(jobsPackage)) {
				continue;
			}
			else {
				String		domainName  = domainToSession.get(domainMgmt);

				failures.add(new String[]{domainName});
				TdLog.info(LOGGER, FAILURE_MESSAGE_LIST[16], new Object[]{domainName});
			}
		}

		// Any failure in the first stage returns false here, so the two psqlUtils queries below
		// are not run.
		if(!failures.isEmpty()) {
			TdLog.warn(LOGGER, FAILURE_MESSAGE_LIST[26], new Object[]{Integer.valueOf(failures.size())});
			return false;
		}

		 // Takes only the first row of results.get(3); an empty list throws
		 // IndexOutOfBoundsException, and a non-numeric column 0 throws NumberFormatException.
		 Object[] queryConfiguration = results.get(3).get(0);
        int domainMGMTId = Integer.parseInt((String) queryConfiguration[0]);
        String domainName = (String) queryConfiguration[1];

        TdLog.info(LOGGER, FAILURE_MESSAGE_LIST[18], new Object[]{domainName, Integer.valueOf(domainMGMTId)});

        // The id, and for the second query also the name, are inserted with String.format into
        // query templates from the table.
        String activeRows = String.format(FAILURE_MESSAGE_LIST[19], Integer.valueOf(domainMGMTId));
        String[] activeColumns = {FAILURE_MESSAGE_LIST[27], FAILURE_MESSAGE_LIST[22]};
        List<Object[]> activeWorkSessions = psqlUtils.query(activeRows, activeColumns);

        String sq = String.format(FAILURE_MESSAGE_LIST[23], Integer.valueOf(domainMGMTId), domainName);
        String[] assignmentColumns = {FAILURE_MESSAGE_LIST[17], FAILURE_MESSAGE_LIST[24], FAILURE_MESSAGE_LIST[25]};
        List<Object[]> importAssignments = psqlUtils.query(sq, assignmentColumns);

        // The check passes only when both follow-up queries return no rows.
        if (activeWorkSessions.isEmpty() && importAssignments.isEmpty()) {
            TdLog.info(LOGGER, FAILURE_MESSAGE_LIST[21]);
            return true;
        }

        // report sessions to LOGGER.error
        HashSet<String> domainsMGMTWithInconsistentSession = new HashSet<>();
        // Gathers column 0 of each returned row as a string into a set, so an id that appears in
        // several rows is reported once.
        if (!activeWorkSessions.isEmpty()) {
            TdLog.error(LOGGER, FAILURE_MESSAGE_LIST[20], new Object[]{getObjectStoreSessionToString(activeWorkSessions)});
            for (Object[] activeSession : activeWorkSessions) {
                if (!domainsMGMTWithInconsistentSession.contains(activeSession[0].toString())) {
                    domainsMGMTWithInconsistentSession.add(activeSession[0].toString());
                }

            }
        }

        if(!importAssignments.isEmpty()) {
            TdLog.error(LOGGER, FAILURE_MESSAGE_LIST[28], new Object[]{getAssignemntToString(importAssignments)});
            for (Object[] assignment : importAssignments) {
                domainsMGMTWithInconsistentSession.add(assignment[0].toString());
            }
        }

        // Turns each distinct id back into a name through domainToSession, giving null for ids not
        // in that map. The method always returns false once it reaches this point.
        for(String domainMGMTId2: domainsMGMTWithInconsistentSession){
            String domainId2 = domainToSession.get(domainMGMTId2);
            failures.add(new String[]{domainId2});
        }
		return false;
	}

	 /**
	  * Produces one segment per row, with columns 0–2 interleaved with table entries 13–15 and a
	  * trailing space.
	  */
	 private String getAssignemntToString(List<Object[]> importAssignments) {
	        StringBuilder builder = new StringBuilder();
	        for (Object[] assignment : importAssignments) {
	            builder.append(FAILURE_MESSAGE_LIST[13]).append(assignment[0]).append(FAILURE_MESSAGE_LIST[14]).append(assignment[1]).append(FAILURE_MESSAGE_LIST[15])
	            .append(assignment[2]).append(" ");
	        }
	        return builder.toString();
	 }

	 /**
	  * Same pattern with two columns, interleaved with entries 29 and 30.
	  */
	 private String getObjectStoreSessionToString(List<Object[]> activeWorkSessions) {
	        StringBuilder builder = new StringBuilder();
	        for (Object[] activeSession : activeWorkSessions) {
	            builder.append(FAILURE_MESSAGE_LIST[29]).append(activeSession[0]).append(FAILURE_MESSAGE_LIST[30]).append(activeSession[1]).append(" ");
	        }
	        return builder.toString();
	 }

	@Override
	protected void createSeverityAndMessage(List<List<Object[]>> results) {
		// Builds the report from entry 32 plus the formatted failures list; the severity is ERROR
		// regardless of which stage failed.
		StringBuilder message = new StringBuilder(FAILURE_MESSAGE_LIST[32]);
        message.append(UpgradeVerificationUtils.addObjectsInReportFormat(FAILURE_MESSAGE_LIST[31],failures,false));
        setMessage(message.toString());
        setSeverity(UpgradeVerificationFailureSeverity.ERROR);
	}

	@Override
	public String getDisplayName() {
		// The display name is the fixed entry 12.
		return FAILURE_MESSAGE_LIST[12];
	}
}
