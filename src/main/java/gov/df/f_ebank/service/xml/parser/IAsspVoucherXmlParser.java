package gov.df.f_ebank.service.xml.parser;

import gov.df.f_ebank.service.xml.bean.ParseResult;

/**
 * <p>
 * 凭证后台支付信息解析器
 * </p>
 * 
 * @see IEBankVoucherXmlParser
 */
public interface IAsspVoucherXmlParser {

	/**
	 * Returns the per-voucher results of one message.
	 */
	public ParseResult parse(String xml);

}
