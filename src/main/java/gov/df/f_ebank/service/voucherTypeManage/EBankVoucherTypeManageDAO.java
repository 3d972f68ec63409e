/*
 * Reads and writes rows of ebank_billtypeaddr, a tree of business bill types linked through
 * parent_id, and every query, the update and the delete are restricted to one finance_code. All
 * SQL goes through the shared GeneralDAO. deleteEbankMsgBillTypeCheck reports whether
 * ebank_conf_menu_addr_stamp rows refer to a node or its direct children, which are the same rows
 * deleteEbankMsgBillType removes.
 */
package gov.df.f_ebank.service.voucherTypeManage;

import gov.df.fap.service.util.dao.GeneralDAO;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Repository;

/**
 * 业务单据类型设置-DAO
 *
 */
@Repository
public class EBankVoucherTypeManageDAO {

	/**
	 * Injected by Spring under the bean name generalDAO; the setter below lets it be replaced by
	 * hand.
	 */
	@Autowired
    @Qualifier("generalDAO")
    private GeneralDAO generalDAO;

	public GeneralDAO getGeneralDAO() {
		return generalDAO;
	}

	public void setGeneralDAO(GeneralDAO generalDAO) {
		this.generalDAO = generalDAO;
	}

	/**
	 * 查询所有的业务单据(树结构的业务单据)
	 *
	 * @param financeCode
	 * @return
	 * @throws Exception 
	 */
	public List findAllBillandPosition(String financeCode) throws Exception {
		// show_name joins code and name with one space, e.g. chr_code 01 and chr_name Cash give
		// "01 Cash"; rows are sorted by chr_code so parents and children come out in code order.
		return generalDAO.findBySql(
                        "select bill.chr_code || ' '|| bill.chr_name as show_name,bill.* from ebank_billtypeaddr bill "
                                + "where bill.finance_code = ? order by bill.chr_code",
                        new Object[] { financeCode });
	}

	/**
	 * 删除业务单据前检查是否已被引用
	 *
	 * @param billTypeId
	 * @param financeCode
	 */
	public boolean deleteEbankMsgBillTypeCheck(String billTypeId, String financeCode) {
		// AND binds tighter than OR, so a stamp row matches when its addr_id is the chosen node
		// itself or any row whose parent_id is the chosen node, both under the same finance_code.
		String sql =
				"select * from ebank_conf_menu_addr_stamp a" +
						" where exists(select 1 from ebank_billtypeaddr b where b.chr_id = a.addr_id and b.chr_id=?" +
						" and b.finance_code = ? " +
						" or b.chr_id = a.addr_id and  b.finance_code = ? " +
						" and  b.parent_id = ?" +//选择的是目录时
						")";
		// The binding order (id, finance code, finance code, id) follows the four placeholders
		// from left to right.
		List billTypes = generalDAO.findBySql(sql, new Object[]{billTypeId, financeCode, financeCode, billTypeId});
		// Any single referencing row is enough to report the bill type as in use.
		if(billTypes.size() > 0) return true;
		return false;
	}

	public void deleteEbankMsgBillType(String billTypeId, String financeCode) throws Exception {
		// Matches the node itself or rows whose parent_id equals it; only one level below the node
		// is reached through parent_id.
		String sql = "delete from ebank_billtypeaddr where finance_code = ? " +
				" and  chr_id = ? or finance_code = ? " +
				" and  parent_id = ?";
        generalDAO.executeBySql(sql, new Object[]{financeCode, billTypeId, financeCode, billTypeId});
	}

	/**
	 * 获取所有的业务单据(顶级节点)
	 *
	 * @param financeCode
	 * @return
	 * @throws Exception 
	 */
	public List findAllEbankBillTypeList(String financeCode) throws Exception {
		// Top-level nodes are those with a null parent_id.
		String sql = "select bill.chr_code|| ' '|| bill.chr_name as show_name,bill.* from ebank_billtypeaddr bill "
				+ "where bill.parent_id is null and finance_code = ? order by bill.chr_code";
		return generalDAO.findBySql(sql, new Object[] {financeCode});
	}

	/**
	 * 添加
	 *
	 * @param map
	 * @throws Exception 
	 */
	public void inserBilltypInfo(Map map) throws Exception {
		// These three values are cast to String, so a non-String value under one of these keys
		// throws ClassCastException; absent keys bind as null.
		String chrId1 = (String) map.get("chr_id1");
		String chrCode1 = (String) map.get("chr_code1");
		String parentId = (String) map.get("parent_id");
		
		generalDAO.executeBySql("insert into " + "ebank_billtypeaddr(chr_id,chr_code,chr_name,parent_id,chr_id1,chr_code1,finance_code) values (?,?,?,?,?,?,?)", 
        		new Object[] { 
				map.get("chr_id"),
				map.get("chr_code"),
		        map.get("chr_name"),parentId,chrId1,chrCode1,map.get("finance_code")});
	}

	/**
	 * 更新
	 *
	 * @param map
	 * @return 
	 * @throws Exception 
	 */
	public int updateBillTypeByElements(Map map) throws Exception {
		// Returns the number of rows changed, which is 0 when no row has that chr_id under that
		// finance_code.
		return generalDAO.executeBySql("update ebank_billtypeaddr a set a.chr_code = ?,a.chr_name = ? where a.chr_id = ? and a.finance_code = ?  ",
				new Object[] {map.get("chr_code"), map.get("chr_name"), map.get("chr_id"),map.get("finance_code")});
	}

	/**
	 * 批量保存业务单据
	 *
	 * @param ePayBillTypeAddrs
	 * @throws Exception 
	 */
	public void saveBillTypeAddr(List ePayBillTypeAddrs) throws Exception {
		// A null or empty list returns without touching the database.
		if (ePayBillTypeAddrs != null && ePayBillTypeAddrs.size() > 0) {
			generalDAO.batchSaveDataBySql("ebank_billtypeaddr", ePayBillTypeAddrs);
		}
	}

	/**
	 * 通过单据类型名称和单据类型编码查询业务单据信息
	 *
	 * @param name
	 * @param code
	 * @param financeCode
	 * @throws Exception 
	 */
	public List getBillTypeByNameCode(String name, String code, String financeCode) throws Exception {
		// The code argument is compared with chr_code1, not chr_code.
		return generalDAO.findBySql("select * from ebank_billtypeaddr where chr_name = ? and chr_code1 = ? and finance_code = ? ", 
				new Object[] {name, code, financeCode});
	}

	/**
	 * 通过单据类型编码查询业务单据信息
	 *
	 * @param billTypeCode
	 * @throws Exception 
	 */
	public List getBillTypeInfoByCode(String billTypeCode, String financeCode) throws Exception {
		// Matches on chr_code, unlike getBillTypeByNameCode, which uses chr_code1.
		return generalDAO.findBySql("select * from ebank_billtypeaddr where chr_code = ? and finance_code = ?", new Object[] { billTypeCode, financeCode });
	}
}
