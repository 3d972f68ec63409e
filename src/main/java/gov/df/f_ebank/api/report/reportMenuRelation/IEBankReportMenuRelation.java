/*
 * Declares links between reports and menus: reading, updating and deleting links and viewing a
 * menu's reports straight from the servlet request, plus listing all reports from a parameter map,
 * each returning a result map.
 */
package gov.df.f_ebank.api.report.reportMenuRelation;

import java.util.Map;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Spring service for report-to-menu links. Every public method catches its own exceptions and
 */
public interface IEBankReportMenuRelation {

	Map<String, Object> getReMenu(HttpServletRequest request, HttpServletResponse response);

	Map<String,Object> updateReportMenu(HttpServletRequest request, HttpServletResponse response);

	Map<String,Object> delReportMenu(HttpServletRequest request, HttpServletResponse response);

	Map<String,Object> getMenuReportView(HttpServletRequest request, HttpServletResponse response);

	Map<String,Object> findAllReport(Map<String, Object> mapParams);
}
