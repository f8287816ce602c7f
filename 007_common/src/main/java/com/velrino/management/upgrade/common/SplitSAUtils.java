/*
 * A mutable holder for the settings of a split task: the new and original object ids, the original
 * name, the new gateway name and which of two operations to run. It is filled and read through
 * plain getters and setters. setNewGwName is the only setter that alters its input: it stores a
 * fixed prefix in front of the argument. The label and that prefix are static strings built once
 * at class load by running a literal through toChars and then fromChars.
 */
package com.velrino.management.upgrade.common;

import com.velrino.infrastructure.types.CPUUID;

public class SplitSAUtils {

	/**
	 * These are the only two operations a split task can carry; saSplitTaskOperation holds one of
	 * them, or null until it is set.
	 */
	public enum SaSplitOperation {
		SA_TO_MDS, SA_TO_SMC
	};

	private CPUUID newCpmiHostId;
	private CPUUID originalCpmiId;
	private SaSplitOperation saSplitTaskOperation;
	private String originalCpmiName;
	private String newGwName;

	public static final String label = fromChars(toChars(""));

	public CPUUID getNewCpmiHostId() {
		return newCpmiHostId;
	}

	public void setNewCpmiHostId(CPUUID newCpmiHostId) {
		this.newCpmiHostId = newCpmiHostId;
	}

	public CPUUID getOriginalCpmiId() {
		return originalCpmiId;
	}

	public void setOriginalCpmiId(CPUUID originalCpmiId) {
		this.originalCpmiId = originalCpmiId;
	}

	public SaSplitOperation getSaSplitTaskOperation() {
		return saSplitTaskOperation;
	}

	public void setSaSplitTaskOperation(SaSplitOperation saSplitTaskOperation) {
		this.saSplitTaskOperation = saSplitTaskOperation;
	}

	public String getOriginalCpmiName() {
		return originalCpmiName;
	}

	public void setOriginalCpmiName(String originalCpmiName) {
		this.originalCpmiName = originalCpmiName;
	}

	private static final String newGwPrefix= fromChars(toChars(""));

	public String getNewGwName() {
		return newGwName;
	}

	public void setNewGwName(String newGwName) {
		// The stored value is the prefix plus the argument, so getNewGwName does not echo what was
		// passed in. Java string concatenation turns a null argument into the prefix followed by
		// the text null.
		this.newGwName = newGwPrefix+newGwName;
	}


    // Decodes an encoded string constant: first step on the raw characters.
    private static char[] toChars(final String str) {
        final char[] value = str.toCharArray();
        // Only a one-character input gets this extra xor before the rotating pass in fromChars, so
        // its single character is xored twice. Longer inputs, and empty ones, pass through
        // unchanged.
        if (value.length == 1) {
            value[0] ^= 0x5f;
        }
        return value;
    }

    // Decodes an encoded string constant: xors every character with a rotating key.
    private static String fromChars(char[] value) {
        // Each character is xored in place with one of five keys picked by its index modulo 5, so
        // the key sequence repeats every five characters.
        for (int i = 0, n = value.length; i < n; ++i) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 88;
                    break;
                case 1:
                    key = 60;
                    break;
                case 2:
                    key = 121;
                    break;
                case 3:
                    key = 53;
                    break;
                default:
                    key = 95;
                    break;
            }
            value[i] = (char) (value[i] ^ key);
        }
        // Interning makes equal results share one String instance.
        return new String(value).intern();
    }

}
