/*
 * Maintains bank reference data for payee bank numbers: provinces, cities, clearing banks
 * (bankleitzahl) and branches. Reads and most writes go through EBankNormalDAO, and savePayeeBank
 * writes rows through GeneralDAO by table name and a column map. Filters are passed to the DAO as
 * SQL fragments that begin with " and ". The two input methods first set a payee bank number on a
 * bill or on a batch detail, then record that number in a cache table. savePayeeBank works down
 * from province to city, then clearing bank, then branch, and inserts each level that is not yet
 * found.
 */
package gov.df.f_ebank.service.pay;

import gov.df.f_ebank.api.pay.IEBankPayeeBankNo;
import gov.df.f_ebank.bean.query.PageListBean;
import gov.df.fap.bean.util.FPaginationDTO;
import gov.df.fap.service.util.dao.GeneralDAO;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class EBankInputPayeeBankNoBO implements IEBankPayeeBankNo {

	@Autowired
	private EBankNormalDAO eBankNormalDAO;
	/**
	 * Selects the bean named "generalDAO". Only savePayeeBank uses it, for generic inserts and
	 * updates keyed by table name.
	 */
	@Autowired
	@Qualifier("generalDAO")
	private GeneralDAO generalDAO;

	public List getBankleitzahl() {
		return this.eBankNormalDAO.getBankleitzahl(null);
	}

	public List getBankProvince() {
		
		return this.eBankNormalDAO.getBankProvince(null);
	}

	public List getBankCity(String provinceCode) {
		
		StringBuffer condition = new StringBuffer("");
		if((null != provinceCode) && !("").equals(provinceCode)){
			// Single quotes are doubled before the value is quoted, so a code 11'0 becomes
			// '11''0'. A null or empty code leaves the fragment empty.
			condition.append(" and province_code ='").append(provinceCode.replace("'", "''")).append("'");
		}
		
		return this.eBankNormalDAO.getBankCity(condition.toString());
	}

	public PageListBean getPayeeBankNoList(String condition,
			FPaginationDTO page,String orderCondition) {

		return this.eBankNormalDAO.getPayeeBankNoList(condition,page,orderCondition);
	}
	
	/**
	 * The bill row is updated first. The cache entry is written afterwards from the number, name
	 * and account.
	 */
	public void inputBillPayeeBankNo(String id, String financeCode,
			String payeeBankNo, String payeeBankName, String payeeAccountNo,
			String set_year) {
		
		//更新表单上的 收款人联行号信息
		this.eBankNormalDAO.inputBillPayeeBankNo(id,financeCode,payeeBankNo,set_year);
		//保存 或更新  收款人联行号缓存表
		this.eBankNormalDAO.savePayeeBankNoCache(payeeBankNo, payeeBankName, payeeAccountNo);
		
		
	}
	
	/**
	 * Same two steps as inputBillPayeeBankNo, but the target is a batch detail row instead of a
	 * bill.
	 */
	public void inputBatchDetailPayeeBankNo(String id, String financeCode,
			String payeeBankNo, String payeeBankName, String payeeAccountNo,
			String set_year) {
		
		//更新表单上的 收款人联行号信息
		this.eBankNormalDAO.inputBatchDetailPayeeBankNo(id,financeCode,payeeBankNo,set_year);
		//保存 或更新  收款人联行号缓存表
		this.eBankNormalDAO.savePayeeBankNoCache(payeeBankNo, payeeBankName, payeeAccountNo);
		
	}
	
	/**
	 * Each level is looked up by its own code. A row is inserted only when the lookup returns no
	 * rows. The branch level alone is updated when it already exists.
	 */
	public void savePayeeBank(String provinceCode, String provinceName,
			String cityCode, String cityName, String bankleitzahlCode,
			String bankleitzahlName, String unitedBankNo, String unitedBankName) {
		
		//省份
		StringBuffer condition = new StringBuffer("");
		if((null != provinceCode) && !("").equals(provinceCode)){
			condition.append(" and province_code ='").append(provinceCode.replace("'", "''")).append("'");
		}
		List provinceList = this.eBankNormalDAO.getBankProvince(condition.toString());
		if(provinceList.size() == 0){
			Map map=new HashMap();
			map.put("province_code", provinceCode);
			map.put("province_name", provinceName);
			generalDAO.saveDataBySql("ebank_province", map);
		}
		// Clears the buffer so the city lookup does not also carry the province filter.
		condition.setLength(0);
		
		//城市
		if((null != cityCode) && !("").equals(cityCode)){
			condition.append(" and city_code ='").append(cityCode.replace("'", "''")).append("'");
		}
		List cityList = this.eBankNormalDAO.getBankCity(condition.toString());
		if(cityList.size() == 0){
			Map map=new HashMap();
			map.put("city_code", cityCode);
			map.put("city_name", cityName);
			// The new city row is linked to its province through province_code.
			map.put("province_code", provinceCode);
			generalDAO.saveDataBySql("ebank_city", map);
		}
		condition.setLength(0);
		
		//联行号
		if((null != bankleitzahlCode) && !("").equals(bankleitzahlCode)){
			condition.append(" and bankleitzahl_no ='").append(bankleitzahlCode.replace("'", "''")).append("'");
		}
		List bankleitzahlList = this.eBankNormalDAO.getBankleitzahl(condition.toString());
		if(bankleitzahlList.size() == 0){
			Map map=new HashMap();
			map.put("bankleitzahl_no", bankleitzahlCode);
			map.put("bankleitzahl_name", bankleitzahlName);
			generalDAO.saveDataBySql("EBANK_BANKLEITZAHL", map);
		}
		condition.setLength(0);
		
		//支行
		if((null != unitedBankNo) && !("").equals(unitedBankNo)){
			condition.append(" and united_bank_no ='").append(unitedBankNo.replace("'", "''")).append("'");
		}
		// Uses the overload that takes only a condition, with no paging or ordering.
		List unitedBankNolList = this.eBankNormalDAO.getPayeeBankNoList(condition.toString());
		if(unitedBankNolList.size() == 0){
			Map map=new HashMap();
			map.put("bankleitzahl_no", bankleitzahlCode);
			map.put("bankleitzahl_name", bankleitzahlName);
			map.put("city_code", cityCode);
			map.put("city_name", cityName);
			map.put("province_code", provinceCode);
			map.put("province_name", provinceName);
			map.put("united_bank_no", unitedBankNo);
			map.put("united_bank_name", unitedBankName);
			
			generalDAO.saveDataBySql("EBANK_UNITED_BANK", map);
		}else{
			Map map=new HashMap();
			map.put("bankleitzahl_no", bankleitzahlCode);
			map.put("bankleitzahl_name", bankleitzahlName);
			map.put("city_code", cityCode);
			map.put("city_name", cityName);
			map.put("province_code", provinceCode);
			map.put("province_name", provinceName);
			map.put("united_bank_no", unitedBankNo);
			map.put("united_bank_name", unitedBankName);
			
			// Matches the existing row on united_bank_no and writes the same eight columns the
			// insert branch would.
			generalDAO.updateDataBySql("EBANK_UNITED_BANK", map, new String[]{"united_bank_no" });
		}

	}
	/**
	 * Any exception from the DAO delete is passed straight to the caller.
	 */
	public void deletePayeeBank(String unitedBankNo) throws Exception{
	    this.eBankNormalDAO.deletePayeeBank(unitedBankNo);
	}

	

}
