/*
 * Returns the map of beans of a given type from the inherited ctx.
 */
package gov.df.f_ebank.service.util;

import gov.df.fap.util.factory.ServiceFactory;

import java.util.Map;

public class EBankServerBeanUtil extends ServiceFactory{
	public static Map getBeanByType(Class classz){
		return ctx.getBeansOfType(classz);
	}	

}
