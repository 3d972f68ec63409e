/*
 * Turns a voucher XML into a map of each root child's name to its text, kept in document order. A
 * DetailList child becomes a list of maps, one per detail element, stored under MAP_KEY_DETAIL.
 * parse reads the string with dom4j and hands the root to parseXml, which recurses into detail
 * elements. Detail elements normally must have children, but when the VtCode entry already read is
 * 8251 they may be empty.
 */
package gov.df.f_ebank.service.xml.parser;

import gov.df.f_ebank.service.xml.exception.EBankMsgParseException;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.springframework.stereotype.Component;
import org.xml.sax.SAXException;

/**
 * @description <p>
 *              B2B、小财务凭证信息解析器
 *              </p>
 * @see IEBankVoucherXmlParser
 */
@Component
public class DefaultEpayVoucherXmlParser implements IEBankVoucherXmlParser {

	public static final String LABEL_DETAIL = "DetailList";
	private Logger log = Logger.getLogger(this.getClass());

	/**
	 * Throws when the node has no child elements. A repeated child name keeps only its last value,
	 * and only DetailList children are read past their own text.
	 */
	protected Map parseXml(Element node) {
		Map map = new LinkedHashMap();
		List voucherAttrs = node.elements();
		if (null == voucherAttrs || voucherAttrs.isEmpty()) {
			throw new EBankMsgParseException(node.getName() + "节点内容为空");
		}
		String voucherEleValue = null;
		String voucherEleName = null;
		Element voucherEle = null;
		int n = voucherAttrs.size();
		for (int i = 0; i < n; i++) {
			voucherEle = (Element) voucherAttrs.get(i);
			voucherEleName = voucherEle.getName();
			voucherEleValue = voucherEle.getText();
			// 解析DetailList标签(一或多)
			if (LABEL_DETAIL.equals(voucherEleName)) {
				List details = new ArrayList();
				// The list is stored before it is filled, so an empty DetailList still gives an
				// empty list.
				map.put(MAP_KEY_DETAIL, details);
				List detailListEles = voucherEle.elements();
				Element detailLabelEle = null;
				int m = detailListEles.size();
				for (int j = 0; j < m; j++) {
					detailLabelEle = (Element) detailListEles.get(j);
					// 凭证类型8251的明细节点允许为空
					if ("8251".equals(map.get("VtCode"))) {
						details.add(parseXmlDetailCanNull(detailLabelEle));
					} else {
						details.add(parseXml(detailLabelEle));
					}
				}
			} else {
				map.put(voucherEleName, voucherEleValue);
			}
		}
		return map;
	}

	@Override
	public Map parse(String xml) throws EBankMsgParseException {
		try {
			SAXReader saxReader = new SAXReader();
			// 禁止加载外部实体和外部DTD
			saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			saxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			Document document = saxReader.read(new StringReader(xml));
			Element root = document.getRootElement();
			return parseXml(root);

		} catch (DocumentException | SAXException e) {
			// Reader and feature errors are rethrown with only their message, while
			// EBankMsgParseException from parseXml passes through unchanged.
			log.error("读取解析XML异常：" + e.getMessage() + " " + ExceptionUtils.getStackTrace(e));
			throw new EBankMsgParseException(e.getMessage());
		}
	}

	// 与parseXml不同之处在于明细内容可有可无，且不解析DetailList子节点。
	protected Map parseXmlDetailCanNull(Element node) {
		Map map = new LinkedHashMap();
		List voucherAttrs = node.elements();
		// 没有子节点时直接返回空的结果。
		if (null == voucherAttrs || voucherAttrs.isEmpty()) {
			return map;
		}
		String voucherEleValue = null;
		String voucherEleName = null;
		Element voucherEle = null;
		int n = voucherAttrs.size();
		for (int i = 0; i < n; i++) {
			voucherEle = (Element) voucherAttrs.get(i);
			voucherEleName = voucherEle.getName();
			voucherEleValue = voucherEle.getText();
			map.put(voucherEleName, voucherEleValue);
		}
		return map;
	}
}
