package gov.df.f_ebank.service.xml.builder;

import java.util.List;

public interface IAsspVoucherXmlBuilder {
	
	/**
	 * 生成xml
	 * @param asspList 报文数据
	 * @return 生成的xml报文
	 */
	public String generateXml(List asspList);

}
