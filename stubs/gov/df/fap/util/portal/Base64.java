package gov.df.fap.util.portal;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the platform's Base64 text helper.
 */
public class Base64 {

	public static String decode(String text) {
		if (text == null) {
			return null;
		}
		return new String(org.apache.commons.codec.binary.Base64.decodeBase64(text), StandardCharsets.UTF_8);
	}
}
