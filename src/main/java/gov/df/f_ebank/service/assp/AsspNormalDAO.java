/*
 * Spring repository bean that holds an injected EBankBaseDAO and declares no methods.
 */
package gov.df.f_ebank.service.assp;

import gov.df.f_ebank.service.util.dao.EBankBaseDAO;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class  AsspNormalDAO{
	
	@Autowired
	private EBankBaseDAO eBankBaseDAO;

}
