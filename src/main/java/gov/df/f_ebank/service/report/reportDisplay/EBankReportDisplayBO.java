/*
 * Loads the report configuration that links a finance region, the user's menu and a report
 * sequence, then turns the report's Base64-stored SQL into a runnable query by filling #name#
 * placeholders from request parameters. getReportDataInfo runs this for one request and
 * getMultiReportDataInfo for a list of bills, and both render the rows as a <report><xml><row>
 * document through buildOcxXml. getMouldbyReportId uses the same configuration lookup but returns
 * the stored data source and a GBK-decoded layout template instead of data. replaceStrToSql hands
 * parenthesised values to buildInList, and buildOcxXml escapes every value through escapeXml.
 */
package gov.df.f_ebank.service.report.reportDisplay;

import gov.df.f_ebank.api.report.reportDisplay.IEBankReportDisplayBusiness;
import gov.df.f_ebank.service.util.Base64;
import gov.df.f_ebank.service.util.dao.EBankBaseDAO;
import gov.df.fap.api.log.ILog;
import gov.df.fap.service.util.dao.GeneralDAO;
import gov.df.fap.util.web.CurrentUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 
 * @说明：〈报表配置和展示〉
 */
@Service
public class EBankReportDisplayBO implements IEBankReportDisplayBusiness {

	@Autowired
	public ILog log;

	@Autowired
	private EBankBaseDAO eBankBaseDAO;

	@Autowired
	private GeneralDAO generalDAO;

	/**
	 * errorCode starts as "0" and becomes "-1" only when no configuration row matches; if several
	 * rows match, the first one is used. A blank data_source or a failed substitution is thrown as
	 * an Exception rather than returned in the map. When the query finds no rows, "xml" is "" and
	 * "flag" is false.
	 */
	@Override
	public Map getReportDataInfo(CurrentUser user, Map queryMap)
			throws Exception {
		Map returnMap = new HashMap();
		returnMap.put("errorCode", "0");
		String reportSql = "select r.* from ebank_report_menu_relation rm,ebank_report_conf r "
				+ "where rm.finance_code=r.finance_code and rm.report_id=r.report_id and rm.finance_code=? and rm.menu_id=? "
				+ "and rm.report_sequence=?";
		List reportList = generalDAO.findBySql(reportSql, new Object[] {
				queryMap.get("finance_code"), user.getMenuId(),
				queryMap.get("report_seq") });
		if (reportList != null && reportList.size() != 0) {
			Map reportConf = (Map) reportList.get(0);
			returnMap.put("report_id", reportConf.get("report_id"));
			if (reportConf.get("data_source") == null
					|| "".equals(reportConf.get("data_source"))) {
				throw new Exception(reportConf.get("report_code")
						+ "数据源配置有误，请配置报表数据源");
			}
			String querySql = "";
			// Substitution errors are logged with their stack trace and rethrown with the menu
			// name, so the caller can tell which menu's SQL failed.
			try {
				querySql = this.replaceStrToSql(
						(String) reportConf.get("data_source"), queryMap);
				log.debug(this.getClass().getName(), "报表配置的sql语句：" + querySql);
			} catch (Exception e) {
				log.error(this.getClass().getName(),
						e.getMessage() + ExceptionUtils.getStackTrace(e));
				throw new Exception("菜单：" + user.getMenuName() + "查询语句有误！"
						+ e.getMessage());
			}
			log.debug(this.getClass().getName(),
					"菜单" + user.getMenuName() + "sql替换后:" + querySql);
			// The finished SQL runs through EBankBaseDAO with the user's set year, while the
			// configuration lookup above goes through GeneralDAO.
			List dataList = eBankBaseDAO.findBySql(querySql, user.getSetYear());
			if (dataList == null || dataList.size() == 0) {
				returnMap.put("result", "未查询到数据!");
				returnMap.put("flag", false);
				returnMap.put("xml", "");
			} else {
				returnMap.put("result", "查询成功");
				returnMap.put("xml", this.buildOcxXml(dataList));
			}
		} else {
			returnMap.put(
					"result",
					"根据财政区划：" + queryMap.get("finance_code") + "等条件没有查询到菜单对应的报表配置，"
							+ "请检查报表配置");
			returnMap.put("flag", false);
			returnMap.put("errorCode", "-1");
		}
		return returnMap;

	}

	/**
	 * Applies one data_source template to each query map in turn, and every query that returns
	 * rows appends one XML string to "xml". When some bills fail, list positions therefore no
	 * longer match queryList positions. The bill_no of each failed bill is gathered into errStr,
	 * comma-separated, and reported in a single "error" message.
	 */
	@Override
	public Map getMultiReportDataInfo(CurrentUser user, List queryList,
			String pageNo, String data_source) throws Exception {
		Map returnMap = new HashMap();
		List xmlList = new ArrayList();
		String errStr = "";
		for (int i = 0; i < queryList.size(); i++) {
			Map queryMap = (Map) queryList.get(i);
			String querySql = "";
			try {
				querySql = this.replaceStrToSql(data_source, queryMap);
			} catch (Exception e) {
				// The bill is recorded as failed and the loop moves on to the next query map
				// instead of throwing.
				errStr += (String) queryMap.get("bill_no") + ",";
				log.error(this.getClass().getName(),
						e.getMessage() + ExceptionUtils.getStackTrace(e));
			}
			log.debug(this.getClass().getName(),
					"菜单" + user.getMenuName() + "sql替换后:" + querySql);
			List dataList = eBankBaseDAO.findBySql(querySql, user.getSetYear());
			if (dataList == null || dataList.size() == 0) {
				errStr += (String) queryMap.get("bill_no") + ",";
			} else {
				xmlList.add(this.buildOcxXml(dataList));
			}
		}
		if (errStr != "") {
			returnMap.put("error", "主单号为" + errStr + "的单据数据查询失败，请重新打印这些单据!");
		}
		returnMap.put("xml", xmlList);
		return returnMap;
	}

	/**
	 * Takes the sequence and finance code directly and throws when no configuration row matches.
	 * data_source is returned as stored, still Base64-encoded, because replaceStrToSql does the
	 * decoding.
	 */
	@Override
	public Map getMouldbyReportId(CurrentUser user, String reportSeq,
			String financeCode) throws Exception {
		Map returnMap = new HashMap();
		returnMap.put("errorCode", "0");
		String reportSql = "select r.* from ebank_report_menu_relation rm,ebank_report_conf r "
				+ "where rm.finance_code=r.finance_code and rm.report_id=r.report_id and rm.finance_code=? and rm.menu_id=? "
				+ "and rm.report_sequence=?";
		List reportList = generalDAO.findBySql(reportSql, new Object[] {
				financeCode, user.getMenuId(), reportSeq });
		if (reportList != null && reportList.size() != 0) {
			Map reportConf = (Map) reportList.get(0);
			returnMap.put("report_id", reportConf.get("report_id"));
			if (reportConf.get("data_source") == null
					|| "".equals(reportConf.get("data_source"))) {
				throw new Exception(reportConf.get("report_code")
						+ "数据源配置有误，请配置报表数据源");
			} else {
				returnMap.put("data_source", reportConf.get("data_source"));
			}
			// Only the template for page_no "0" is read, and only the first row found is used.
			List list = generalDAO.findBySql(
					"select * from ebank_report_mould where report_id = ? and page_no=?",
					new String[] { (String) reportConf.get("report_id"), "0" });
			String reportMould = (list == null || list.isEmpty()) ? null
					: (String) ((Map) list.get(0)).get("report_mould");
			String str = "";
	        // With no stored template, an embedded default is used instead; both branches decode
	        // Base64 and read the bytes as GBK.
	        if (reportMould == null || reportMould.isEmpty()) {
	        	str = "T2JqZWN0IFJlcG9ydA0KCVZlcnNpb249JzUuNi4wLjAnDQoJVGl0bGU9J8TjtcSxqLHtserM4icNCglPYmplY3QgRm9udA0KCQlOYW1lPSfLzszlJw0KCQlTaXplPTEwNTAwMCwwDQoJCVdlaWdodD00MDANCgkJQ2hhcnNldD0xMzQNCglFbmQNCglPYmplY3QgUHJpbnRlcg0KCUVuZA0KCU9iamVjdCBEZXRhaWxHcmlkDQoJCU9iamVjdCBSZWNvcmRzZXQNCgkJRW5kDQoJCU9iamVjdCBDb2x1bW5Db250ZW50DQoJCQlIZWlnaHQ9MC42MzUNCgkJRW5kDQoJCU9iamVjdCBDb2x1bW5UaXRsZQ0KCQkJSGVpZ2h0PTAuNjM1DQoJCUVuZA0KCQlJdGVtcyBHcm91cA0KCQkJSXRlbQ0KCQkJCUJ5RmllbGRzPSdlY29sdW1uJw0KCQkJCU9iamVjdCBHcm91cEhlYWRlcg0KCQkJCUVuZA0KCQkJCU9iamVjdCBHcm91cEZvb3Rlcg0KCQkJCUVuZA0KCQkJRW5kDQoJCUVuZA0KCUVuZA0KCUl0ZW1zIFNlY3Rpb24NCgkJSXRlbQ0KCQkJVHlwZT1SZXBvcnRIZWFkZXINCgkJCU5hbWU9J1JlcG9ydEhlYWRlcjEnDQoJCQlIZWlnaHQ9MS4zMjI5Mg0KCQlFbmQNCgkJSXRlbQ0KCQkJVHlwZT1SZXBvcnRGb290ZXINCgkJCU5hbWU9J1JlcG9ydEZvb3RlcjEnDQoJCQlIZWlnaHQ9MS4zMjI5Mg0KCQlFbmQNCglFbmQNCkVuZA0K";
	        	byte[] dec = Base64.decode(str.getBytes());
	        	str = new String(dec, "GBK");
	        } else {
	        	byte[] dec = Base64.decode(reportMould.getBytes());
				str = new String(dec, "GBK");
	        }
	        returnMap.put("mould", str);
			
		} else {
			throw new Exception("根据财政区划：" + financeCode + "等条件没有查询到菜单对应的报表配置，"
					+ "请检查报表配置");
		}
		
		return returnMap;
	}

	/**
	 * 
	 * @说明：〈替换报表sql的参数〉
	 */
	private String replaceStrToSql(String oldSql, Map queryMap)
			throws Exception {
		oldSql = Base64.decode(oldSql);
		Pattern pattern = Pattern.compile("(#\\S*#)");
		Matcher matcher = pattern.matcher(oldSql);
		while (matcher.find()) {
			for (int i = 0; i < matcher.groupCount(); i++) {
				String tempStr = matcher.group(i).trim();
				String columnStr = tempStr.substring(1, tempStr.length() - 1);
				// For a missing parameter, only a token written as name = #name# becomes 1=1,
				// which keeps the surrounding WHERE clause valid; e.g. "status=#status#" with no
				// status gives "1=1".
				if (queryMap.get(columnStr) == null) {
					oldSql = oldSql.replaceAll(columnStr + "\\s*=\\s*"
							+ tempStr, "1=1");
				}else if(queryMap.get(columnStr)!=null && ((String)queryMap.get(columnStr)).trim().startsWith("(")
						&& ((String)queryMap.get(columnStr)).trim().endsWith(")")){
					// A value such as "(1,'a')" turns every "= #status#" into " in (1,'a')".
					oldSql = oldSql.replaceAll("=\\s*"+tempStr, Matcher.quoteReplacement(" in " + this.buildInList((String)queryMap.get(columnStr))));
				}else if (Pattern.compile(".*" + columnStr + "\\s*like.*", Pattern.DOTALL).matcher(oldSql).matches()){
					StringBuffer sb = new StringBuffer();
					StringBuffer sbVal = new StringBuffer();
					// quotes in the value are doubled so it stays inside the SQL literal
					String likeVal = String.valueOf(queryMap.get(columnStr)).replace("'", "''");
					// The leading and trailing % are detected by scanning the whole SQL; the
					// replacement moves them inside the quotes. For example, "name like %#name#%"
					// with name=ab becomes "name like '%ab%'".
					if (Pattern.compile(".*%\\s*" + tempStr + ".*", Pattern.DOTALL).matcher(oldSql).matches()) {
						sbVal.append("'%" + likeVal);
						sb.append("%\\s*" + tempStr);
					} else {
						sbVal.append("'" + likeVal);
						sb.append("\\s*" + tempStr);
					}
					if (Pattern.compile(".*" + tempStr + "\\s*%.*", Pattern.DOTALL).matcher(oldSql).matches()) {
						sbVal.append("%'");
						sb.append("\\s*%");
					} else {
						sbVal.append("'");
						sb.append("\\s*");
					}
					oldSql = oldSql.replaceAll(sb.toString(), Matcher.quoteReplacement(sbVal.toString()));
				} else {
					// String.replace is literal, not a regex, so every occurrence of the token
					// gets the quoted value.
					oldSql = oldSql.replace(tempStr, "'"
							+ ((String) queryMap.get(columnStr)).replace("'", "''") + "'");
				}
			}
		}
		return oldSql;
	}

	/**
	 * 
	 * @说明：〈将括号包裹的取值列表转换为in条件列表〉
	 */
	private String buildInList(String value) {
		String inner = value.trim();
		inner = inner.substring(1, inner.length() - 1);
		Matcher itemMatcher = Pattern.compile("'((?:[^']|'')*)'|[^,']+").matcher(inner);
		StringBuffer list = new StringBuffer();
		while (itemMatcher.find()) {
			String item;
			boolean quoted = itemMatcher.group(1) != null;
			if (quoted) {
				item = itemMatcher.group(1).replace("''", "'");
			} else {
				item = itemMatcher.group().trim();
				if (item.length() == 0) {
					continue;
				}
			}
			if (list.length() > 0) {
				list.append(",");
			}
			if (!quoted && item.matches("-?\\d+(\\.\\d+)?")) {
				list.append(item);
			} else {
				list.append("'").append(item.replace("'", "''")).append("'");
			}
		}
		if (list.length() == 0) {
			list.append("NULL");
		}
		return "(" + list.toString() + ")";
	}

	/**
	 * 
	 * @说明：〈报表展示〉
	 */
	private String buildOcxXml(List dataList) {
		StringBuffer strBuffer = new StringBuffer();
		strBuffer.append("<report>").append("\n");
		strBuffer.append("<xml>").append("\n");
		// 构建数据xml
		for (int i = 0; i < dataList.size(); i++) {
			Map tempMap = (Map) dataList.get(i);
			strBuffer.append("<row>");
			for (Object object : tempMap.entrySet()) {
				Map.Entry entry = (Map.Entry) object;
				Object key = entry.getKey();
				Object value = entry.getValue() == null ? "" : entry.getValue();
				strBuffer.append("<" + key + ">").append(escapeXml(String.valueOf(value))).append("</"
						+ key + ">");
			}
			strBuffer.append("</row>").append("\n");
		}
		strBuffer.append("</xml>").append("\n");
		strBuffer.append("</report>");
		return strBuffer.toString();
	}

	/**
	 * & is replaced first, so the entities added by the later replacements are not escaped a
	 * second time; e.g. "a<b&c" gives "a&lt;b&amp;c".
	 */
	private String escapeXml(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;")
				.replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&apos;");
	}

}
