/*
 * Builds the outer exchange XML for a batch of BuildBean vouchers: a MOF root with VoucherCount,
 * then one VoucherBody per bean carrying region, year, voucher type and number as attributes and
 * VoucherFlag and Attach as child elements. Each body's Voucher element holds the Base64 form of
 * inner XML produced by the injected IEBankVoucherXmlBuilder from the bean's type code, content
 * map and region code. The document is pretty-printed to a String with a GBK declaration; on an
 * IOException the error is logged and null is returned.
 */
package gov.df.f_ebank.service.xml.builder;

import gov.df.f_ebank.service.util.Base64;
import gov.df.f_ebank.service.xml.bean.BuildBean;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class CTJAsspVoucherXmlBuilder implements IAsspVoucherXmlBuilder {

	public static final String ENCODING = "GBK";

	public static final String ELEMENT_ROOT = "MOF";
	public static final String ELEMENT_VOUCHER_COUNT = "VoucherCount";
	public static final String ELEMENT_VOUCHER_BODY = "VoucherBody";
	public static final String ELEMENT_VOUCHER_CONTENT = "Voucher";

	public static final String ATTRIBUTE_RGCODE = "AdmDivCode";
	public static final String ATTRIBUTE_SETYEAR = "StYear";
	public static final String ATTRIBUTE_VTCODE = "VtCode";
	public static final String ATTRIBUTE_VOUCHERNO = "VoucherNo";

	public static final String ELEMENT_VOUCHER_FLAG = "VoucherFlag";
	public static final String ELEMENT_VOUCHER_ATTACH = "Attach";

	@Autowired 
	private IEBankVoucherXmlBuilder ebankXmlBuilder;

	private Logger log = Logger.getLogger(getClass());

	@Override
	public String generateXml(List data) {

		// Every element must be a BuildBean or the cast below throws; an empty list yields
		// VoucherCount 0 and no bodies.
		int voucherCount = data.size();
		Document document = DocumentHelper.createDocument();
		Element root = document.addElement(ELEMENT_ROOT);
		Element count = root.addElement(ELEMENT_VOUCHER_COUNT);
		count.setText(String.valueOf(voucherCount));

		for (int i = 0, n = voucherCount; i < n; i++) {
			BuildBean bean = (BuildBean) data.get(i);
			Element body = root.addElement(ELEMENT_VOUCHER_BODY);
			body.addAttribute(ATTRIBUTE_RGCODE, bean.getRgCode());
			body.addAttribute(ATTRIBUTE_SETYEAR, bean.getSetYear());
			body.addAttribute(ATTRIBUTE_VTCODE, bean.getVtCode());
			body.addAttribute(ATTRIBUTE_VOUCHERNO, bean.getVoucherNo());
			Element flag = body.addElement(ELEMENT_VOUCHER_FLAG);
			flag.setText(bean.getFlag());
			Element attach = body.addElement(ELEMENT_VOUCHER_ATTACH);
			attach.setText(bean.getAttach());
			// Inner XML is built per voucher, so the injected builder is called once per list
			// element.
			String content = ebankXmlBuilder.generateXml(bean.getVtCode(), bean.getContent(), bean.getRgCode());
			
			// Encoded so the inner XML sits in the Voucher element as plain text rather than
			// nested markup.
			content = Base64.encode(content);
			
			Element voucher = body.addElement(ELEMENT_VOUCHER_CONTENT);
			voucher.setText(content);
		}

		StringWriter sw = new StringWriter();
		OutputFormat format = OutputFormat.createPrettyPrint();
		// The output goes to a StringWriter, so this sets only the encoding named in the XML
		// declaration; the characters themselves stay a Java String.
		format.setEncoding(ENCODING);
		XMLWriter writer = new XMLWriter(sw, format);
		try {
			writer.write(document);
			// Closing before toString makes any buffered output reach the StringWriter.
			writer.close();
			return sw.toString();
		} catch (IOException e) {
			log.error(e.getMessage() + " "+ ExceptionUtils.getStackTrace(e));
		}
		// Reached only after the logged IOException.
		return null;
	}

	/**
	 * Lets the inner builder be supplied by hand when the class is created outside Spring
	 * injection.
	 */
	public void setEpayXmlBuilder(IEBankVoucherXmlBuilder ebankXmlBuilder) {
		this.ebankXmlBuilder = ebankXmlBuilder;
	}

	/**
	 * Builds three beans with region 500000, year 2013, type 5201 and voucher numbers ending 0 to
	 * 2, leaving flag at "0" and content unset, and writes the generated XML to a local file.
	 */
	public static void main(String[] args) throws Exception {
		List data = new ArrayList();
		for (int i = 0, n = 3; i < n; i++) {
			BuildBean bean = new BuildBean();
			data.add(bean);
			bean.setRgCode("500000");
			bean.setSetYear("2013");
			bean.setVoucherNo("凭证编号" + i);
			bean.setVtCode("5201");
		}

		String s = new CTJAsspVoucherXmlBuilder().generateXml(data);
		FileWriter writer = new FileWriter(new File("D:/111.xml"));
		writer.write(s);
		writer.close();
		
	}

}
