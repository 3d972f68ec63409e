package gov.df.fap.service.util.gl.core;

import gov.df.fap.service.util.UUIDRandom;

/**
 * Stand-in for the platform's ledger helper: new ids.
 */
public class CommonUtil {

	/** A new random id (32 hexadecimal characters), cut to the given length; 0 for all of it. */
	public static String generateUuid(int length) {
		String id = UUIDRandom.generate();
		return length > 0 && length < id.length() ? id.substring(0, length) : id;
	}
}
