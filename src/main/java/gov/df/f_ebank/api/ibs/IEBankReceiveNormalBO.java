/*
 * Declares batch inserts that each take a user and one bill DTO, overloaded by DTO type, and a
 * plan clear variant that also takes vt_code. It further declares checks, inserts, updates and
 * lookups of element values by element name, and account lookup by type and finance code.
 */
package gov.df.f_ebank.api.ibs;

import gov.df.f_ebank.bean.domain.EBankPayAgentBillDTO;
import gov.df.f_ebank.bean.domain.EBankPayClearBillDTO;
import gov.df.f_ebank.bean.domain.EBankPayVoucherBillDTO;
import gov.df.f_ebank.bean.domain.EBankPlanAgentBillDTO;
import gov.df.f_ebank.bean.pay.EBankPayBatchBillDTO;
import gov.df.fap.bean.dictionary.dto.FElementDTO;
import gov.df.fap.util.web.CurrentUser;
import java.util.Map;

public interface IEBankReceiveNormalBO {

	void doBatchInsertPlanAgentBillAndWorkFlow(CurrentUser user, EBankPlanAgentBillDTO dto);

	void doBatchInsertPayVoucherBillAndWorkFlow(CurrentUser user, EBankPayVoucherBillDTO dto);

	/**
	 * Overloaded on the DTO type. Passing an EBankPayAgentBillDTO selects the form below at
	 * compile time.
	 */
	void doBatchInsertPayBatchBillAndWorkFlow(CurrentUser user, EBankPayBatchBillDTO dto);

	void doBatchInsertPayBatchBillAndWorkFlow(CurrentUser user, EBankPayAgentBillDTO dto);

	boolean checkPayeeBankNo(EBankPayVoucherBillDTO pvb, String set_year);

	/**
	 * Accepts any Object and returns a boolean, so the compiler does not restrict which DTO type
	 * is passed.
	 */
	boolean fillDto(Object dto, String finance_code) throws Exception;

	boolean isElement(String element) throws Exception;

	/**
	 * Takes a raw fieldInfo map and returns a Map.
	 */
	Map insertValue(String eleName, Map fieldInfo, String finance_code, String setYear) throws Exception;

	/**
	 * The only element method here that declares no exception.
	 */
	void updateEleValue(String eleName, String chr_id, FElementDTO dto, String finance_code);

	FElementDTO findEleValueByCode(String eleName, String codeValue, String finance_code) throws Exception;

	void doBatchInsertPlanClearBillAndWorkFlow(CurrentUser user, EBankPayClearBillDTO dto, String vt_code) throws Exception;

	Map getAccountByAccountType(String accountType, String finance_code);
}
