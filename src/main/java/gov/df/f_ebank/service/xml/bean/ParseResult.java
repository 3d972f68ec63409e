/*
 * Holds parsed vouchers as a raw list of ParseBean entries. getFailBills returns, in list order,
 * those whose isFail is true.
 */
package gov.df.f_ebank.service.xml.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * 报文解析结果：解析出的凭证（ParseBean）列表
 */
public class ParseResult extends ArrayList {

	private static final long serialVersionUID = 1L;

	/**
	 * 解析失败的凭证
	 */
	public List getFailBills() {
		List failBills = new ArrayList();
		for (int i = 0; i < size(); i++) {
			ParseBean bean = (ParseBean) get(i);
			if (bean.isFail()) {
				failBills.add(bean);
			}
		}
		return failBills;
	}
}
