/*
 * Builds a pretty-printed GBK voucher XML string from a bill Map, using the message layout
 * configured for a vtCode and region. generateXml loads the layout and writes one element per
 * configured bill field under a Voucher root. It then adds one Detail per entry of the map's
 * "details" list, filled with the detail field layout. buildElementFields takes each value from
 * the map or the field default and reformats money and date values.
 */
package gov.df.f_ebank.service.xml.builder;

import gov.df.f_ebank.api.msgConfig.IEBankMsgConfig;
import gov.df.f_ebank.bean.msgConfig.EBankMsgFieldDTO;
import gov.df.f_ebank.bean.msgConfig.EBankMsgSetDTO;
import gov.df.f_ebank.util.exception.MsgTypeNotFoundException;

import java.io.IOException;
import java.io.StringWriter;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DefaultEBankVoucherXmlBuilder implements IEBankVoucherXmlBuilder{
	
	public static final String ENCODING = "GBK";
	public static final String ELEMENT_ROOT = "Voucher";
	public static final String ELEMENT_VT_CODE = "VtCode";
	public static final String ELEMENT_DETAIL_LIST = "DetailList";
	public static final String ELEMENT_DETAIL = "Detail";
	
	
	@Autowired
	private IEBankMsgConfig messageConfig;
	
	private Logger log = Logger.getLogger(getClass());

	@Override
	public String generateXml(String vtCode, Map content, String rgCode) {
		// An unknown vtCode and region pair stops here with MsgTypeNotFoundException.
		EBankMsgSetDTO conf = messageConfig.getMsgConfig(vtCode,rgCode);
		if(conf==null)
			throw new MsgTypeNotFoundException(vtCode);
		List billFields = conf.getBillFieldList();
		List voucherFields = conf.getVoucherFieldList();
 		Document document = DocumentHelper.createDocument();//定义XML描述对象，并赋值
		Element voucher = document.addElement(ELEMENT_ROOT);//设置元素根节点
		
		buildElementFields(voucher, vtCode, billFields, content);
		List details = (List)content.get("details");
		// A null "details" entry writes no DetailList, and an empty list writes an empty one; each
		// item must be a Map.
		if(details != null){
			Element detailListEle = voucher.addElement(ELEMENT_DETAIL_LIST);
			Element detailEle = null;
			int n = details.size();
			for(int i=0;i<n;i++){
				detailEle = detailListEle.addElement(ELEMENT_DETAIL);
				buildElementFields(detailEle,vtCode, voucherFields, (Map)details.get(i));
			}
		}
		StringWriter sw = new StringWriter();
		OutputFormat format = OutputFormat.createPrettyPrint();//格式化设置对象
		format.setEncoding(ENCODING);//设置编码格式
		XMLWriter writer = new XMLWriter(sw,format);
		try{
			writer.write(document);//写入文档
			writer.close();
			return sw.toString();
		} catch (IOException ioe) {
			log.error("格式化输出XML异常："+ioe.getMessage()+" "+ExceptionUtils.getStackTrace(ioe));
		}
		// Reached only after a logged IOException; callers then get null instead of XML.
		return null;
	}
	
	private void buildElementFields(Element root, String vtCode, List fieldList, Map valueMap){
		String value = null;
		String dispFieldName = null;
		String fieldName = null;
		EBankMsgFieldDTO field = null;
		
		int n = fieldList.size();
		for (int i = 0; i < n; i++) {
			field = (EBankMsgFieldDTO) fieldList.get(i);
			fieldName = field.getField_name();
			dispFieldName = field.getDisp_field_name();
			if(dispFieldName==null)
				dispFieldName="";
			// The VtCode key skips the map, the default and all formatting, and writes the vtCode
			// argument.
			if(ELEMENT_VT_CODE.equals(dispFieldName)){
				value = vtCode;
			}else{
				if(StringUtils.isEmpty(dispFieldName)){
					value = field.getDefault_value();
				}else{
					// Map values must be Strings because of this cast. An empty or absent value
					// falls back to the field default, which is then formatted the same way.
					value = (String)valueMap.get(dispFieldName);
					if(StringUtils.isEmpty(value)){//若值为空，则按默认值处理
						value = field.getDefault_value();
					}
				}
				
				
				//格式化金额、日期字段
				if(StringUtils.isEmpty(value)){
					//当值为空时，不进行特殊处理
					value = "";
				}else if(dispFieldName.endsWith("money") || "MONEY".equals(field.getData_type())){//若字段以money结尾或为金额字段
					value = formatMoney(value,field.getData_format());
				}else if("DATE".equals(field.getData_type())){
					value = formatDate(value,field.getData_format());
				}
			}
			Element fieldEle = root.addElement(fieldName);
			fieldEle.setText(value);
		}
	}
	
	private String formatMoney(String money,String dataFormat){
		// applyPattern replaces the constructor pattern, so output has exactly two decimals and no
		// grouping: "1234.5" becomes "1234.50", and "-7.5" with format "abs" becomes "7.50".
		// Unparseable text is logged and returned as is.
		DecimalFormat format = new DecimalFormat("##.##");
		format.applyPattern("0.00");
		try{
			double m = Double.parseDouble(money);
			if(dataFormat!=null && dataFormat.equalsIgnoreCase("abs")){
				m = Math.abs(m);
			}
			return format.format(m);
		}catch(Exception e){
			log.error("格式化金额字段异常："+e.getMessage()+" "+ExceptionUtils.getStackTrace(e));
		}
		return money;
	}
	
	private String formatDate(String date,String dataFormat){
        if(StringUtils.isEmpty(date) || StringUtils.isEmpty(dataFormat)){
            return date;
        }
        SimpleDateFormat ori = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The source must start with yyyy-MM-dd HH:mm:ss, and dataFormat is a SimpleDateFormat
        // pattern, so "yyyyMMdd" gives eight digits. An invalid pattern throws
        // IllegalArgumentException, which is not caught here.
        SimpleDateFormat dest =  new SimpleDateFormat(dataFormat);

        try {
			Date d = ori.parse(date);
			return dest.format(d); 
		} catch (ParseException e) {
			e.printStackTrace();
			log.error("格式化日期字段异常："+e.getMessage()+" "+ExceptionUtils.getStackTrace(e));
		} 
		return date;
    } 

}
