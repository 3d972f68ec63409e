package gov.df.f_ebank.api.report.reportMenuRelation;

import java.util.List;

/**
 * 报表菜单服务
 */
public interface IEBankMenu {

	/**
	 * 按条件查询菜单树
	 * @param whereSql 菜单查询条件（不含where）
	 * @return 菜单列表
	 */
	List getMenusTreeByWhereSql(String whereSql) throws Exception;

	/**
	 * 查询财政机构的全部报表及其位置
	 * @param financeCode 财政机构编码
	 * @return 报表列表
	 */
	List findAllReportandPosition(String financeCode) throws Exception;
}
