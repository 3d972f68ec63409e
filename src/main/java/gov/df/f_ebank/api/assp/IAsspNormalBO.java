/*
 * Declares voucher signing, saving, sending and resending operations, mostly as adjacent pairs.
 * The first method of each pair takes the user, a list named billnosAndRgCode, a certID, the year
 * and vtCode, and returns a Map. The second takes a plain bill list plus an explicit financeCode
 * and returns nothing. Variants differ by an extra cbName, des or pbCode string and by an isFlow
 * flag. Helpers load vouchers or bills by id, convert lists and build XML strings.
 */
package gov.df.f_ebank.api.assp;

import gov.df.fap.util.web.CurrentUser;
import gov.df.fap.util.where.WhereObject;
import java.util.List;
import java.util.Map;

/**
 * 集成平台凭证签章经常使用业务类
 */
public interface IAsspNormalBO {

	/**
	 * The next method takes the same inputs, except that it has a plain billnos list and an
	 * explicit financeCode instead of billnosAndRgCode, and it returns void.
	 */
	Map signAndSaveAndSendFromPBToCZ(final CurrentUser user, List billnosAndRgCode, final String certID, final String set_year, final String vtCode, boolean isFlow) throws Exception;

	void signAndSaveAndSendFromPBToCZByFinanceCode(CurrentUser user, List billnos, String certID, String financeCode, String set_year, String vtCode, boolean isFlow) throws Exception;

	/**
	 * Returns a String built from receiver, financeCode and bankName. IpayCardManage declares a
	 * two-argument getDes without bankName.
	 */
	String getDes(String receiver, String financeCode, String bankName) throws Exception;

	/**
	 * loadVoucherByBillids and loadBillByBillids take identical parameters: ids, the field named
	 * by billIdField, a detailName, a target Class, financeCode, an int set_year and vtCode.
	 */
	List loadVoucherByBillids(List ids, String billIdField, String detailName, Class obj, String financeCode, int set_year, String vtCode);

	List loadBillByBillids(List ids, String billIdField, String detailName, Class obj, String financeCode, int set_year, String vtCode);

	List transDTOtoXMLData(List list) throws Exception;

	/**
	 * Takes the same parameters as generalXMLDataBySetManager below, including the includedBillId
	 * list and the isElec flag. Here set_year is a String, while the two load methods take an int.
	 */
	String generalXMLDataBySetManagerFromReadLog(String code, String financeCode, String set_year, WhereObject condition, List includedBillId, boolean isElec);

	String generalXMLDataBySetManager(String code, String financeCode, String set_year, WhereObject condition, List includedBillId, boolean isElec);

	Map reSendNoticeBySendVoucherForPBToCZ(final CurrentUser user, List billnosAndRgCode, final String certID, final String set_year, final String vtCode) throws Exception;

	/**
	 * In the resend methods the bill list comes before the user, the reverse of the sign methods,
	 * so positional calls must follow each signature.
	 */
	void reSendNoticeBySendVoucherByfinanceCode(List billnos, CurrentUser user, String vtCode, String financeCode, String certID, String set_year, String cbName) throws Exception;

	Map signAndSaveAndSendFromPBToCB(final CurrentUser user, List billnosAndRgCode, final String certID, final String set_year, final String vtCode, boolean isFlow) throws Exception;

	/**
	 * Adds a cbName string to the parameters of the CZ form.
	 */
	void signAndSaveAndSendFromPBToCBByFinanceCode(CurrentUser user, List billnos, String certID, String financeCode, String set_year, String vtCode, String cbName, boolean isFlow) throws Exception;

	Map reSendNoticeBySendVoucherForPBToCB(final CurrentUser user, List billnosAndRgCode, final String certID, final String set_year, final String vtCode) throws Exception;

	/**
	 * Has exactly the same parameter list as reSendNoticeBySendVoucherByfinanceCode, so callers
	 * choose between the two only by name.
	 */
	void reSendNoticeBySendVoucherByfinanceCodeAndCBname(List billnos, CurrentUser user, String vtCode, String financeCode, String certID, String set_year, String cbName) throws Exception;

	Map reSendNoticeBySendVoucherForCBToPB(final CurrentUser user, List billnosAndRgCode, final String certID, final String set_year, final String vtCode) throws Exception;

	/**
	 * Takes a des string where the two resend methods above take cbName.
	 */
	void reSendNoticeBySendVoucherByCBToPBByFinanceCode(List billnos, CurrentUser user, String vtCode, String financeCode, String certID, String set_year, String des) throws Exception;

	Map signAndSaveFromPBToCB(final CurrentUser user, List billnosAndRgCode, final String certID, final String set_year, final String vtCode, boolean isFlow) throws Exception;

	void signAndSaveByFinanceCode(CurrentUser user, List billnos, String certID, String financeCode, String set_year, String vtCode, boolean isFlow) throws Exception;

	Map sendSignFromCBToPB(final CurrentUser user, List billnosAndRgCode, final String certID, final String set_year, final String vtCode, boolean isFlow) throws Exception;

	void sendFromCBToPBByFinanceCode(CurrentUser user, List billnos, String certID, String financeCode, String set_year, String vtCode, String des, boolean isFlow) throws Exception;

	/**
	 * Unlike the other Map-returning methods, this one also takes des directly.
	 */
	Map signAndSaveAndSendFromPBToCZAsCB(final CurrentUser user, List billnosAndRgCode, final String certID, final String set_year, final String vtCode, final String des, boolean isFlow) throws Exception;

	/**
	 * Takes both des and pbCode after vtCode.
	 */
	void signAndSaveAndSendFromPBToCZAsCBByFinanceCode(CurrentUser user, List billnos, String certID, String financeCode, String set_year, String vtCode, String des, String pbCode, boolean isFlow) throws Exception;

	/**
	 * Returns a typed Map<String, Object>, where the other batch methods return a raw Map.
	 */
	Map<String, Object> reSendNoticeBySendVoucherForCBToCZ(final CurrentUser user, List billnosAndFinanceCode, final String certID, final String set_year, final String vtCode) throws Exception;

	void reSendNoticeBySendVoucherByCBToCZByFinanceCode(List billnos, CurrentUser user, String vtCode, String financeCode, String certID, String set_year, String pbCode) throws Exception;

	/**
	 * Takes no user or certID, only codes, the year, a menuCode and an int maxNum, and returns a
	 * boolean.
	 */
	boolean autoSignAndSendFromPBToCZ(String vtCode, String setYear, String financeCode, String menuCode, int maxNum) throws Exception;

	/**
	 * The only method here that declares no exception and takes neither a year nor a finance code.
	 */
	String getMenuIdByCode(String menuCode);
}
