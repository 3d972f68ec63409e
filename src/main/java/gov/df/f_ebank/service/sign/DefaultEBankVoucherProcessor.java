/*
 * Takes one voucher message through parsing, field checks, key renaming and a callback chosen by
 * region code and voucher type. For a non-return bill, process parses the XML into a map and loads
 * the field configuration for the type and region. It validates the content, keeps a deep copy of
 * the raw map on the bean, and renames keys in the header map and in each map of its "details"
 * list. The bean then goes to the callback's check and business steps. A return bill skips all of
 * that and goes to doBackBusiness. The caller gets the bean's fail reason or an error text.
 */
package gov.df.f_ebank.service.sign;

import gov.df.f_ebank.api.msgConfig.IEBankMsgConfig;
import gov.df.f_ebank.bean.msgConfig.EBankMsgFieldDTO;
import gov.df.f_ebank.bean.msgConfig.EBankMsgSetDTO;
import gov.df.f_ebank.service.factory.EBankSignCallbackFactory;
import gov.df.f_ebank.service.xml.bean.ParseBean;
import gov.df.f_ebank.service.xml.exception.EBankMsgParseException;
import gov.df.f_ebank.service.xml.parser.IEBankVoucherXmlParser;
import gov.df.f_ebank.util.common.ObjectUtil;
import gov.df.f_ebank.util.exception.MsgTypeNotFoundException;
import gov.df.fap.api.log.ILog;
import gov.df.fap.util.web.CurrentUser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 电子凭证处理类
 *
 */
@Component
public class DefaultEBankVoucherProcessor implements IEBankVoucherProcessor {
	
	@Autowired
	public ILog log;

	@Autowired
	private IEBankMsgConfig messageBusiness;
	@Autowired
	private IEBankVoucherXmlParser epayVoucherParser;
	
    @Autowired
	private EBankSignCallbackFactory eBankSignCallbackFactory;

	@Override
	public String process(CurrentUser user, String voucherType, String voucherNo, String voucherFlag, String msgXml, String backReason, String rgCode) throws Exception {
		// 单据对象
		ParseBean bean = new ParseBean();
		bean.setMsgXml(msgXml);
		bean.setVoucherFlag(voucherFlag);
		bean.setVoucherNo(voucherNo);
		bean.setFinanceCode(rgCode);
		bean.setVtCode(voucherType);
		bean.setAttach(backReason);
		String errorInfo = null;
		// Return bills never get content or msgContent set on the bean, so their callbacks must
		// work from the XML and the other fields.
		if(!bean.isReturnBill()){
			Map content = null;
			// 解析报文
			try{
				content = epayVoucherParser.parse(msgXml);
			}catch(EBankMsgParseException e){
				log.error(this.getClass().getName(), voucherType + " 凭证原文格式有误：\n" + msgXml);
				// The new exception carries the voucher type and the full XML text, and the caught
				// exception is not attached as its cause.
				throw new EBankMsgParseException(voucherType + " 凭证原文格式有误：\n" + msgXml);
			}
			if (content == null) {
				throw new EBankMsgParseException("原文为空");
			}
			// 报文字段配置
			EBankMsgSetDTO msgConf = messageBusiness.getMsgConfig(voucherType, rgCode);
			if (msgConf == null) {
				throw new MsgTypeNotFoundException(voucherType);
			}
			// 校验报文字段值
			errorInfo = messageBusiness.checkMsgContent(content, msgConf);
			// A non-blank check result ends processing before any callback runs, and it comes back
			// as prefixed text rather than as an exception.
			if(!StringUtils.isBlank(errorInfo)) {
				return "报文字段格式有误：" + errorInfo;
			}

			// The copy is taken before doCompare renames keys in place. msgContent keeps the
			// parsed names, and content ends with the configured display names.
			bean.setMsgContent((Map) ObjectUtil.deepCopy(content));
			// 编码转换处理（按配置替换字段名）
			try {
			    log.info(this.getClass().getName(), voucherType + " 编码转换之前：" + content);
				// Any exception here becomes a fixed error string. This includes the
				// RuntimeException that formatdate throws for a null date or one whose length is
				// not 8.
				doCompare(content, msgConf, bean);
				log.info(this.getClass().getName(), voucherType + " 编码转换之后：" + content);
			} catch (Exception e) {
				log.error(this.getClass().getName(), voucherType + " 对报文解析后的内容进行编码转换异常"+e.getMessage()+ExceptionUtils.getFullStackTrace(e));
				return "对报文解析后的内容进行编码转换异常";
			}
			bean.setContent(content);
		}
		//获取单据接口实例
		EBankVoucherSignService invoker = (EBankVoucherSignService)eBankSignCallbackFactory.getCallbackInstance(rgCode, voucherType);
		invoker.setCurrentUser(user);
		if(bean.isSuccess()&&!bean.isReturnBill()){
			//执行校验逻辑
			bean.setFailReason(invoker.doCheck(bean));
		}
		// isSuccess is read again after doCheck has stored its fail reason, so the check result
		// can decide whether doBusiness runs.
		if(bean.isSuccess()&&!bean.isReturnBill()){
			//执行业务处理
			bean.setFailReason(invoker.doBusiness(bean));
		}else if(bean.isSuccess()&&bean.isReturnBill()){
			//执行退回业务处理
			bean.setFailReason(invoker.doBackBusiness(bean));
		}
		return bean.getFailReason();
	}
	
	/**
	 * The bill field list renames the header map and the voucher field list renames each details
	 * entry. A missing details list is skipped, and the method returns true whenever it completes.
	 */
	private boolean doCompare(Map content, EBankMsgSetDTO msgConf, ParseBean bean){
		List billFields =  msgConf.getBillFieldList();
		List voucherFields = msgConf.getVoucherFieldList();
		setMapKeysByConfig(billFields,content,bean);
		List details = (List)content.get("details");
		for(int j = 0;details != null && j < details.size() ; j++){
		    setMapKeysByConfig(voucherFields,(Map)details.get(j),bean);
		}
		return true;
	}
	
		
		/**
		 * A field is skipped when its source name is absent from the map or its display name is
		 * null or empty. Source keys are removed only after the loop, so a display name equal to
		 * its own source name is also removed. Example: source "d" with display "voucher_date" and
		 * value "20200105" ends as voucher_date="2020-01-05", and "d" is gone.
		 */
		private void setMapKeysByConfig(List fields, Map pareMap,ParseBean bean) {
			Set set = new HashSet();
	    	for(int i = 0;i<fields.size();i++){
				EBankMsgFieldDTO field = (EBankMsgFieldDTO)fields.get(i);
				String fieldName = field.getField_name();
				String rightName = field.getDisp_field_name();
				if(pareMap.containsKey(fieldName)&&rightName!=null && !"".equals(rightName)){
					Object obj = pareMap.get(fieldName);
					set.add(fieldName);
					if("create_date".equals(rightName)||"voucher_date".equals(rightName)){//凭证日期、创建日期 日期格式转换 yyyyMMdd>>yyyy-MM-dd
			   			try {
							obj = formatdate(obj);
						} catch (ParseException e) {
							// After a ParseException obj still holds the raw value, which is
							// stored unchanged under the display name.
							log.error(this.getClass().getName(), "凭证日期转换出现异常:" + e.getMessage()+ExceptionUtils.getFullStackTrace(e));
						}
			   		}
			   		pareMap.put(rightName, obj);
			}
	    	}
	    	Iterator it =  set.iterator();
	    	while(it.hasNext()){
	    		String str= (String)it.next();
	    		pareMap.remove(str);
	    	}		
		}
		
		/**
		 * Turns an eight-character yyyyMMdd string into yyyy-MM-dd, for example "20200105" becomes
		 * "2020-01-05". SimpleDateFormat is lenient by default, so an out-of-range month such as
		 * 13 rolls into the next year instead of failing.
		 */
		private String formatdate(Object date) throws ParseException{
			if(date==null){//如果日期为空则抛出异常
				throw new RuntimeException("传入日期参数为空"); 
			}
			if(date.toString().length()!=8){//如果日期参数长度不是8 则抛出异常
				throw new RuntimeException("传入日期参数长度错误"+date.toString().length()); 
			}
			SimpleDateFormat sdf_new = new SimpleDateFormat("yyyy-MM-dd");
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
			Date date1 = sdf.parse((String) date);
			String newdate = sdf_new.format(date1);
			return newdate;
		}
}
