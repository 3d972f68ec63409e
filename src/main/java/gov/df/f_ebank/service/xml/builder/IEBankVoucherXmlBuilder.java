package gov.df.f_ebank.service.xml.builder;

import java.util.Map;

/**
 * 报文自动生成
 */
public interface IEBankVoucherXmlBuilder {
	
	/**
	 * 生成xml
	 * @param vtCode 业务类型
	 * @param content 报文数据
	 * @param rgCode 区划代码
	 * @return 生成的xml报文
	 */
	public String generateXml(String vtCode,Map content,String rgCode);

}
