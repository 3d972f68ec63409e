package gov.df.f_ebank.api.payCardManage;

import gov.df.f_ebank.bean.msgConfig.EBankMsgSetDTO;
import gov.df.f_ebank.bean.payCard.EBankPayCardDTO;
import gov.df.fap.bean.util.FPaginationDTO;
import gov.df.fap.util.web.CurrentUser;
import gov.df.fap.util.where.WhereObject;
import java.util.List;
import java.util.Map;

/**
 * Declares pay card listing, saving, deletion, sending to a receiver, and change and cancellation
 * handling. Send and change operations take an EBankMsgSetDTO config, vtCode, stampInfo, a des
 * string and an isFlow flag alongside card ids.
 */
public interface IpayCardManage {

	Map<String, Object> getPayCardInfo(CurrentUser user, WhereObject condition, FPaginationDTO pageSet);

	boolean savePayCard(EBankPayCardDTO dto) throws Exception;

	Map deletePayCard(List cardList) throws Exception;

	Map sendCarInfoToCZ(CurrentUser user, List cardIdsAndFinaceCode, String certID, String set_year, String vtCode) throws Exception;

	/**
	 * Two-argument getDes. IAsspNormalBO declares a three-argument form that also takes bankName.
	 */
	String getDes(String receiver, String financeCode) throws Exception;

	Map doPayCardInfo(EBankMsgSetDTO conf, List cardIds, String userId, CurrentUser user, String vtCode, String stampInfo, String des, boolean isFlow);

	List signAndSendAndSaveForServerEBankPayCardChange(List bills, String cardChangeType, List cardChangeData, EBankMsgSetDTO conf, String certID, CurrentUser user, String vtCode, String stampInfo, String des, boolean isFlow) throws Exception;

	/**
	 * payCardChange is overloaded for a List or a single Map. A Map argument selects the second
	 * form at compile time.
	 */
	boolean payCardChange(List dataList, CurrentUser user) throws Exception;

	boolean payCardChange(Map data, CurrentUser user) throws Exception;

	/**
	 * Returns a boolean and declares no exception, while both payCardChange forms declare
	 * Exception.
	 */
	boolean doPayCardChange(List cardIds, String cardChangeType, List cardChangeData, String userId, CurrentUser user, EBankMsgSetDTO conf, String vtCode, String stampInfo, String des, boolean isFlow);

	Map getAgencyDetail(String agency) throws Exception;

	Map getcardBankDetail(String cardBank) throws Exception;

	boolean doPayCardCancel(CurrentUser currentUser, List vouchers, String cardChangeType) throws Exception;

	/**
	 * Takes the same arguments as doPayCardCancel but returns a List instead of a boolean.
	 */
	List doCreatePayCardVoucherBillCancel(CurrentUser currentUser, List vouchers, String cardChangeType) throws Exception;
}
