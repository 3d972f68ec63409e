/*
 * Manages balance configuration records: a type row in ebank_balance_conf_type owns field rows in
 * ebank_balance_conf_field, linked by the field's type_id matching the type's chr_id. Loading
 * reads the types for one finance code, then queries the fields of each type and attaches them to
 * that type's DTO. Saving builds a type DTO and field DTOs from a request map, then either inserts
 * under a newly generated id after a uniqueness check, or updates the type and replaces all of its
 * fields. Deleting and replacing always remove field rows by type_id, and lookups by bill type
 * code fail loudly when no field rows exist.
 */
package gov.df.f_ebank.service.common.balance;

import gov.df.f_ebank.api.balanceConf.IEBankBalanceConf;
import gov.df.f_ebank.bean.balance.EBankBalanceConfFieldDTO;
import gov.df.f_ebank.bean.balance.EBankBalanceConfTypeDTO;
import gov.df.fap.api.log.ILog;
import gov.df.fap.service.util.UUIDRandom;
import gov.df.fap.service.util.dao.GeneralDAO;
import gov.df.fap.util.xml.XMLData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class EbankBalanceConfBO implements IEBankBalanceConf {
	@Autowired
	@Qualifier("generalDAO")
	private GeneralDAO generalDAO;
	
	@Autowired
	private ILog log;
	
	/**
	 * 扩展平台：获取所有余额表信息
	 */
	public List loadAllBalanceConfInfo(String financeCode) throws Exception {
		
		// show_name joins the code and name with a space, and every row gets the same literal text
		// 'null' as parent_id; rows are sorted by bill_type_code.
		String sql = " SELECT b.bill_type_code || ' '|| b.bill_type_name as show_name,'null'as parent_id ,b.* FROM ebank_balance_conf_type b where b.finance_code = ? ORDER BY b.bill_type_code ASC ";
		List list = generalDAO.findBySql(sql,new Object[]{financeCode});
		List balanceList = new ArrayList();
		for (int i = 0; i < list.size(); i++) {
			XMLData data = (XMLData)list.get(i);
			EBankBalanceConfTypeDTO set = fillSet(data);
			String type_id = (String)data.get("chr_id");
			// One query runs per type row. The num column labels level_num: -2 becomes 任意级 (any
			// level), -1 becomes 底级 (bottom level), 0 becomes 顶级 (top level), null stays null, and
			// any other value gets the 级 suffix, so 3 becomes 3级.
			List voucherList = generalDAO.findBySql("select b.ele_name || '(' || b.ele_code || ')' as name, b.*,case when b.level_num = '-2' then '任意级'"
					+"when b.level_num = '-1' then '底级' when b.level_num = '0' then '顶级' when b.level_num is null then b.level_num  ELSE  b.level_num ||'级'END as num"
					+" from ebank_balance_conf_field b where type_id=?", new Object[]{type_id});
			set.setBanlanceConfFieldList(convertToFieldList(voucherList));
			balanceList.add(set);
		}
		
		return balanceList;
	}
	
	private EBankBalanceConfTypeDTO fillSet(XMLData data) {
		EBankBalanceConfTypeDTO set = new EBankBalanceConfTypeDTO();
		// All columns of the row are copied in, so the DTO also carries the computed show_name and
		// parent_id.
		set.putAll(data);	
		return set;
	}
	private List convertToFieldList(List list) {
		List fieldList = new ArrayList();
		int n = list.size();
		for (int i = 0; i < n; i++) {
			fieldList.add(convertToFieldInfo((XMLData)list.get(i)));
		}		
		return fieldList;
	}

	private EBankBalanceConfFieldDTO convertToFieldInfo(XMLData data) {
		EBankBalanceConfFieldDTO field = new EBankBalanceConfFieldDTO();
		field.putAll(data);
		return field;
	}	
			
	/**
	 * 扩展平台：删除余额表信息
	 */
	public void delBalanceConfInfo(String id) throws Exception {
		
		// Child field rows are removed first, then the type row; an id that matches nothing leaves
		// both tables unchanged.
		generalDAO.executeBySql("delete from ebank_balance_conf_field where type_id=?", new Object[]{id});
		generalDAO.executeBySql("delete from ebank_balance_conf_type where chr_id=?", new Object[]{id});
	}
	
	/**
	 * 扩展平台：保存或者更新余额表信息
	 */
	public Map saveOrUpdateBalanceConfInfo(Map mapParams){

		// The result stays "success" unless one of the failure branches below overwrites it and
		// adds a reason.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("result", "success");
		
		//types:主单信息
		String id = (String) mapParams.get("chr_id");
		List fieldList = new ArrayList();
		EBankBalanceConfTypeDTO typeData = new EBankBalanceConfTypeDTO();
		typeData.setBill_type_code((String) mapParams.get("bill_type_code"));
		typeData.setBill_type_name((String) mapParams.get("bill_type_name"));
		typeData.setChr_id(id);
		typeData.setFinance_code((String) mapParams.get("financeCode"));
		//fieldList:字段信息
		JSONArray fieldData = JSONArray.fromObject(mapParams.get("field"));
		
		int vlength = fieldData.size();
		for (int j = 0; j < vlength; j++) {
			JSONObject tempObjVoucher = JSONObject.fromObject(fieldData.get(j));
			EBankBalanceConfFieldDTO tempField = convertEpayFieldMsgData(tempObjVoucher);
			tempField.getEle_code();
			fieldList.add(tempField);
		}
		
		String type = (String) mapParams.get("editType");
		
		try {
			// Only editType "add" takes the insert path; any other value, including a missing one,
			// updates the row identified by the request's chr_id.
			if(type == "add" || "add".equals(type)){
				// For an add, a type with the same bill_type_code and finance_code must not
				// already exist, otherwise the call returns at once with fail and nothing is
				// written.
				if(isHasBalanceByBillTypeCodeAndFinanceCode(typeData.getBill_type_code(),typeData.getFinance_code())){
					map.put("result", "fail");
					map.put("reason", "新增失败，主单编号已经存在！");
					return map;
				}
				//SEE:插入主单ID
				id = UUIDRandom.generate();
				typeData.setChr_id(id);
				savaBalanceInfo(typeData, id, fieldList);
			}else {
				updateBalanceInfo(typeData, id, fieldList);
			}
			
		} catch (Exception e) {
			map.put("result", "fail");
			// ORA-12899 is Oracle's error for a value too large for its column, so this branch
			// reports an over-long input; every other exception gets a generic reason with the
			// message appended. Both branches log the message and stack trace.
			if(e.getMessage().indexOf("ORA-12899")!=-1||e.getMessage().indexOf("值太大")!=-1){
				log.error(this.getClass().getName(),e.getMessage()+ExceptionUtils.getStackTrace(e));
				map.put("reason", "新增失败，存在值过长的字段，请简化输入的内容或联系管理员修改数据库的字段长度！");
			}else {
				log.error(this.getClass().getName(),e.getMessage()+ExceptionUtils.getStackTrace(e));
				map.put("reason", "新增失败！"+e.getMessage());
			}
		}

		return map;
	
	}

	
	public boolean isHasBalanceByBillTypeCodeAndFinanceCode(String Bill_type_code,String finance_code) throws Exception {
		
		
		String sql = "select * from ebank_balance_conf_type where Bill_type_code=? and finance_code=?";
		List list = generalDAO.findBySql(sql, new Object[]{Bill_type_code,finance_code});
		// Any matching row, even more than one, counts as existing.
		if(list.size()==0)
			return false;
		return true;
	}
	
	public void savaBalanceInfo(EBankBalanceConfTypeDTO typeData,String id,List fieldList) throws Exception {
		insertBalanceConfType( typeData);
		insertBalanceConfField( fieldList,id);
	}
	
	public void updateBalanceInfo(EBankBalanceConfTypeDTO typeData,String id,List fieldList) throws Exception {
		// Fields are replaced rather than merged: after the type row is updated, all of its field
		// rows are deleted and the submitted list is inserted, so fields left out of the request
		// disappear, and an empty list leaves the type with no fields.
		updateBalanceConfType( typeData);
		
		/**
		 * 扩展平台：更新之前先删除
		 */
		generalDAO.executeBySql("delete from ebank_balance_conf_field where type_id=?", new Object[]{id});
		insertBalanceConfField( fieldList,id);
		
	}

	/**
	 * 扩展平台：接受field参数，构造EBankBalanceConfFieldDTO类型
	 */
	private EBankBalanceConfFieldDTO convertEpayFieldMsgData(JSONObject data) {
		EBankBalanceConfFieldDTO fieldInfo = new EBankBalanceConfFieldDTO();
		Object chr_id = data.get("chr_id");
		Object ele_code = data.get("ele_code");
		Object ele_name = data.get("ele_name");
		Object ele_rule = data.get("ele_rule");
		Object level_num = data.get("level_num");
		
		// A value whose text is "null" is stored as an empty string; any other value is cast to
		// String as it is.
		fieldInfo.setChr_id((chr_id.equals("null")) ? "" : (String)chr_id);
		fieldInfo.setEle_code((ele_code.equals("null")) ? "" : (String)ele_code);
		fieldInfo.setEle_name((ele_name.equals("null")) ? "" : (String)ele_name);
		fieldInfo.setEle_rule((ele_rule.equals("null")) ? "" : (String)ele_rule);
		fieldInfo.setLevel_num((level_num.equals("null")) ? "" : (String)level_num);

		return fieldInfo;
	}

	/**
	 * 扩展平台：插入主单
	 * @param typeData
	 */
	public void insertBalanceConfType(EBankBalanceConfTypeDTO typeData) throws Exception {
		
		//SEE:插入余额表主单
		String sql = "insert into ebank_balance_conf_type(chr_id,bill_type_code,bill_type_name,finance_code) values(?,?,?,?)";
		generalDAO.executeBySql(sql, new Object[]{typeData.getChr_id(),typeData.getBill_type_code(),typeData.getBill_type_name(),typeData.getFinance_code()});
	}

	/**
	 * 扩展平台：插入子单
	 * @param fieldList
	 * @param typeId
	 */
	public void insertBalanceConfField(List fieldList,String typeId) throws Exception {

		//SEE:插入余额表子单
		int j = fieldList.size();
		// Each field keeps the chr_id it was submitted with, while type_id always comes from the
		// caller.
		for (int i = 0; i < j; i++) {
			EBankBalanceConfFieldDTO fieldInfo = (EBankBalanceConfFieldDTO) fieldList.get(i);
			String sql = "insert into ebank_balance_conf_field(chr_id,type_id,ele_code,ele_name,level_num,ele_rule) values(?,?,?,?,?,?)";
			generalDAO.executeBySql(sql, new Object[]{fieldInfo.getChr_id(), typeId, fieldInfo.getEle_code(), fieldInfo.getEle_name(), fieldInfo.getLevel_num(), fieldInfo.getEle_rule()});
		}
	}
	
	/**
	 * 扩展平台：修改主单信息
	 * @param typeData
	 */
	public void updateBalanceConfType(EBankBalanceConfTypeDTO typeData) throws Exception {
				
		//SEE:更新余额表主单
		String sql = "update ebank_balance_conf_type set bill_type_code=?,bill_type_name=?,finance_code=?where chr_id=?";
		generalDAO.executeBySql(sql, new Object[]{typeData.getBill_type_code(),typeData.getBill_type_name(),typeData.getFinance_code(),typeData.getChr_id()});
		
	}

	public List getBalanceFieldDTOByType(String type, String financeCode) {
		String sql = "select * from ebank_balance_conf_field where type_id in(select chr_id from ebank_balance_conf_type where bill_type_code=? and finance_code=? )";
		
		// Returns the fields of every type row that matches the code and finance code. An empty
		// result throws a RuntimeException whose message names the requested type.
		List list = generalDAO.findBeanBySql(sql, new String[]{type,financeCode}, EBankBalanceConfFieldDTO.class);
		if(list.size()==0)
			throw new RuntimeException("没有维护类型为" +type+" 额度的配置，请管理员维护");
		
		return list;
	}
}
