package gov.df.fap.util.xml;

import java.util.HashMap;

/**
 * Stand-in for the platform's XMLData: a map of one record or of a page's data.
 */
public class XMLData extends HashMap {

	private static final long serialVersionUID = 1L;

	public Object getSubObject(String key) {
		return get(key);
	}
}
