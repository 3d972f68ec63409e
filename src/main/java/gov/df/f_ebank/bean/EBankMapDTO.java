/*
 * Base for map-backed row beans; subclasses add typed accessors over the same keys.
 */
package gov.df.f_ebank.bean;

import java.math.BigDecimal;
import java.util.HashMap;

/**
 * 以Map保存一条记录的DTO：键为小写列名，取值方法按文本返回字段值
 */
public abstract class EBankMapDTO extends HashMap {

	private static final long serialVersionUID = 1L;

	/**
	 * 字段值的文本：数值按普通写法，空值为null
	 */
	protected String getString(String key) {
		Object value = get(key);
		if (value == null || value instanceof String) {
			return (String) value;
		}
		// BigDecimal uses toPlainString, so 1E+3 comes back as "1000" rather than scientific
		// notation; other types fall back to toString.
		return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
	}
}
