/*
 * Manages bill-combine rules kept in two tables: a type row in ebank_bill_combine_type and its
 * field rows in ebank_bill_combine_field, which point to the type's chr_id through type_id. Reads
 * load every type of a finance code, then run one query per type for its fields, and copy each row
 * into a DTO. Saves build a type DTO and field DTOs from a request map whose "field" entry is
 * JSON. An add generates a new chr_id and inserts; an edit updates the type and replaces all its
 * fields by delete-then-insert. Deletes remove the fields before the type, and a lookup by type
 * code throws when no field is found.
 */
package gov.df.f_ebank.service.config.billRule;

import gov.df.f_ebank.api.billRule.IEBankBillRule;
import gov.df.f_ebank.bean.billRule.EBankBillCombineFieldDTO;
import gov.df.f_ebank.bean.billRule.EBankBillCombineTypeDTO;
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
public class EBankBillRuleBO implements IEBankBillRule {
	@Autowired
	@Qualifier("generalDAO")
	private GeneralDAO generalDAO;
	
	@Autowired
	private ILog log;

	/**
	 * 获取所有的合单类型及其字段
	 * @param financeCode
	 * @return 合单类型列表
	 * @throws Exception
	 */
	public List loadAllBillInfo(String financeCode) throws Exception {
		// Each type row gets a display label of code, a space, then name, and a constant 'null'
		// string as parent_id; rows come back ordered by type code.
		String sql = " SELECT b.bill_type_code || ' '|| b.bill_type_name as show_name,'null'as parent_id ,b.* FROM ebank_bill_combine_type b where b.finance_code = ? ORDER BY b.bill_type_code ASC ";
		List list = generalDAO.findBySql(sql, new Object[]{financeCode});
		List billTypeList = new ArrayList();
		for (int i = 0; i < list.size(); i++) {
			XMLData data = (XMLData) list.get(i);
			EBankBillCombineTypeDTO set = this.fillSet(data);
			// The type's chr_id is the key that its field rows carry in type_id.
			String type_id = (String) data.get("chr_id");
			// One extra query runs per type. The name column is just ele_name when is_ele is '0',
			// otherwise "ele_name(ele_code)". num turns level_num into a label: '-2' gives 任意级,
			// '-1' 底级, '0' 顶级, '3' gives 3级, and null stays null.
			List voucherList = generalDAO.findBySql(
					"select case when b.is_ele='0' then b.ele_name else b.ele_name || '(' || b.ele_code || ')' end as name, "
					+"b.*,case when b.level_num = '-2' then '任意级'when b.level_num = '-1' then '底级' "
					+"when b.level_num = '0' then '顶级' when b.level_num is null then b.level_num "
					+" ELSE  b.level_num ||'级'"
					+"END as num from ebank_bill_combine_field b where type_id=?", new Object[]{type_id});
			
			set.setBillCombineFieldList(this.convertToFieldList(voucherList));
			billTypeList.add(set);
		}
		return billTypeList;
	}

	// 填充合单类型数据
	private EBankBillCombineTypeDTO fillSet(XMLData data) {
		EBankBillCombineTypeDTO set = new EBankBillCombineTypeDTO();
		// putAll copies every selected column into the DTO, including the computed show_name and
		// parent_id.
		set.putAll(data);
		return set;
	}

	// 填充合单字段列表数据
	private List convertToFieldList(List list) {
		List fieldList = new ArrayList();
		int n = list.size();
		for (int i = 0; i < n; i++) {
			fieldList.add(this.convertToFieldInfo((XMLData) list.get(i)));
		}
		return fieldList;
	}

	// 填充合单字段的数据
	private EBankBillCombineFieldDTO convertToFieldInfo(XMLData data) {
		EBankBillCombineFieldDTO field = new EBankBillCombineFieldDTO();
		field.putAll(data);
		return field;
	}

	// 删除一个合单类型及其字段
	public void delBillInfo(String id) throws Exception {
		// Field rows are removed before their type row; both use the same id, as type_id and as
		// chr_id.
		generalDAO.executeBySql("delete from ebank_bill_combine_field where type_id=?", new Object[]{id});
		generalDAO.executeBySql("delete from ebank_bill_combine_type where chr_id=?", new Object[]{id});
	}

	// 保存或者更新一个合单类型
	public Map saveOrUpdateBillRuleInfo(Map mapParams) {
		Map<String, Object> map = new HashMap<String, Object>();
		// result starts as success and becomes fail only in the catch below; the reason key exists
		// only on failure.
		map.put("result", "success");
		// For an edit this chr_id names the existing type; for an add it is replaced by a new UUID
		// below.
		String id = (String) mapParams.get("chr_id");
		List fieldList = new ArrayList();
		EBankBillCombineTypeDTO typeData = new EBankBillCombineTypeDTO();
		typeData.setBill_type_code((String) mapParams.get("bill_combine_code"));
		typeData.setBill_type_name((String) mapParams.get("bill_combine_name"));
		typeData.setChr_id(id);
		typeData.setFinance_code((String) mapParams.get("financeCode"));
		// "field" is parsed as a JSON array, and each element becomes a field DTO via
		// convertEpayFieldMsgData.
		JSONArray fieldData = JSONArray.fromObject(mapParams.get("field"));
		int vlength = fieldData.size();
		for (int j=0;j<vlength;j++){
			JSONObject tempObjVoucher = JSONObject.fromObject(fieldData.get(j));
			EBankBillCombineFieldDTO tempField = this.convertEpayFieldMsgData(tempObjVoucher);
			fieldList.add(tempField);
		}
		String type = (String) mapParams.get("editType");
		try{
			// Only editType "add" inserts; any other value, null included, takes the update path
			// with the incoming chr_id.
			if (type == "add"||"add".equals(type)){
				// The same new UUID is set on the type DTO and passed as typeId, so every inserted
				// field references the new type.
				id = UUIDRandom.generate();
				typeData.setChr_id(id);
				this.savaBillInfo(typeData, id, fieldList);
			}else{
				this.updateBillInfo(typeData, id, fieldList);
			}
		}catch(Exception e){
			map.put("result", "fail");
			// The exception text is matched against database error text to choose a reason: value
			// too long, duplicate key, or a generic message with the raw text appended. Each
			// branch logs the message with its stack trace.
			if (e.getMessage().indexOf("ORA-12899")!=-1 || e.getMessage().indexOf("值太大")!=-1){
				log.error(this.getClass().getName(),e.getMessage() + ExceptionUtils.getStackTrace(e));
				map.put("reason", "保存失败，存在值过长的字段，请简化输入的内容或联系管理员修改数据库的字段长度！");
			}else if (e.getMessage().indexOf("违反唯一约束条件")!=-1 || e.getMessage().indexOf("ORA-00001")!=-1){
				log.error(this.getClass().getName(),e.getMessage() + ExceptionUtils.getStackTrace(e));
				map.put("reason", "保存失败，主单编号已经存在！");
			}else{
				log.error(this.getClass().getName(),e.getMessage() + ExceptionUtils.getStackTrace(e));
				map.put("reason", "保存失败！"+e.getMessage());
			}
		}
		
		return map;
	}
	
	// 保存一个合单类型
	public void savaBillInfo(EBankBillCombineTypeDTO typeData, String id, List fieldList) throws Exception{
		// The type row is inserted before its fields.
		this.insertBillCombineType(typeData);
		this.insertBillCombineField(fieldList, id);
	}
	
	// 更新一个合单类型
	public void updateBillInfo(EBankBillCombineTypeDTO typeData, String id, List fieldList) throws Exception{
		this.updateBillCombineType(typeData);
		// Fields are replaced wholesale: all stored fields of the type are deleted and the
		// submitted list inserted. A field left out of the request is therefore removed.
		this.deleteBillCombineField(id);
		this.insertBillCombineField(fieldList, id);
	}

	// 将json转换为合单字段
	private EBankBillCombineFieldDTO convertEpayFieldMsgData(JSONObject data) {
		EBankBillCombineFieldDTO fieldInfo = new EBankBillCombineFieldDTO();
		Object chr_id = data.get("chr_id");
		Object ele_code = data.get("ele_code");
		Object ele_name = data.get("ele_name");
		Object ele_rule = data.get("ele_rule");
		Object level_num = data.get("level_num");
		Object is_ele = data.get("is_ele");
		// The JSON string "null" is stored as an empty string; any other value is cast to String.
		fieldInfo.setChr_id(chr_id.equals("null")?"":(String) chr_id);
		fieldInfo.setEle_code(ele_code.equals("null")?"":(String) ele_code);
		fieldInfo.setEle_name(ele_name.equals("null")?"":(String) ele_name);
		fieldInfo.setEle_rule(ele_rule.equals("null")?"":(String) ele_rule);
		fieldInfo.setLevel_num(level_num.equals("null")?"":(String) level_num);
		fieldInfo.setIs_ele(is_ele.equals("null")?"":(String) is_ele);
		return fieldInfo;
	}
	
	// 新增一个合单类型
	public void insertBillCombineType(EBankBillCombineTypeDTO typeData) throws Exception{
		String sql = "insert into ebank_bill_combine_type(chr_id,bill_type_code,bill_type_name,finance_code) values(?,?,?,?)";
		generalDAO.executeBySql(sql,new Object[] { typeData.getChr_id(), typeData.getBill_type_code(), typeData.getBill_type_name(), typeData.getFinance_code() });
	}
	
	// 新增合单字段
	public void insertBillCombineField(List fieldList, String typeId) throws Exception	{
		int j = fieldList.size();
		for (int i=0;i<j;i++){
			EBankBillCombineFieldDTO fieldInfo = (EBankBillCombineFieldDTO)fieldList.get(i);
			String sql = "insert into ebank_bill_combine_field(chr_id,type_id,ele_code,ele_name,level_num,ele_rule,is_ele) values(?,?,?,?,?,?,?)";
			// type_id comes from the typeId argument, not from the DTO; chr_id is the field's own
			// id from the request.
			generalDAO.executeBySql(sql,new Object[] { fieldInfo.getChr_id(),typeId, fieldInfo.getEle_code(), fieldInfo.getEle_name(),fieldInfo.getLevel_num(),fieldInfo.getEle_rule(),fieldInfo.getIs_ele() });
		}
	}
	
	// 更新一个合单类型
	public void updateBillCombineType(EBankBillCombineTypeDTO typeData) throws Exception{
		String sql = "update ebank_bill_combine_type set bill_type_code=?,bill_type_name=?,finance_code=? where chr_id=?";
		generalDAO.executeBySql(sql,new Object[] { typeData.getBill_type_code(), typeData.getBill_type_name(), typeData.getFinance_code(), typeData.getChr_id() });
	}
	
	// 删除合单类型下的所有字段
	public void deleteBillCombineField(String typeId) throws Exception{
		String sql = "delete from ebank_bill_combine_field where type_id=?";
		generalDAO.executeBySql(sql, new Object[] {typeId });
	}
	
	// 根据类型查出合单规则的字段
	@Override
	public List getCombineTypeDTOByType(String type,String financeCode) throws Exception {
		// Returns the fields of every type whose code and finance code match; findBeanBySql maps
		// each row to a field DTO.
		String sql = "select * from ebank_bill_combine_field where type_id in(select chr_id from ebank_bill_combine_type where bill_type_code=? and finance_code=? )";
		List list = generalDAO.findBeanBySql(sql, new String[] {type,financeCode }, EBankBillCombineFieldDTO.class);
		// An empty result is treated as missing configuration and throws rather than returning an
		// empty list.
		if (list.size() == 0){
			throw new RuntimeException("没有维护类型为" + type + " 凭证的合单规则请管理员维护");
		}
		return list;
	}

}
