/*
 * Reads platform menus, and each report's place in those menus, through GeneralDAO for the
 * report-menu pages.
 */
package gov.df.f_ebank.service.report.reportMenuRelation;

import gov.df.f_ebank.api.report.reportMenuRelation.IEBankMenu;
import gov.df.fap.service.util.dao.GeneralDAO;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 报表菜单服务：平台菜单（sys_menu）及报表在菜单中的位置
 */
@Service
public class EBankMenuBO implements IEBankMenu {

	@Autowired
	private GeneralDAO generalDAO;

	/**
	 * 按条件查询菜单，每行带上级菜单（parent_id），供页面组成菜单树
	 */
	@Override
	public List getMenusTreeByWhereSql(String whereSql) throws Exception {
		// whereSql is appended after "where" as it stands, so the caller must supply a complete
		// condition.
		return generalDAO.findBySql("select menu_id, menu_code, menu_name, parent_id, is_leaf, level_num, menuorder from sys_menu where " + whereSql);
	}

	/**
	 * 财政机构的全部报表，及其所在菜单和顺序（未关联菜单的报表位置为空）；未配置数据源的报表不带data_source
	 */
	@Override
	public List findAllReportandPosition(String financeCode) throws Exception {
		// The left join keeps reports that have no menu, with null menu columns. A report linked
		// to several menus under the same finance code yields one row per menu, ordered by report
		// code and then menu code.
		List list = generalDAO.findBySql("select r.report_id, r.report_code, r.report_name, r.parent_id, r.data_source,"
				+ " m.menu_id, m.menu_code, m.menu_name, m.report_sequence from ebank_report_conf r"
				+ " left join ebank_report_menu_relation m on m.report_id = r.report_id and m.finance_code = r.finance_code"
				+ " where r.finance_code = ? order by r.report_code, m.menu_code", new Object[] { financeCode });
		for (int i = 0; i < list.size(); i++) {
			Map row = (Map) list.get(i);
			// The key is dropped rather than kept with a null value, so callers test for its
			// absence; the rows must be mutable maps.
			if (row.get("data_source") == null) {
				row.remove("data_source");
			}
		}
		return list;
	}
}
