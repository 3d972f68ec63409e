/*
 * Contract for turning an electronic-bank voucher XML string into a map; MAP_KEY_DETAIL names the
 * entry holding the detail list.
 */
package gov.df.f_ebank.service.xml.parser;

import gov.df.f_ebank.service.xml.exception.EBankMsgParseException;

import java.util.Map;

/**
 * <p>
 * 凭证Xml信息解析器
 * </p>
 * 
 */
public interface IEBankVoucherXmlParser {

	public static final String MAP_KEY_DETAIL = "details";

	/**
	 * <p>
	 * 解析电子银行给过来的凭证XML
	 * </p>
	 */
	Map parse(String xml) throws EBankMsgParseException;
}
