package gov.df.f_ebank.api.common;

import gov.df.f_ebank.bean.query.PageListBean;
import gov.df.f_ebank.bean.query.QueryParameter;
import gov.df.fap.bean.util.FPaginationDTO;
import gov.df.fap.util.where.WhereObject;
import gov.df.fap.util.xml.XMLData;
import java.util.List;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface Query {

	Object clone();

	PageListBean queryByView(QueryParameter param, List<String> viewIdList);

	PageListBean query(QueryParameter param);

	List genericQueryByPage(String sql, Object[] args, int year, Class clazz, FPaginationDTO page, boolean queryWithMaxCount);

	List genericQueryByPageWithCountSql(String sql, String countSql, WhereObject where, Object[] args, int year, Class clazz, FPaginationDTO page, boolean queryWithMaxCount);

	int getRowCount(String sql, WhereObject where, Object[] args, int year);

	int getRowCount(String sql, Object[] args, int year);

	int getRowCount(String sql, Object[] args);

	PageListBean queryByRequest(HttpServletRequest request, HttpServletResponse response);

	XMLData doDetailQuery(HttpServletRequest request, HttpServletResponse response);

	XMLData findBySqlWithCount(String sql, String countSql, Object[] args) throws Exception;

	List findWorkFlowLog(String id, String financeCode, String vtCode, String setYear, String statusCode);

	StringBuffer getQueryStringBufferSql(QueryParameter param, String[] strings, String currentState);
}
