/*
 * String helpers that turn null into an empty string and escape &, < and > for XML text.
 */
package gov.df.f_ebank.service.util;

import org.apache.commons.lang.StringUtils;

public class CommonUtils {
	
	public static String StringForNull(Object obj){
		if(obj == null){
			return "";
		}
		return obj.toString();
	}
   public static String escapeXmlSymbol(String original) {
    	if (StringUtils.isEmpty(original)) {
    		return original;
    	}
    	// & is replaced first so the entities added next are not escaped again, and "a<b" becomes
    	// "a&lt;b".
    	original = original.replaceAll("&", "&amp;");
    	original = original.replaceAll("<", "&lt;");
    	original = original.replaceAll(">", "&gt;");
    	return original;
    }
}
