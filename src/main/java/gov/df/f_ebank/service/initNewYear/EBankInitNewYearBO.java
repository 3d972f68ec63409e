/*
 * Prepares the database and datasource configuration for a new accounting year. doEBankInitNewYear
 * runs the steps in order: empty year-suffixed copies of the configured tables, a sys_year row,
 * and a set_year rewrite of the other tables holding that column. After those come a year-end
 * backup of workflow history, then indexes and column comments from SQL resource files. Several
 * steps act only when the target year is the current calendar year or today is the first of
 * January. The table-copy, sys_year and backup steps check what already exists, so a repeat run
 * skips work already done there.
 */
package gov.df.f_ebank.service.initNewYear;

import edu.emory.mathcs.backport.java.util.Arrays;

import gov.df.f_ebank.api.initNewYear.IEbankInitNewYear;
import gov.df.f_ebank.util.common.DataSourceXMLHandler;
import gov.df.f_ebank.util.common.PropertiesServerUtil;
import gov.df.fap.api.log.ILog;
import gov.df.fap.api.util.paramanage.IParaManage;
import gov.df.fap.service.util.dao.GeneralDAO;
import gov.df.fap.service.util.sessionmanager.SessionUtil;
import gov.df.fap.util.date.DateHandler;
import gov.df.fap.util.trans.SmallTransExecute;
import gov.df.fap.util.trans.SmallTransService;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@Service(value="eBankInitNewYearBO")
public class EBankInitNewYearBO implements IEbankInitNewYear {
	
	@Autowired
	@Qualifier(value="generalDAO")
	private GeneralDAO generalDAO;
	@Autowired
	@Qualifier(value="sys.paraManBO")
	private IParaManage paraManageBO;
	
	@Autowired
	public ILog log;
	
	@Autowired
	private SmallTransService transExe;

	// 获取表名
	private List tableNames  = Arrays.asList(PropertiesServerUtil.getProperty("needToconvertTableName").split(";"));
	
	/**
	 * For each configured table T, creates T_Y for target year Y as an empty copy of T, or of T_S
	 * when a source year S is given, only when the source exists in user_tables and T_Y does not;
	 * names are looked up exactly as configured, and a blank target year falls back to the current
	 * calendar year.
	 */
	public void createCurrentNewTable(String src_year,String des_year){
		String realSrcYear= (src_year ==null || "".equals(src_year))?"":src_year;
		String realDesYear= (des_year ==null || "".equals(des_year))? String.valueOf(DateHandler.getCurrentYear()  ):des_year;
		StringBuffer sql = new StringBuffer();
		String tablesql = "select 1 from user_tables where table_name=?";
		int n = tableNames.size();
		for(int i=0;i<n;i ++){
			// 重用stringbuffer
			sql.setLength(0);
			String table = (String) tableNames.get(i);
			String desTable = table +"_"+realDesYear;
			String srcTable = "".equals(realSrcYear)?table :(table +"_"+realSrcYear);
			sql.append("create table ").append(desTable).append(" as select * from ").append(srcTable).append(" where 1=0 ");
			List srcList = generalDAO.findBySql(tablesql,new String[]{srcTable});
			if(srcList.size()!=0){
				List returnList = generalDAO.findBySql(tablesql,new String[]{desTable});
				if(returnList.size()==0){
					generalDAO.executeBySql(sql.toString());
				}
			}
		}
	}
	// 将所有含set_year列的表更新为新年度
	public void updateAllTableWithYear(String des_year){
		// Only the current calendar year is applied; any other target year leaves all tables
		// untouched.
		if(!des_year.equals(DateHandler.getCurrentYear()+"")){
			return ;
		}
		
		// Lists every user table with a SET_YEAR column, once per table.
		String haveYearTableQuerySql = "SELECT DISTINCT T.TABLE_NAME as table_name FROM USER_TABLES T,USER_TAB_COLUMNS B " +
				 "WHERE T.table_name=B.table_name and B.COLUMN_NAME = 'SET_YEAR'";
		String yearSql = "select set_year from sys_year";
		
		List tableList = generalDAO.findBySql(haveYearTableQuerySql);
		List yearList = generalDAO.findBySql(yearSql);
		Map map = null;
		Map yearMap = null;
		int n = tableList.size();
		for(int i=0;i<n;i++){
			map = (Map)tableList.get(i);
			String tableName = (String) map.get("table_name");
			//不需要更新年度的表
			if( "SYS_YEAR".equals(tableName) || "SYS_TRANSFER_BASE".equals(tableName) || "SYS_WORK_DAY".equals(tableName) || "PAY_VOUCHER_TO_FASP_INSERT".equals(tableName)){
				continue;
			}
			
			//如果表名以年度结尾则排除
			boolean isMatch = false;
			int m = yearList.size();
			// A name ending in any year present in sys_year, such as a T_Y copy, counts as a
			// yearly table and is left alone.
			for(int j=0;j<m;j++){
				yearMap = (Map)yearList.get(j);
				String year = (String) yearMap.get("set_year");
				if(tableName.endsWith(year)){
					isMatch = true;
				}
			}
			if(isMatch) continue;
			
			final String updateTableSql = "update "+ tableName + " set set_year = ? ";
			try{
				// Each update runs in its own new transaction, so a failing table is logged and
				// the loop goes on to the next; every row of a table gets the new year.
				transExe.newTransExecute(new SmallTransExecute() {					
					@Override
					public void doExecute() throws Exception {
						generalDAO.executeBySql(updateTableSql,new String[]{des_year});
					}
				});
			}catch(Exception e){
				log.error(this.getClass().getName(), e.getMessage()+ ExceptionUtils.getStackTrace(e));
			}
		}
	}
	
	//更新年度表
	public void updateSysYear(String des_year){
		// Adds the sys_year row for the target year once, enabled and spanning the first to the
		// last day of that year; an existing row stops it.
		String isExists = "select 1 from sys_year where set_year = ?";
		List isExistList = generalDAO.findBySql(isExists,new String[]{des_year});
		if(isExistList.size()>0){
			return ;
		}
		List l = new ArrayList();
		Map map = new HashMap();
		map.put("set_year", des_year);
		map.put("year_name", des_year+"年");
		map.put("enabled", "1");
		map.put("init_flag", "1");
		map.put("start_date", (des_year)+"-01-01");
		map.put("end_date", (des_year)+"-12-31");
		map.put("year_status", "1");
		l.add(map);
		generalDAO.batchSaveDataBySql("sys_year", l);
	}
	//更新yy-datasource.xml文件，新年度拷贝
	public void updateDataSourceFile(String des_year){
		//得到此行政区的key
		String key = SessionUtil.getRgCode()+"#"+des_year;
		//动态得出文件路径
		String filePath = getWebPath().replace('\\', '/') + "/yy-datasource.xml";
		// The file sits at the classpath root found by getWebPath, with backslashes turned into
		// forward slashes.
		Document document = DataSourceXMLHandler.load(filePath);
		NodeList entrys = document.getElementsByTagName("entry");
		String datasource=null;
		boolean isRepeatCopy=false;
		// A matching key means this region and year are already present and nothing is written.
		// Otherwise datasource comes from the last entry: the first attribute of its second child
		// node when there is one, else the bean attribute of its first child.
		for (int j = 0; j < entrys.getLength(); j++) {
			Element entry = (Element) entrys.item(j);
			// 通过key来判断是否已经复制过
			if (key.equals(entry.getAttribute("key"))) {
				isRepeatCopy = true;
				break;
			}
			datasource = ((Element) entry.getFirstChild()).getAttribute("bean");
			if(entry.getAttribute("key")!=null && entry.getFirstChild().getNextSibling()!=null)
				datasource = entry.getFirstChild().getNextSibling().getAttributes().item(0).getNodeValue();	
		}
		if(isRepeatCopy){
			return;
		}
		// The updated document is written back to the same path it was read from.
		DataSourceXMLHandler.xmlUpdateForDatasource(filePath,filePath, key,datasource);
	}
	
	// 获取web应用的运行路径
	private String getWebPath() {
		// Resolves the directory of the classpath root through the class loader.
		String webPath = SessionUtil.class.getClassLoader().getResource("/")
				.getPath();
		return webPath;
	}
	/**
	 * 工作流处理。
	 * 新年度启动后将上一年度的流程历史数据备份。
	 * @param src_year
	 * @param des_year
	 */
	private void workFlowHistoryHandle(String src_year,String des_year){
		//不是新年度，不执行。
		if(!des_year.equals(DateHandler.getCurrentYear()+"")){
			return ;
		}
		// From here des_year is the year just ended, so backups made when starting year Y carry
		// the suffix of year Y minus one.
		des_year = String.valueOf(Integer.parseInt(des_year)-1);
		//固定时间开始执行：1月1号。
		String execDate = "0101";
		// Runs only on the first of January, read from today's date in MMdd form.
		String currentDate = DateHandler.getDateFromNow(0, "MMdd") ;
		if(!execDate.equals(currentDate)){
			return ;
		}
		
		// Tables come from the workFlowHistoryTable property, split on semicolons.
		List workFlowsTable  = Arrays.asList(PropertiesServerUtil.getProperty("workFlowHistoryTable").split(";"));
		String realSrcYear= (src_year ==null || "".equals(src_year))?"":src_year;
		String realDesYear= (des_year ==null || "".equals(des_year))? String.valueOf(DateHandler.getCurrentYear()  ):des_year;
		StringBuffer sql = new StringBuffer();
		String tablesql = "select 1 from user_tables where table_name=?";
		int n = workFlowsTable.size();
		
		//创建表结构和数据，然后删除原表中所有数据
		for(int i=0;i<n;i ++){
			// 重用stringbuffer
			sql.setLength(0);
			String table = (String) workFlowsTable.get(i);
			String desTable = table +"_"+realDesYear;
			String srcTable = "".equals(realSrcYear)?table :(table +"_"+realSrcYear);
			// Unlike createCurrentNewTable, this copies the data too. The source is emptied only
			// when the backup is made, so a repeat run keeps what was recorded since.
			sql.append("create table ").append(desTable).append(" as select * from ").append(srcTable);
			// Names are upper-cased here for the user_tables lookup.
			List srcList = generalDAO.findBySql(tablesql,new String[]{srcTable.toUpperCase()});
			if(srcList.size()!=0){
				List returnList = generalDAO.findBySql(tablesql,new String[]{desTable.toUpperCase()});
				if(returnList.size()==0){
					generalDAO.executeBySql(sql.toString());
				//删除原结构中的数据
				String deleteSrcTableSql = "delete from "+srcTable;
				generalDAO.executeBySql(deleteSrcTableSql);
				}
			}
		}
	}
	/**
	 * 从SQL配置文件中获取脚本，创建索引
	 * @param des_year
	 */
	public void createNewIndex(String des_year){
		// Like the workflow backup, index creation happens only on the first of January.
		String execDate = "0101";
		String currentDate = DateHandler.getDateFromNow(0, "MMdd") ;
		if(!execDate.equals(currentDate)){
			return ;
		}
		Properties prop = new Properties();
		InputStream in = EBankInitNewYearBO.class.getResourceAsStream("/f_ebank/ebank_databaseInitialize.sql");
		try {
			prop.load(in);
		} catch (IOException e) {
			log.error(this.getClass().getName(),e.getMessage());
			return;
		}
		// The SQL_CREATE_INDEX entry holds statements separated by @. In each one, _DESYEAR
		// becomes the target year suffix, so it names the T_Y tables created earlier. Each
		// statement runs on its own, so a failure is logged without stopping the rest.
		String indexsSql[] = ((String) prop.get("SQL_CREATE_INDEX")).split("@");
		for (int j = 0; j < indexsSql.length; j++) {
			String sql = indexsSql[j];
			sql = sql.replaceAll("_DESYEAR", "_"+des_year);
			try{
				generalDAO.executeBySql(sql);
			}catch(Exception e){
				log.error(this.getClass().getName(), "--------------------创建index出错------------------------" + sql + e.getMessage()
						+ ExceptionUtils.getFullStackTrace(e));
			}
		}
	}
	public void createNewComments(String des_year){
		String execDate = "0101";
		String currentDate = DateHandler.getDateFromNow(0, "MMdd") ;
		if(!execDate.equals(currentDate)){
			return ;
		}
		
		Properties prop = new Properties();
		InputStream in = EBankInitNewYearBO.class.getResourceAsStream("/f_ebank/ebank_databaseComment.sql");
		try {
			// Read through a UTF-8 reader so the comment text keeps its characters.
			InputStreamReader read = new InputStreamReader(in,"UTF-8");
			prop.load(read);
		} catch (IOException e) {
			log.error(this.getClass().getName(),e.getMessage());
			return;
		}
		
		int n = tableNames.size();
		for(int i=0;i<n;i ++){
			String tableName = tableNames.get(i).toString().toUpperCase();
			// Looks up SQL_CREATE_COMMENT_ followed by the upper-cased table name; the first table
			// without such an entry ends the method, so tables after it in the list get no
			// comments.
			String tableCommentsSql = (String) prop.get("SQL_CREATE_COMMENT_"+tableName);
			if(tableCommentsSql==null || "".equals(tableCommentsSql)){
				return ;
			}
			String[] tableComments = tableCommentsSql.split("@");
			
			for(int j=0;j<tableComments.length;j++){
				String sql = tableComments[j];
				try{
					sql = sql.replaceAll("_DESYEAR", "_"+des_year);
					generalDAO.executeBySql(sql);
				}catch(Exception e){
					log.error(this.getClass().getName(),"--------------------创建commont出错------------------------"+sql+e.getMessage()+ExceptionUtils.getStackTrace(e));
				}
			}
		}
	}
	public void doEBankInitNewYear(String des_year){
		
		log.info(this.getClass().getName(),"--------------------初始化新年度开始------------------------");
		// 新增的表
		createCurrentNewTable(null,des_year);
		// The new year goes into sys_year before the set_year rewrite, so the freshly created
		// tables ending in that year are skipped by its suffix test.
		updateSysYear(des_year);
		// 将含set_year列的表更新为新年度
		updateAllTableWithYear(des_year);
		
		//工作流历史数据备份
		workFlowHistoryHandle(null,des_year);
		// Index and comment scripts run after the year tables exist, since their _DESYEAR names
		// resolve to those tables.
		createNewIndex(des_year);
		createNewComments(des_year);
		log.info(this.getClass().getName(),"--------------------初始化新年度结束------------------------");
	}
	
	
	public static void main(String args[]){
		// Builds the object without Spring, so the autowired fields are not set; only
		// createNewIndex is exercised, for a fixed year.
		EBankInitNewYearBO bo = new EBankInitNewYearBO();
		
		bo.createNewIndex("2018");
	}
}
