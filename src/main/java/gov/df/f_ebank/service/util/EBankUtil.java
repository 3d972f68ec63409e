/*
 * Static helpers for payment records that may be Maps or JavaBeans. value and text read a field
 * and render it as a string, and the list, sum, stamp and detail-grouping helpers build on them.
 * The message builders create an envelope, add one body per bill through addBody, and serialize
 * the result with write. Each body holds the Base64-encoded voucher text made by voucherXml and
 * fillFields or by DefaultAsspXmlFiller. Dates are parsed strictly against DATE_PATTERNS in order,
 * and the first pattern is also the output format.
 */
package gov.df.f_ebank.service.util;

import gov.df.f_ebank.api.msgConfig.IEBankMsgConfig;
import gov.df.f_ebank.api.paramconf.IParamConf;
import gov.df.f_ebank.bean.msgConfig.EBankMsgFieldDTO;
import gov.df.f_ebank.bean.msgConfig.EBankMsgSetDTO;
import gov.df.f_ebank.service.xml.builder.CTJAsspVoucherXmlBuilder;
import gov.df.f_ebank.service.xml.builder.DefaultAsspXmlFiller;
import gov.df.f_ebank.service.xml.builder.DefaultEBankVoucherXmlBuilder;
import gov.df.f_ebank.util.exception.MsgTypeNotFoundException;
import gov.df.fap.service.util.dao.GeneralDAO;
import gov.df.fap.service.util.sessionmanager.SessionUtil;

import java.io.IOException;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.SQLException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.BeanMap;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.springframework.beans.BeanWrapperImpl;

/**
 * 电子支付通用工具：取字段值、合计金额、日期格式、报文组装
 */
public class EBankUtil {

	/** 接收日期可识别的格式 */
	private static final String[] DATE_PATTERNS = { "yyyy-MM-dd HH:mm:ss", "yyyyMMddHHmmss", "yyyy-MM-dd", "yyyyMMdd" };

	/** 签收时自动维护的要素（要素编码以逗号分隔）的参数编码 */
	private static final String SIGN_AUTO_SAVE_ELES = "epay.sign.autosave.eles";

	/**
	 * 取每条记录（Map或对象）的指定字段值，与记录一一对应
	 * @param list 记录列表
	 * @param key 字段名
	 * @return 字段值列表
	 */
	public static List getKeys(List list, String key) {
		// A null list yields an empty list, and a record lacking the key contributes null, so each
		// result index matches its input index.
		List keys = new ArrayList();
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				keys.add(value(list.get(i), key));
			}
		}
		return keys;
	}

	/**
	 * 取每条记录的指定字段值，按文本
	 */
	public static String[] getKeyArray(List list, String key) {
		return getKeyArrayByList(getKeys(list, key));
	}

	/**
	 * 列表转为文本数组，空值仍为null
	 */
	public static String[] getKeyArrayByList(List list) {
		String[] keys = new String[list.size()];
		for (int i = 0; i < keys.length; i++) {
			Object value = list.get(i);
			// Nulls stay null instead of becoming empty text, so callers can tell a missing value
			// from an empty one.
			keys[i] = value == null ? null : text(value);
		}
		return keys;
	}

	/**
	 * 合计每条记录指定字段的金额，空值不计
	 * @param list 记录列表
	 * @param key 金额字段名
	 * @return 合计金额
	 */
	public static BigDecimal sumMoney(List list, String key) {
		BigDecimal sum = BigDecimal.ZERO;
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				// Values are read as text, trimmed and stripped of thousands separators, so
				// "1,234.50" adds 1234.50. Empty text and the literal "null" are skipped, and any
				// other non-numeric text throws NumberFormatException.
				String value = text(value(list.get(i), key)).trim().replace(",", "");
				if (value.length() > 0 && !"null".equals(value)) {
					sum = sum.add(new BigDecimal(value));
				}
			}
		}
		return sum;
	}

	/**
	 * 合计每条记录指定字段的数量（如笔数），按文本返回
	 */
	public static String sumtTotal(List list, String key) {
		// For counts 2, 3 and 5 the result is "10"; toPlainString avoids exponent notation.
		return sumMoney(list, key).toPlainString();
	}

	/**
	 * 将记录（Map或对象）逐条转为给定对象所属类的新实例，按属性名填值
	 * @param list 记录列表
	 * @param pojo 目标类的实例
	 * @return 新实例列表
	 */
	public static List dto2pojo(List list, Object pojo) {
		List pojos = new ArrayList();
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				Object row = list.get(i);
				// Only pojo's class is used. Bean records are first wrapped in a BeanMap, so
				// GeneralDAO.toBean always receives a Map.
				pojos.add(GeneralDAO.toBean(row instanceof Map ? (Map) row : new BeanMap(row), pojo.getClass()));
			}
		}
		return pojos;
	}

	/**
	 * 接收的日期（yyyyMMdd、yyyy-MM-dd等）转为库中的yyyy-MM-dd HH:mm:ss，无法识别的原样返回
	 */
	public static String formatReceiveDate(String date) {
		Date parsed = parseDate(date);
		// The text is tried against each pattern in turn. yyyyMMdd input becomes the same day at
		// 00:00:00, while text matching no pattern, or null, comes back unchanged.
		return parsed == null ? date : new SimpleDateFormat(DATE_PATTERNS[0]).format(parsed);
	}

	/**
	 * 是否为有效的yyyyMMdd日期
	 */
	public static boolean checkDateFormat(String date) {
		// The digit check rejects shorter or signed forms that the parser might accept, and the
		// strict parse rejects impossible fields such as month 13.
		return date != null && date.matches("\\d{8}") && parse(date, "yyyyMMdd") != null;
	}

	/**
	 * 印章及签章位置列表转为交给凭证库的印章信息：
	 * &lt;Stamps&gt;&lt;Stamp&gt;&lt;StampNo&gt;印章编号&lt;/StampNo&gt;&lt;StampPosition&gt;签章位置&lt;/StampPosition&gt;&lt;/Stamp&gt;...&lt;/Stamps&gt;
	 * @param stampAndAddrList 含stamp_no、addr_no的记录
	 * @return 印章信息XML
	 */
	public static String getFormatStampXml(List stampAndAddrList) {
		StringBuffer xml = new StringBuffer("<Stamps>");
		for (int i = 0; i < stampAndAddrList.size(); i++) {
			Object row = stampAndAddrList.get(i);
			// Missing fields become empty elements, and values are escaped so that a number
			// containing < keeps the XML well-formed.
			xml.append("<Stamp><StampNo>").append(escapeXmlSymbol(text(value(row, "stamp_no"))))
					.append("</StampNo><StampPosition>").append(escapeXmlSymbol(text(value(row, "addr_no"))))
					.append("</StampPosition></Stamp>");
		}
		return xml.append("</Stamps>").toString();
	}

	/**
	 * 财政机构签收凭证时自动维护的要素编码（参数epay.sign.autosave.eles，逗号分隔），未配置时为空数组
	 */
	public static String[] getSignAutoSaveEles(String financeCode) {
		IParamConf paramConf = (IParamConf) SessionUtil.getServerBean("paramConfBO");
		// The parameter service is looked up on every call. The value is split on commas with the
		// surrounding spaces removed, so " a , b " gives a and b.
		String value = paramConf.getEBankConfParam(SIGN_AUTO_SAVE_ELES, "", financeCode);
		return value == null || value.trim().length() == 0 ? new String[0] : value.trim().split("\\s*,\\s*");
	}

	/**
	 * 报文字段对应的业务字段名（disp_field_name）转小写，未配置的为空串
	 * @param fields 报文字段配置（EBankMsgFieldDTO）
	 */
	public static String[] converLowerFieldNames(List fields) {
		if (fields == null) {
			return new String[0];
		}
		String[] names = new String[fields.size()];
		for (int i = 0; i < names.length; i++) {
			String name = ((EBankMsgFieldDTO) fields.get(i)).getDisp_field_name();
			// The result stays index-aligned with fields, which fillFields relies on when it reads
			// fields.get(i) for names[i].
			names[i] = name == null ? "" : name.toLowerCase();
		}
		return names;
	}

	/**
	 * 按报文配置生成交给凭证库的报文：根节点MOF下为凭证数VoucherCount和每张凭证的VoucherBody
	 * （属性AdmDivCode、StYear、VtCode、VoucherNo，子节点VoucherFlag、Attach和BASE64编码的凭证原文Voucher）；
	 * 凭证原文根节点为Voucher，单据字段之后为明细DetailList/Detail
	 * @param exportList 单据（含明细details）
	 * @param billFields 单据字段配置
	 * @param voucherFields 明细字段配置
	 * @param financeCode 财政机构编码（单据无finance_code时使用）
	 * @param lowerBillFieldNames 单据字段的业务字段名（小写）
	 * @param lowerVoucherFieldNames 明细字段的业务字段名（小写）
	 * @param vtCode 凭证类型
	 * @param msgConfig 报文配置服务，取凭证号字段
	 * @return 报文
	 */
	public static String generalXMLBySet(List exportList, List billFields, List voucherFields, String financeCode,
			String[] lowerBillFieldNames, String[] lowerVoucherFieldNames, String vtCode, IEBankMsgConfig msgConfig) {
		// VoucherCount is the list size and is written before any body is added.
		Document document = envelope(exportList.size());
		for (int i = 0; i < exportList.size(); i++) {
			Object bill = exportList.get(i);
			String rgCode = text(value(bill, "finance_code"));
			// A bill without finance_code falls back to the financeCode argument, and that region
			// code selects the message configuration.
			if (rgCode.length() == 0) {
				rgCode = financeCode;
			}
			EBankMsgSetDTO conf = msgConfig.getMsgConfig(vtCode, rgCode);
			if (conf == null) {
				// A single bill with no configuration aborts the whole message.
				throw new MsgTypeNotFoundException(vtCode);
			}
			String xml = voucherXml(bill, billFields, lowerBillFieldNames, voucherFields, lowerVoucherFieldNames, vtCode);
			// The voucher number is read from the bill field named by the configuration's bill_id.
			addBody(document, rgCode, year(bill), vtCode, text(value(bill, conf.getBill_id())), xml);
		}
		return write(document);
	}

	/**
	 * 生成经消息队列发送的报文，格式与交给凭证库的报文相同；区划取单据的finance_code
	 */
	public static String generalXMLBySetForMQ(List exportList, List billFields, List voucherFields, String financeCode,
			String[] lowerBillFieldNames, String[] lowerVoucherFieldNames, String vtCode, IEBankMsgConfig msgConfig) {
		// Delegates unchanged, so the output is identical to generalXMLBySet.
		return generalXMLBySet(exportList, billFields, voucherFields, financeCode, lowerBillFieldNames,
				lowerVoucherFieldNames, vtCode, msgConfig);
	}

	/**
	 * 按签收日志生成报文：凭证原文取签收日志中该凭证收到的原文，以单据及其明细（按明细主键voucher_id对应）填充其中的X字段；格式同generalXMLBySet
	 * @param conf 报文配置
	 * @param exportList 单据（含明细details）
	 * @param financeCode 财政机构编码
	 * @return 报文
	 */
	public static String generalXMLBySetReadLog(EBankMsgSetDTO conf, List exportList, String financeCode) {
		String vtCode = conf.getChr_code();
		Document document = envelope(exportList.size());
		for (int i = 0; i < exportList.size(); i++) {
			// Bills must be Maps here. Unlike generalXMLBySet, every body uses the financeCode
			// argument as its region code, and one configuration serves all bills.
			Map bill = (Map) exportList.get(i);
			String voucherNo = text(bill.get(conf.getBill_id()));
			String year = year(bill);
			DefaultAsspXmlFiller filler = new DefaultAsspXmlFiller();
			filler.setConf(conf);
			filler.setVoucherNo(voucherNo);
			filler.setFinanceCode(financeCode);
			filler.setSetYear(year);
			filler.setVtCode(vtCode);
			filler.setBillMap(bill);
			try {
				// The voucher text is whatever fillX returns; a DocumentException is rethrown
				// unchecked with the voucher number and aborts the message.
				addBody(document, financeCode, year, vtCode, voucherNo, filler.fillX());
			} catch (DocumentException e) {
				throw new RuntimeException("读取凭证" + voucherNo + "的签收原文失败：" + e.getMessage(), e);
			}
		}
		return write(document);
	}

	/**
	 * 将明细挂到所属单据的details下：明细的关联字段值等于单据的单据字段值
	 * @param bills 单据
	 * @param vouchers 明细
	 * @param refrenceField 明细关联单据的字段
	 * @param billIdField 单据中被关联的字段
	 */
	public static void returnBillWithDetail(List bills, List vouchers, String refrenceField, String billIdField) {
		Map detailsByBill = new HashMap();
		for (int i = 0; i < vouchers.size(); i++) {
			Object voucher = vouchers.get(i);
			// Details are grouped by the text of their reference field, so a numeric 12 and a
			// string "12" land in the same group.
			String billId = text(value(voucher, refrenceField));
			List details = (List) detailsByBill.get(billId);
			if (details == null) {
				details = new ArrayList();
				detailsByBill.put(billId, details);
			}
			details.add(voucher);
		}
		for (int i = 0; i < bills.size(); i++) {
			Map bill = (Map) bills.get(i);
			String billId = text(bill.get(billIdField));
			// A bill whose id text is empty gets an empty list, so details with an empty reference
			// are never attached.
			List details = billId.length() == 0 ? null : (List) detailsByBill.get(billId);
			// Each bill receives its own copy, so two bills with the same id never share one list,
			// and any earlier details value is replaced.
			bill.put("details", details == null ? new ArrayList() : new ArrayList(details));
		}
	}

	/**
	 * 是否为整数
	 */
	public static boolean isNumber(Object value) {
		// Only an optional minus followed by digits passes: "-12" is true, while "12.0" and "+12"
		// are false.
		return value != null && String.valueOf(value).matches("-?\\d+");
	}

	/**
	 * 转义XML特殊字符（&amp; &lt; &gt; &quot; &apos;）
	 */
	public static String escapeXmlSymbol(String value) {
		if (value == null) {
			return null;
		}
		// For example, "a<b" becomes "a&lt;b"; a null input returns null.
		StringBuffer escaped = new StringBuffer(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '&':
				escaped.append("&amp;");
				break;
			case '<':
				escaped.append("&lt;");
				break;
			case '>':
				escaped.append("&gt;");
				break;
			case '"':
				escaped.append("&quot;");
				break;
			case '\'':
				escaped.append("&apos;");
				break;
			default:
				escaped.append(c);
			}
		}
		return escaped.toString();
	}

	/** 记录（Map或对象）的字段值 */
	private static Object value(Object row, String key) {
		if (row == null || key == null) {
			return null;
		}
		if (row instanceof Map) {
			// A Map is read by key, and any other object is read as a bean property; an unreadable
			// property gives null instead of an exception.
			return ((Map) row).get(key);
		}
		BeanWrapperImpl bean = new BeanWrapperImpl(row);
		return bean.isReadableProperty(key) ? bean.getPropertyValue(key) : null;
	}

	/** 字段值的文本：空值为空串，数值按普通写法，日期为yyyy-MM-dd HH:mm:ss */
	private static String text(Object value) {
		if (value == null) {
			return "";
		}
		if (value instanceof BigDecimal) {
			// toPlainString writes 1E+3 as "1000".
			return ((BigDecimal) value).toPlainString();
		}
		if (value instanceof Date) {
			return new SimpleDateFormat(DATE_PATTERNS[0]).format((Date) value);
		}
		if (value instanceof Clob) {
			try {
				Clob clob = (Clob) value;
				// Reads the whole CLOB; positions start at 1, and the length is cast to int.
				return clob.getSubString(1, (int) clob.length());
			} catch (SQLException e) {
				throw new RuntimeException(e.getMessage(), e);
			}
		}
		return value.toString();
	}

	private static Date parseDate(String date) {
		if (date == null) {
			return null;
		}
		for (int i = 0; i < DATE_PATTERNS.length; i++) {
			Date parsed = parse(date.trim(), DATE_PATTERNS[i]);
			if (parsed != null) {
				return parsed;
			}
		}
		return null;
	}

	/** 按格式严格解析整个文本，不符时为null */
	private static Date parse(String date, String pattern) {
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		// Non-lenient parsing, together with the check that the whole text was consumed, rejects
		// trailing characters and out-of-range fields.
		format.setLenient(false);
		ParsePosition position = new ParsePosition(0);
		Date parsed = format.parse(date, position);
		return position.getIndex() == date.length() && position.getErrorIndex() < 0 ? parsed : null;
	}

	/** 单据的年度，无则为登录年度 */
	private static String year(Object bill) {
		String year = text(value(bill, "set_year"));
		// An empty or missing set_year falls back to the session's login year.
		return year.length() == 0 ? SessionUtil.getLoginYear() : year;
	}

	/** 一张凭证的原文 */
	private static String voucherXml(Object bill, List billFields, String[] billNames, List voucherFields,
			String[] voucherNames, String vtCode) {
		Document document = DocumentHelper.createDocument();
		Element voucher = document.addElement(DefaultEBankVoucherXmlBuilder.ELEMENT_ROOT);
		fillFields(voucher, bill, billFields, billNames, vtCode);
		List details = (List) value(bill, "details");
		// DetailList is written only when details exist and detail field names are configured.
		if (details != null && voucherNames.length > 0) {
			Element detailList = voucher.addElement(DefaultEBankVoucherXmlBuilder.ELEMENT_DETAIL_LIST);
			for (int i = 0; i < details.size(); i++) {
				fillFields(detailList.addElement(DefaultEBankVoucherXmlBuilder.ELEMENT_DETAIL), details.get(i),
						voucherFields, voucherNames, vtCode);
			}
		}
		return write(document);
	}

	/** 按字段配置写入字段节点：空值取默认值，金额保留两位小数（data_format为abs时取绝对值），日期按data_format */
	private static void fillFields(Element parent, Object row, List fields, String[] names, String vtCode) {
		for (int i = 0; i < names.length; i++) {
			EBankMsgFieldDTO field = (EBankMsgFieldDTO) fields.get(i);
			String value;
			// The business name vtcode always takes the vtCode argument, whatever the record
			// holds.
			if ("vtcode".equals(names[i])) {
				value = vtCode;
			} else {
				value = names[i].length() == 0 ? "" : text(value(row, names[i]));
				// The default applies only to empty text, so a field with no business name yields
				// its default or an empty element.
				if (value.length() == 0 && field.getDefault_value() != null) {
					value = field.getDefault_value();
				}
				// A field counts as money when its business name ends with "money" or its data
				// type is MONEY; the money check runs before the DATE check.
				if (value.length() > 0 && (names[i].endsWith("money") || "MONEY".equals(field.getData_type()))) {
					value = formatMoney(value, field.getData_format());
				} else if (value.length() > 0 && "DATE".equals(field.getData_type())) {
					Date date = parseDate(value);
					if (date != null && field.getData_format() != null && field.getData_format().length() > 0) {
						// Dates that none of DATE_PATTERNS can parse, and fields without a
						// data_format, keep their text.
						value = new SimpleDateFormat(field.getData_format()).format(date);
					}
				}
			}
			// The element name is the configured message field name; names and fields must be
			// index-aligned.
			parent.addElement(field.getField_name()).setText(value);
		}
	}

	private static String formatMoney(String money, String dataFormat) {
		try {
			BigDecimal value = new BigDecimal(money.trim());
			if ("abs".equalsIgnoreCase(dataFormat)) {
				value = value.abs();
			}
			// Rounds half up to two places: "-12.345" becomes "12.35" with abs and "-12.35"
			// without it.
			return value.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();
		} catch (NumberFormatException e) {
			// Text that is not a number is returned unchanged instead of failing the message.
			return money;
		}
	}

	/** 报文外层：根节点与凭证数 */
	private static Document envelope(int count) {
		Document document = DocumentHelper.createDocument();
		Element root = document.addElement(CTJAsspVoucherXmlBuilder.ELEMENT_ROOT);
		// The count is the first child, ahead of every VoucherBody.
		root.addElement(CTJAsspVoucherXmlBuilder.ELEMENT_VOUCHER_COUNT).setText(String.valueOf(count));
		return document;
	}

	private static void addBody(Document document, String rgCode, String setYear, String vtCode, String voucherNo, String xml) {
		Element body = document.getRootElement().addElement(CTJAsspVoucherXmlBuilder.ELEMENT_VOUCHER_BODY);
		// Null attribute values become empty strings.
		body.addAttribute(CTJAsspVoucherXmlBuilder.ATTRIBUTE_RGCODE, rgCode == null ? "" : rgCode);
		body.addAttribute(CTJAsspVoucherXmlBuilder.ATTRIBUTE_SETYEAR, setYear == null ? "" : setYear);
		body.addAttribute(CTJAsspVoucherXmlBuilder.ATTRIBUTE_VTCODE, vtCode == null ? "" : vtCode);
		body.addAttribute(CTJAsspVoucherXmlBuilder.ATTRIBUTE_VOUCHERNO, voucherNo == null ? "" : voucherNo);
		body.addElement(CTJAsspVoucherXmlBuilder.ELEMENT_VOUCHER_FLAG).setText("0");
		body.addElement(CTJAsspVoucherXmlBuilder.ELEMENT_VOUCHER_ATTACH).setText("");
		// Encoding the voucher XML keeps it as element text instead of nested markup.
		body.addElement(CTJAsspVoucherXmlBuilder.ELEMENT_VOUCHER_CONTENT).setText(Base64.encode(xml));
	}

	private static String write(Document document) {
		StringWriter xml = new StringWriter();
		OutputFormat format = OutputFormat.createPrettyPrint();
		// Because the StringWriter holds characters, the encoding here only sets the XML
		// declaration.
		format.setEncoding(CTJAsspVoucherXmlBuilder.ENCODING);
		try {
			XMLWriter writer = new XMLWriter(xml, format);
			writer.write(document);
			writer.close();
		} catch (IOException e) {
			throw new RuntimeException("生成报文失败：" + e.getMessage(), e);
		}
		return xml.toString();
	}
}
