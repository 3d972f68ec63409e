/*
 * Rebuilds a voucher message already stored in ebank_voucher_receive_log, filling its X-prefixed
 * fields from bill data. Callers set conf, the four lookup keys and then billMap. billMap needs
 * conf to be set first, and it indexes the bill's details by primary key. fillX then loads and
 * parses the stored message and derives from conf the paired lists of X element names and their
 * lowercased data keys. It then walks the parsed root and writes a new GBK-declared Voucher
 * string, where X elements carry bill or detail values and all others keep their received text.
 */
package gov.df.f_ebank.service.xml.builder;

import gov.df.f_ebank.bean.msgConfig.EBankMsgFieldDTO;
import gov.df.f_ebank.bean.msgConfig.EBankMsgSetDTO;
import gov.df.f_ebank.service.util.dao.EBankBaseDAO;
import gov.df.fap.api.log.ILog;
import gov.df.fap.service.util.sessionmanager.SessionUtil;
import gov.df.fap.util.StringUtil;

import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * Each fillX call overwrites element and the four X name lists, so concurrent calls on one
 * instance share and replace that state.
 */
public class DefaultAsspXmlFiller {
	
	/**
	 * Name of the root child whose children are handled as detail rows; the match is exact and
	 * case-sensitive.
	 */
	public static final String LABEL_DETAIL = "DetailList";
	
	protected EBankMsgSetDTO conf;
	
	protected String voucherNo;
	
	protected String financeCode;
	
	protected String setYear;
	
	protected String vtCode;
	
	protected Element element;
	
	/**
	 * Bill values looked up by the lowercased keys in X_BILL_DISP_FIELD_NAME, so its keys must be
	 * lowercase to match; its "details" entry, if present, is a List of Maps indexed into
	 * detailKeyMap.
	 */
	protected Map billMap;
	
	/**
	 * Detail rows keyed by their primary-key value as stored in the row, not converted to String;
	 * every setBillMap call rebuilds it.
	 */
	protected Map detailKeyMap;
	
	protected static ILog log;

	private List X_BILL_FIELD_NAME; //主单需要填充字段

	private List X_BILL_DISP_FIELD_NAME; //主单中与X填充字段对应的数据库字段，排序要对应

	private List X_VOUCHER_FIELD_NAME; //明细需要填充字段

	private List X_VOUCHER_DISP_FIELD_NAME; //明细中与X填充字段对应的数据库字段，排序要对应
	
	private void notNull(Object obj, String message){
		if(obj == null)
			throw new IllegalArgumentException(message);
	}

	public EBankMsgSetDTO getConf() {
		return conf;
	}

	
	public void setConf(EBankMsgSetDTO conf) {
		notNull(conf,"EBankMsgSetDTO must not be null");
		this.conf = conf;
	}
	
	public String getVoucherNo() {
		return voucherNo;
	}
	
	public void setVoucherNo(String voucherNo) {
		notNull(voucherNo,"VoucherNo must not be null");
		this.voucherNo = voucherNo;
	}

	public String getFinanceCode() {
		return financeCode;
	}

	
	public void setFinanceCode(String financeCode) {
		notNull(financeCode,"RgCode must not be null");
		this.financeCode = financeCode;
	}

	
	public String getSetYear() {
		return setYear;
	}

	
	public void setSetYear(String setYear) {
		notNull(setYear,"SetYear must not be null");
		this.setYear = setYear;
	}

	
	public String getVtCode() {
		return vtCode;
	}

	
	public void setVtCode(String vtCode) {
		notNull(vtCode,"VtCode must not be null");
		this.vtCode = vtCode;
	}

	public Element getElement() {
		return element;
	}

	
	/**
	 * Whatever is set here is replaced when fillX reads the root from the stored message.
	 */
	public void setElement(Element element) {
		this.element = element;
	}

	
	public Map getBillMap() {
		return billMap;
	}
	
	/**
	 * conf must be set before this call, because its voucher_id names the key column; an empty
	 * voucher_id means "id". The column is read in lower case, so a voucher_id of "ID" reads
	 * detail.get("id").
	 */
	public void setBillMap(Map billMap) {
		String voucherId = conf.getVoucher_id();
		if(StringUtil.isEmpty(voucherId)){
			voucherId = "id";
		}
		notNull(billMap,"BillMap must not be null");
		this.billMap = billMap;
		detailKeyMap = new HashMap();
		List details = (List)billMap.get("details");
		// With no details the index stays empty, so any Detail in the stored message later fails
		// its lookup in fillDetailX.
		if(details==null||details.isEmpty())
			return;
		int j = details.size();
		for(int i=0;i<j;i++){
			Map detail = (Map) details.get(i);
			Object id = detail.get(voucherId.toLowerCase());
			// A detail without a key value stops the whole call; a duplicate key replaces the
			// earlier detail, so the later row wins.
			if(id==null||"".equals(id)){
				throw new RuntimeException("未获取到明细主键值，字段名："+voucherId);
			}
			detailKeyMap.put(id, detail);
		}
	}

	
	/**
	 * conf, billMap, vtCode, voucherNo, financeCode and setYear must all be set first. The three
	 * steps run in this order because fillAllX reads element from readLogClob and the name lists
	 * from findAllX. The parsed element is also changed in place.
	 */
	public String fillX() throws DocumentException{
		System.out.println(getClass().getName()+vtCode+"报文填充X字段开始");
		long start = System.currentTimeMillis();
		
		readLogClob();
		findAllX();
		String ret = fillAllX();
		
		long end = System.currentTimeMillis();
		System.out.println(getClass().getName()+vtCode+"报文填充X字段结束,耗时"+(end-start)+"ms。"+ret);
		
		return ret;
	}
	
	private void readLogClob() throws DocumentException{ 
		//1、指定查询条件
		EBankBaseDAO eBankBaseDAO =(EBankBaseDAO) SessionUtil.getServerBean("eBankBaseDAO");
		// Only log rows marked valid for the exact four keys are read; the order of the parameter
		// array must match the four placeholders.
		String sql = " select  message from ebank_voucher_receive_log where is_valid=1 and vt_code = ? and voucher_no = ? and finance_code = ? and set_year = ? ";
		// setYear must be a whole number, since it is also passed parsed as the third argument; a
		// non-numeric value throws NumberFormatException before the query runs.
		List dataList = eBankBaseDAO.findBySql(sql,
				new String[] {vtCode,voucherNo,financeCode,setYear}
				,Integer.parseInt(setYear));
        // Only the first matching row is used; with no row, get(0) throws
        // IndexOutOfBoundsException.
        String message = (String)((Map)dataList.get(0)).get("message");
        
        SAXReader saxReader = new SAXReader();
        //禁止解析外部实体
        try {
        	// These features keep the parser from resolving external entities and loading external
        	// DTDs; a parser that does not support one throws SAXException, which is rethrown as
        	// DocumentException.
        	saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        	saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        	saxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException e) {
        	throw new DocumentException(e.getMessage(), e);
        }
        Document document = saxReader.read(new StringReader(message));
        element =  document.getRootElement();
	}
	
	private void findAllX(){
        // Names are gathered as comma-joined text and then split, so each list follows the order
        // of conf's field list and the name and key lists stay aligned by index.
        StringBuffer xBillFieldName = new StringBuffer();
        StringBuffer xBillDispFieldName = new StringBuffer();
    	
    	StringBuffer xVoucherFieldName = new StringBuffer();
        StringBuffer xVoucherDispfieldName = new StringBuffer();
        
        List billFieldList = conf.getBillFieldList();
        List voucherFieldList = conf.getVoucherFieldList();
        EBankMsgFieldDTO field = null;
        
        int j = billFieldList.size();
        for(int i=0;i<j;i++){
        	field = (EBankMsgFieldDTO)billFieldList.get(i);
			// Only field names starting with an uppercase X are filled; the data key is lowercased
			// to match the lowercase keys of billMap and the details.
			if (field.getField_name().startsWith("X")) {
				xBillFieldName.append(field.getField_name() + ",");
				xBillDispFieldName.append(field.getDisp_field_name().toLowerCase()+ ",");
			}
		}

		if(xBillFieldName.length()!=0){
			xBillFieldName.deleteCharAt(xBillFieldName.length() - 1);
			xBillDispFieldName.deleteCharAt(xBillDispFieldName.length() - 1);
		}
        // With no X fields both strings are empty, and split yields a one-element list holding "",
        // which matches no element name.
        X_BILL_FIELD_NAME = Arrays.asList(xBillFieldName.toString().split(","));
        X_BILL_DISP_FIELD_NAME = Arrays.asList(xBillDispFieldName.toString().split(","));
        
        // split drops trailing empty strings, so trailing X fields with empty keys make the key
        // list shorter; names "XA,XB" with keys "a," give lists of 2 and 1, and padding adds "" at
        // index 1.
        if (X_BILL_FIELD_NAME.size() != X_BILL_DISP_FIELD_NAME.size()) {
			List arrList = new ArrayList(X_BILL_DISP_FIELD_NAME);
			int m = X_BILL_FIELD_NAME.size();
			for (int n = X_BILL_DISP_FIELD_NAME.size(); n < m; n++) {
				arrList.add(n, "");
			}
			X_BILL_DISP_FIELD_NAME = arrList;
		}
        
        j = voucherFieldList.size();
        for(int i=0;i<j;i++){
        	field = (EBankMsgFieldDTO)voucherFieldList.get(i);
			if (field.getField_name().startsWith("X")) {
				xVoucherFieldName.append(field.getField_name() + ",");
				xVoucherDispfieldName.append(field.getDisp_field_name().toLowerCase()+ ",");
			}
		}
        
		if(xVoucherFieldName.length()!=0){
			xVoucherFieldName.deleteCharAt(xVoucherFieldName.length() - 1);
			xVoucherDispfieldName.deleteCharAt(xVoucherDispfieldName.length() - 1);
		}
        X_VOUCHER_FIELD_NAME = Arrays.asList(xVoucherFieldName.toString().split(","));
        X_VOUCHER_DISP_FIELD_NAME = Arrays.asList(xVoucherDispfieldName.toString().split(","));
        System.out.println(getClass().getName()+vtCode+"主单需要填充X字段："+X_BILL_FIELD_NAME
        		.toString());
        System.out.println(getClass().getName()+vtCode+"明细需要填充X字段："+ X_VOUCHER_FIELD_NAME
        		.toString());
        // Same padding for the detail lists; it runs after the first printouts, which show only
        // the name lists.
        if (X_VOUCHER_FIELD_NAME.size() != X_VOUCHER_DISP_FIELD_NAME
				.size()) {
			List arrList = new ArrayList(X_VOUCHER_DISP_FIELD_NAME);
			int m = X_VOUCHER_FIELD_NAME.size();
			for (int n = X_VOUCHER_DISP_FIELD_NAME.size(); n < m; n++) {
				arrList.add(n, "");
			}
			X_VOUCHER_DISP_FIELD_NAME = arrList;
		}
        System.out.println(vtCode+"主单需要填充X字段："+X_BILL_FIELD_NAME
        		.toString());
        System.out.println(vtCode+"明细需要填充X字段："+ X_VOUCHER_FIELD_NAME
        		.toString());
	}
	
	/**
	 * The output root is always written as Voucher under a GBK declaration, whatever the stored
	 * root is named; elements are written flat with escaped text, and attributes are not copied.
	 */
	private String fillAllX(){
		StringBuffer returnString = new StringBuffer();
		returnString.append("<?xml version=\"1.0\" encoding=\"GBK\"?><Voucher>");
	     
        List voucherAttrs = element.elements();//回单字段
        String voucherEleName = null;
        Element voucherElement = null;
        Element detailLabelEle = null;
        
        int k = voucherAttrs.size();
        for(int i=0;i<k;i++){
        	voucherElement = (Element) voucherAttrs.get(i);
        	voucherEleName = voucherElement.getName();
        	// Each child of DetailList goes to fillDetailX and is written as Detail, whatever its
        	// own name.
        	if (DefaultAsspXmlFiller.LABEL_DETAIL.equals(voucherEleName)) {
        		returnString.append("<DetailList>");
        		List detailListEles = voucherElement.elements();
        		int m = detailListEles.size(); 
        		for (int j=0; j<m; j++) {
        			detailLabelEle = (Element) detailListEles.get(j);
        			returnString.append(fillDetailX(detailLabelEle));
				}
        		returnString.append("</DetailList>");
			}else {
				// For an X element the bill value replaces the received text, and a key missing
				// from billMap empties it; other elements keep their received text.
				int index = X_BILL_FIELD_NAME.indexOf(voucherEleName);
				if(index != -1){
					String value = object2String(billMap.get(X_BILL_DISP_FIELD_NAME.get(index)));
					System.out.println(getClass().getName()+vtCode+"报文主单填充"+voucherEleName+"，值："+value);
					// An element whose name contains "Date" (case-sensitive) is reformatted, so a
					// value of the form yyyy-MM-dd HH:mm:ss becomes yyyyMMddHHmmss; empty values
					// are left alone.
					if(voucherEleName.indexOf("Date")!=-1 && !"".equals(value)){
						value = formatXDate(value);
					}
					voucherElement.setText(value);
				}
				appendElement(returnString, voucherEleName, voucherElement.getText());
			}
        }
        returnString.append("</Voucher>");
		return returnString.toString();
	}
	
	/** 
     * 格式化日期。 
     * 日期格式：1997-07-01 15:20:30    格式后 ：19970701
     */ 
    private static String formatDate(String date){
    	String format = "yyyyMMdd";
        if(format==null || format.equals("") || date==null || date.equals("")){
            return date;
        }
        // Parsing reads from the start and ignores trailing text; a value not matching the pattern
        // is logged and returned unchanged.
        SimpleDateFormat ori = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat dest =  new SimpleDateFormat(format);

        try {
			Date d = ori.parse(date);
			return dest.format(d); 
		} catch (ParseException e) {
			log.error(Thread.currentThread().getStackTrace()[1].getClassName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
		}
		return date;
    } 
    /** 
     * 格式化日期。(针对X字段特殊处理,yyyyMMddHHmmss)
     * 日期格式：1997-07-01    格式后 ：19970701
     * 日期格式：1997-07-01 15:20:30    格式后 ：19970701152030
     */ 
    private static String formatXDate(String date){
    	String format = "yyyyMMddHHmmss";
        if(format==null || format.equals("") || date==null || date.equals("")){
            return date;
        }
        SimpleDateFormat ori,dest;
        // A 10-character value is taken as a plain date and gives eight digits. Any other length
        // is parsed with a time and gives fourteen digits. Text like yyyy-MM-dd HH:mm:ss.S still
        // parses because trailing characters are ignored, while yyyy-MM-dd HH:mm fails and is
        // returned unchanged.
        if(date.length()==10){
        	ori = new SimpleDateFormat("yyyy-MM-dd");
        	dest = new SimpleDateFormat("yyyyMMdd");
        }else{
        	ori = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        	dest = new SimpleDateFormat(format);
        }

        try {
			Date d = ori.parse(date);
			return dest.format(d); 
		} catch (ParseException e) {
			log.error(Thread.currentThread().getStackTrace()[1].getClassName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
		}
		return date;
    } 
    
    /**
     * null, an empty string and the literal text "null" all count as empty, so a missing key and a
     * stored "null" both write an empty element.
     */
    private String object2String(Object obj){
		if(obj==null || "".equals(obj) || "null".equals(obj))
			return "";
		else
			return obj.toString();
	}
    
    private void appendElement(StringBuffer sb,String eleName,String eleValue){
    	// Element names are written as given; only the text is escaped.
    	sb.append("<"+eleName+">"+escapeText(eleValue)+"</"+eleName+">");
    }
    
    /**
     * Replaces the five XML-reserved characters with entities, so a<b & c becomes a&lt;b &amp; c;
     * null becomes empty.
     */
    private static String escapeText(String text){
    	if(text == null)
    		return "";
    	StringBuffer sb = new StringBuffer(text.length());
    	for(int i=0;i<text.length();i++){
    		char c = text.charAt(i);
    		switch(c){
    		case '&': sb.append("&amp;"); break;
    		case '<': sb.append("&lt;"); break;
    		case '>': sb.append("&gt;"); break;
    		case '"': sb.append("&quot;"); break;
    		case '\'': sb.append("&apos;"); break;
    		default: sb.append(c);
    		}
    	}
    	return sb.toString();
    }
    
	private String fillDetailX(Element element) {
		StringBuffer returnString = new StringBuffer();
		returnString.append("<Detail>");

		List voucherAttrs = element.elements();
		String voucherEleName = null;
		Element voucherElement = null;
		String key = null;
		
		int k = voucherAttrs.size();
		for(int i=0;i<k;i++){
			voucherElement = (Element) voucherAttrs.get(i);
			voucherEleName = voucherElement.getName();
			// The key is the text of the child named id in any letter case; if several exist, the
			// last one wins.
			if(voucherEleName.equalsIgnoreCase("id")){
				key = voucherElement.getText();
			}
		}
		
		if(StringUtil.isEmpty(key)){
			throw new RuntimeException("在原文中未找到明细主键id");
		}
		// A key held as another type, e.g. a number, is matched by its string form; no matching
		// detail at all is refused.
		Map detail = (Map)detailKeyMap.get(key);
		if(detail==null){
			for(Object o : detailKeyMap.entrySet()){
				Map.Entry entry=(Map.Entry) o;
				// If several keys share the same string form, the last one visited wins.
				if(key.equals(String.valueOf(entry.getKey()))){
					detail=(Map) entry.getValue();
				}
			}
		}
		if(detail==null){
			throw new RuntimeException("未找到明细主键对应的单据明细，id：" + key);
		}
		
		k = voucherAttrs.size();
		for(int i=0;i<k;i++){
			voucherElement = (Element) voucherAttrs.get(i);
			voucherEleName = voucherElement.getName();
			// Detail X values come from the matched row, with the same padding, emptying and Date
			// rules as the bill fields.
			int index = X_VOUCHER_FIELD_NAME.indexOf(voucherEleName);
			if(index != -1){
				String value = object2String(detail.get(X_VOUCHER_DISP_FIELD_NAME.get(index)));
				System.out.println(getClass().getName()+vtCode+"报文明细填充"+voucherEleName+"，值："+value);
				if (voucherEleName.indexOf("Date") != -1 && !"".equals(value)) {
					value = formatXDate(value);
				}
     			voucherElement.setText(value);
			}
			appendElement(returnString, voucherEleName, voucherElement
					.getText());
		}

		return returnString.append("</Detail>").toString();
	}
}
