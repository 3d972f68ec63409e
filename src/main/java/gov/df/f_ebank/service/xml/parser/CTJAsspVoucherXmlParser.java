/*
 * Parses a batch XML into a ParseResult holding one ParseBean per VoucherBody element. The root
 * needs a non-blank VoucherCount element. Each VoucherBody needs non-blank VoucherNo, VtCode and
 * AdmDivCode attributes plus VoucherFlag, Attach and Voucher children, and a missing one aborts
 * the whole parse. The Voucher text is Base64-decoded into msgXml. An empty or undecodable Voucher
 * is recorded on its bean as failReason instead of failing the batch. Every error is logged and
 * rethrown wrapped in a RuntimeException.
 */
package gov.df.f_ebank.service.xml.parser;

import gov.df.f_ebank.service.util.Base64;
import gov.df.f_ebank.service.xml.bean.ParseBean;
import gov.df.f_ebank.service.xml.bean.ParseResult;

import java.io.StringReader;
import java.util.Iterator;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.log4j.Logger;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.springframework.stereotype.Component;

/**
 * <p>
 * 凭证Xml信息解析器
 * </p>
 * 
 */
@Component
public class CTJAsspVoucherXmlParser implements IAsspVoucherXmlParser {

	private Logger log = Logger.getLogger(this.getClass());

	/**
	 * Returns null for null or empty input. Otherwise the result has one bean per VoucherBody in
	 * document order, including beans that got a failReason.
	 */
	@Override
	public ParseResult parse(String xml) {
		/***
		 * <VoucherBody VoucherNo="财务凭证号" VtCode="凭证类型代码"
		 * AdmDivCode="账套代码"><VoucherFlag>凭证标志</VoucherFlag>
		 * <Attach>附件</Attach>
		 * <Voucher>凭证内容(BASE64)</Voucher> </VoucherBody>
		 */
		if (StringUtils.isEmpty(xml)) {
			return null;
		}
		ParseResult result = new ParseResult();
		try {
			SAXReader reader = new SAXReader();
			// 禁止加载外部实体和外部DTD
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			Document doc = reader.read(new StringReader(xml));
			Element rootElt = doc.getRootElement();
			// Only the presence of VoucherCount and a non-blank value are checked here.
			Iterator countIte = rootElt.elementIterator("VoucherCount");
			String count = null;
			if (countIte.hasNext()) {
				count = ((Element) countIte.next()).getText();
				if (count == null || "".equals(count.trim())) {
					throw new RuntimeException("读取XML的VoucherCount节点值为空！");
				}
			} else {
				throw new RuntimeException("读取的XML无VoucherCount节点！");
			}

			Iterator iter = rootElt.elementIterator("VoucherBody");
			while (iter.hasNext()) {
				Element bodyEle = (Element) iter.next();
				String voucherNo = null;
				String temp = null;
				Attribute voucherNoEle = bodyEle.attribute("VoucherNo");
				if (voucherNoEle == null) {
					throw new RuntimeException("读取XML的VoucherBody节点无VoucherNo属性！");
				} else {
					voucherNo = voucherNoEle.getText();
					if (voucherNo == null || voucherNo.trim().length() == 0) {
						throw new RuntimeException("读取XML的VoucherBody节点中VoucherNo属性值为空！");
					}
				}
				ParseBean bean = new ParseBean();
				// Adding the bean before filling it does no harm, because any later throw discards
				// the whole result.
				result.add(bean);
				bean.voucherNo = voucherNo;

				Attribute vtCodeEle = bodyEle.attribute("VtCode");
				if (vtCodeEle == null) {
					throw new RuntimeException("读取XML的VoucherBody节点无VtCode属性！");
				}
				bean.vtCode = vtCodeEle.getText();
				if (bean.vtCode == null || bean.vtCode.trim().length() == 0) {
					throw new RuntimeException("读取XML的VoucherBody节点中VtCode属性值为空！");
				}
				Attribute rgCodeEle = bodyEle.attribute("AdmDivCode");
				if (rgCodeEle == null) {
					throw new RuntimeException("读取XML的VoucherBody节点无AdmDivCode属性！");
				}
				// The AdmDivCode attribute is stored as the bean's finance code.
				bean.setFinanceCode(rgCodeEle.getText());
				if (bean.getFinanceCode() == null || bean.getFinanceCode().trim().length() == 0) {
					throw new RuntimeException("读取XML的VoucherBody节点中AdmDivCode属性值为空！");
				}
				Iterator voucherFlagEle = bodyEle.elementIterator("VoucherFlag");
				if (voucherFlagEle != null && voucherFlagEle.hasNext()) {
					bean.voucherFlag = ((Element) voucherFlagEle.next()).getText();
				} else {
					throw new RuntimeException("读取XML的VoucherBody节点无VoucherFlag的子节点！");
				}
				if (bean.voucherFlag == null) {
					throw new RuntimeException("读取XML的VoucherBody->VoucherFlag节点无内容！");
				}

				// Attach text is copied as is, and an empty Attach element is accepted.
				Iterator attachIte = bodyEle.elementIterator("Attach");
				if (attachIte.hasNext()) {
					temp = ((Element) attachIte.next()).getText();
					bean.attach = temp;
				} else {
					throw new RuntimeException("读取XML的VoucherBody节点无Attach子节点！");
				}

				Iterator voucherIte = bodyEle.elementIterator("Voucher");
				String b64encode = null;
				Element voucherEle = null;
				if (voucherIte != null && voucherIte.hasNext()) {
					voucherEle = (Element) voucherIte.next();
					b64encode = voucherEle.getText();
					// The continue only moves on to the next VoucherBody, so this bean is marked
					// failed while the rest of the batch is still parsed.
					if (StringUtils.isEmpty(b64encode)) {
						bean.failReason = "凭证原文内容为空";
						continue;
					} else {
						try {
							// Decoding errors are caught here rather than by the outer handler so
							// they stay local to this bean; a null return is treated the same way.
							bean.msgXml = Base64.decode(b64encode);
						} catch (Exception ex) {
							log.error(ex.getMessage() + " " + ExceptionUtils.getStackTrace(ex));
							bean.failReason = "BASE64解码错误。";
							continue;
						}

						if (bean.msgXml == null) {
							bean.failReason = "BASE64解码错误。";
							continue;
						}
					}

				} else {
					throw new RuntimeException("读取XML的VoucherBody节点无Attach子节点！");
				}
			}
		} catch (Exception e) {
			// The RuntimeExceptions thrown above also land here and are wrapped again, so callers
			// see their messages only through the cause.
			log.error(e.getMessage() + " " + ExceptionUtils.getStackTrace(e));
			throw new RuntimeException("解析读取的xml异常", e);
		}

		return result;
	}
}
