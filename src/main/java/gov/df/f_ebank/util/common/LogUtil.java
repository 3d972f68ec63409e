/*
 * Builds log text recursively. Nulls add nothing, byte arrays are decoded with the platform
 * charset, object arrays become bracketed comma lists and maps become braced key=value lists.
 * Anything else falls back to its toString.
 */
package gov.df.f_ebank.util.common;

import java.util.Iterator;
import java.util.Map;

/**
 * 接口日志工具
 */
public class LogUtil {

	/**
	 * 将接口调用的参数或返回值转为日志文本：数组和Map逐项展开，字节数组按文本记录，空值为空串
	 * @param param 参数数组或返回值
	 * @return 日志文本
	 */
	public static String createInterfaceLogParams(Object param) {
		StringBuffer text = new StringBuffer();
		append(text, param);
		return text.toString();
	}

	private static void append(StringBuffer text, Object value) {
		if (value == null) {
			return;
		}
		if (value instanceof byte[]) {
			text.append(new String((byte[]) value));
		} else if (value instanceof Object[]) {
			Object[] items = (Object[]) value;
			text.append("[");
			for (int i = 0; i < items.length; i++) {
				if (i > 0) {
					text.append(", ");
				}
				// Recursing through append lets nesting show through, e.g. a map holding an array
				// prints as {k=[a, b]}. A null element leaves an empty slot, as in [a, , b].
				append(text, items[i]);
			}
			text.append("]");
		} else if (value instanceof Map) {
			text.append("{");
			for (Iterator it = ((Map) value).entrySet().iterator(); it.hasNext();) {
				Map.Entry entry = (Map.Entry) it.next();
				text.append(entry.getKey()).append("=");
				append(text, entry.getValue());
				if (it.hasNext()) {
					text.append(", ");
				}
			}
			text.append("}");
		} else {
			text.append(value);
		}
	}
}
