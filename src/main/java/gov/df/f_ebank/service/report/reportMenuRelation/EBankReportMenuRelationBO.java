/*
 * Serves the report-to-menu screens from HTTP request parameters: it loads the menu tree, lists
 * the reports linked to a menu, adds or removes rows in EBANK_REPORT_MENU_RELATION, and lists all
 * reports for a finance code. Each method answers with a map rather than throwing DAO errors: a
 * caught error is logged and reported as "flag" 0 or "result" "fail". Adding and removing links
 * both clear the cached menu resources for the affected menu id afterwards, so the menu tree shows
 * the change.
 */
package gov.df.f_ebank.service.report.reportMenuRelation;

import gov.df.f_ebank.api.report.reportMenuRelation.IEBankMenu;
import gov.df.f_ebank.api.report.reportMenuRelation.IEBankReportMenuRelation;
import gov.df.f_ebank.service.util.Base64;
import gov.df.fap.api.log.ILog;
import gov.df.fap.service.util.UtilCache;
import gov.df.fap.service.util.dao.GeneralDAO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class EBankReportMenuRelationBO implements IEBankReportMenuRelation {
	
	@Autowired
	private GeneralDAO generalDAO;
	
	@Autowired
	private IEBankMenu iEBankMenu;
	
	@Autowired
	private ILog log ;
	
	@Override
	public Map<String, Object> getReMenu(HttpServletRequest request, HttpServletResponse response) {
		String guid=request.getParameter("guid");
		List menulist = new ArrayList();
		try {
			// The fragment is passed as a where clause to getMenusTreeByWhereSql, limiting the
			// tree to appid 'df' in menu order; if the call fails, "mapMenu" still holds the empty
			// list created above.
			String sql=" appid='df'  order by menuorder";
			menulist = iEBankMenu.getMenusTreeByWhereSql(sql);
		} catch (Exception e) {
			log.error(this.getClass().getName(), e.getMessage()+ExceptionUtils.getStackTrace(e));
		}
		Map<String, Object> map= new HashMap<String, Object>();
		map.put("mapMenu", menulist);
		return map;
	}
	/**
	 * 添加报表
	 */
	@Override
	public  Map<String,Object> updateReportMenu(HttpServletRequest request, HttpServletResponse response) {
		String tokenid=request.getParameter("tokenid");
		String menuId=request.getParameter("menu_id");
		String menuName=request.getParameter("menu_name");
		String menuCode=request.getParameter("menu_code");
		String reportId=request.getParameter("report_id");
		String reportName=request.getParameter("report_name");
		String reportCode=request.getParameter("report_code");
		String reportSequence=request.getParameter("report_sequence");
		String financeCode=request.getParameter("finance_code");
		Map<String,Object> map=new HashMap<String,Object>();
		try{
			//前台信息保存到数据库
			if(checkExist(reportId,menuId,financeCode)){
				map.put("flag", 0);
				map.put("msg", "报表在菜单中已存在!");
				return map;
			}else{
				String sql="insert into EBANK_REPORT_MENU_RELATION (REPORT_ID,MENU_ID,MENU_CODE,MENU_NAME,REPORT_CODE,REPORT_NAME,REPORT_SEQUENCE,FINANCE_CODE) values(?,?,?,?,?,?,?,?)";
				// reportSequence is bound as the raw request string, so any conversion to the
				// column type is left to the DAO and the database.
				generalDAO.executeBySql(sql, new Object[]{reportId,menuId,menuCode,menuName,reportCode,reportName,reportSequence,financeCode});
			}

			map.put("flag", 1);
		}catch(Exception e){
			log.error(this.getClass().getName(), e.getMessage()+ExceptionUtils.getStackTrace(e));
			map.put("flag", 0);
		}
		// This runs after both a successful and a failed insert, but not for a duplicate, which
		// has already returned.
		gov.df.fap.service.util.UtilCache.removeMenusResource(menuId);
		return map;
	}
	
	/**
	 * Any matching row gives true. Only whether the row list is empty matters, since the query
	 * selects a constant.
	 */
	private boolean checkExist(String report_id, String menu_id, String finance_code){
		String sql = "select 1 from EBANK_REPORT_MENU_RELATION where REPORT_ID=? and MENU_ID=? and FINANCE_CODE=?";
		List list = generalDAO.findBySql(sql, new Object[] { report_id, menu_id, finance_code});
		if (list.isEmpty()) {
			return false;
		} else {
			return true;
		}
	}
	/**
	 * 删除报表
	 */
	@Override
	public  Map<String,Object> delReportMenu(HttpServletRequest request, HttpServletResponse response) {		
		//前台传过来的主键
		String selguid=request.getParameter("selguid");
		String menuId = request.getParameter("menuid");
		// selguid must be present: if the parameter is missing, split throws before the try block,
		// so no map is returned. String.split drops trailing empty strings but keeps inner ones,
		// so "a,,b" yields three ids, one of them empty.
		String[] selAllGuid=selguid.split(",");
		//为每个主键生成占位符和参数
		StringBuilder placeholders = new StringBuilder();
		// Slot 0 binds MENU_ID and each id follows in order. For selguid "a,b" the parameters are
		// [menuId, "a", "b"] and the clause becomes "report_id in (?,?)".
		Object[] params = new Object[selAllGuid.length + 1];
		params[0] = menuId;
		for (int i = 0; i < selAllGuid.length; i++) {
			if (i > 0) {
				placeholders.append(",");
			}
			placeholders.append("?");
			params[i + 1] = selAllGuid[i];
		}
		//定义将要返回的变量
		Map<String,Object> map= new HashMap<String, Object>();
		String sql="delete from EBANK_REPORT_MENU_RELATION where MENU_ID=? and report_id in ("+placeholders+")";
		try{
			//执行sql语句
			int k=generalDAO.executeBySql(sql, params);
			map.put("num", k);
			map.put("flag",1); 
		}
		catch(Exception e)
		{
			log.error(this.getClass().getName(), e.getMessage()+ExceptionUtils.getStackTrace(e));
			map.put("flag",0);
		}
		//清除缓存，实时更新树
		gov.df.fap.service.util.UtilCache.removeMenusResource(menuId);
		return map;
		
	}
	/**
	 * 查询菜单下的报表
	 */
	@Override
	public Map<String,Object> getMenuReportView(HttpServletRequest request, HttpServletResponse response) {
		
		//获取左侧树的GUID
		String menuGuid=request.getParameter("guid");
		//定义将要返回的数据
		Map<String,Object> map= new HashMap<String, Object>();
		List list = new ArrayList();
		try{
			//根据guid查库中的数据
			String sql="select a.report_code report_code , a.report_name report_name,  t.report_sequence report_sequence, t.report_id report_id " +
						" from ebank_report_conf a ,ebank_report_menu_relation t "+
						"where t.report_id = a.report_id and t.menu_id = ? order by t.report_sequence";

			// Rows are joined to ebank_report_conf on report_id, so a link whose report has no
			// config row is not listed; if the query fails, "reportList" is the empty list.
			list=generalDAO.findBySql(sql, new Object[]{menuGuid});
			
		}
		catch(Exception e)
		{
			log.error(this.getClass().getName() , e.getMessage()+ ExceptionUtils.getStackTrace(e));
		}
		//将list放到map
		map.put("reportList", list);
		return map;
	}
	
	//查找表中所有报表
	@Override
	public Map<String,Object> findAllReport(Map<String,Object> mapParams){
		Map<String,Object> map = new HashMap<String,Object>();
		// "success" is set first and only the catch overwrites it, so "eleList" is present only
		// when no exception occurred.
		map.put("result", "success");
    	List eleList = new ArrayList();
		try {
			
			String financeCode = (String) mapParams.get("financeCode");
			eleList = iEBankMenu.findAllReportandPosition(financeCode);
			// A null or empty result skips decoding, but it is still stored under "eleList", so a
			// caller may receive null there.
			if(eleList != null && eleList.size() > 0){
				int size = eleList.size();
				for(int i = 0 ; i< size ;i ++){
					Map dataMap = (Map)eleList.get(i);
					if(dataMap.containsKey("data_source")){
						// The Base64 value is replaced in place in the row map, so callers see
						// only the decoded data_source.
						dataMap.put("data_source", Base64.decode((String)dataMap.get("data_source")));
					}
				}
			}
			map.put("eleList",eleList);
			
		} catch (Exception e) {
			map.put("result", "fail");
			log.error(this.getClass().getName(), e.getMessage()+ExceptionUtils.getStackTrace(e));
		}
		return map;
		
	}
}
