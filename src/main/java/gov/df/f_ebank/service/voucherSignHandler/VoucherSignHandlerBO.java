/*
 * Serves the voucher receive-log screen with two queries: a dropdown list of message types, and a
 * filtered, paged page of the receive log with a total row count. getSubsysData reads filters and
 * paging values from the request map. It turns each non-empty filter into a bound condition and
 * checks the sort text against a pattern. It then wraps one base query twice, once in a rownum
 * window for the requested page and once in a count query. Both wrapped queries run through
 * ebankbaseDAO against the year given in the map, and the results come back in an XMLData under
 * "lsData" and "count".
 */
package gov.df.f_ebank.service.voucherSignHandler;

import gov.df.f_ebank.api.voucherSignHandler.IVoucherSignHandler;
import gov.df.f_ebank.service.util.dao.EBankBaseDAO;
import gov.df.fap.bean.util.FPaginationDTO;
import gov.df.fap.service.util.dao.GeneralDAO;
import gov.df.fap.util.xml.XMLData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class VoucherSignHandlerBO implements
		IVoucherSignHandler {
	/**
	 * Runs the year-scoped queries; findBySql here takes the bind values and the year.
	 */
	@Autowired
	private EBankBaseDAO ebankbaseDAO;

	/**
	 * Runs the query that is not year-scoped, for the message-type list.
	 */
	@Autowired
	@Qualifier("generalDAO")
	private GeneralDAO generalDAO;

    /**
     * One sort term: a column name made of letters, digits, _, $, # or dots, so "t.voucher_date"
     * passes. It may be followed by ASC or DESC and by NULLS FIRST or LAST, in any letter case.
     */
    private static final String ORDER_TERM = "[A-Za-z0-9_$#.]+(\\s+(?i:asc|desc))?(\\s+(?i:nulls\\s+(first|last)))?";

    /**
     * The whole text must be one or more terms separated by commas, e.g. "t.voucher_date desc,
     * t.voucher_no". Parentheses, quotes and semicolons are outside the term characters, so text
     * containing them is rejected.
     */
    private static final Pattern ORDER_BY_PATTERN = Pattern.compile(
            "^\\s*" + ORDER_TERM + "\\s*(,\\s*" + ORDER_TERM + "\\s*)*$");

    /**
     * The sort text is pasted into the SQL rather than bound, so it is checked here. Null is
     * returned unchanged, and any text that does not match throws with the text in the message.
     */
    private String checkOrderBy(String orderBy) throws Exception {
        if (orderBy != null && !ORDER_BY_PATTERN.matcher(orderBy).matches()) {
            throw new Exception("排序字段不合法：" + orderBy);
        }
        return orderBy;
    }

    /**
     * page is 1-based and recNum is the number of rows per page. For page 3 with 20 rows, ibegin
     * is 40 and iend is 61, so the strict > and < keep rows 41 to 60. The inner query must already
     * carry its ORDER BY, because rownum is assigned in the wrapper over the ordered result.
     */
    private String setSQLPage(String sql, int page, int recNum) throws Exception {

        int ibegin = recNum * (page - 1);
        int iend = recNum * page + 1;

        String par1 = "select * from (select setpagesql_beforeaddtable.*,rownum setpagesql_rn from (";

        String par2 = " ) setpagesql_beforeaddtable ) setpagesql_addrownumtable where setpagesql_addrownumtable.setpagesql_rn>"
                + ibegin + " and setpagesql_addrownumtable.setpagesql_rn <" + iend;
        String newsql = par1 + sql + par2;

        return newsql;
    }

    /**
     * The count column is aliased "count", and getSubsysData reads that key.
     */
    private String getSQLCount(String sql) throws Exception {
        String par1 = " select count(*) count from ( ";
        String par2 = " )";
        String newsql = par1 + sql + par2;

        return newsql;
    }

	 /**
	  * Each distinct message type is returned as a "code_name" label plus its code, sorted by
	  * code.
	  */
	 public XMLData getVt_code(Map<String, Object> mapParams) throws Exception
		{
			XMLData xData = new XMLData();
			
			String sql="select distinct chr_code||'_'||chr_name chr_name1,t.chr_code FROM Ebank_Msg_Type t order by t.chr_code";
			List lsData = generalDAO.findBySql(sql);
			xData.put("lsData", lsData);

			return xData;
		}
	 
	public XMLData getSubsysData(Map<String, Object> mapParams) throws Exception {
		XMLData xData = new XMLData();
        Object[] obj = null;
        String voucher_no = (String)mapParams.get("voucher_no");
        String vt_code = (String)mapParams.get("vt_code");
		String voucher_status = (String)mapParams.get("voucher_status");
		String b_date = (String)mapParams.get("b_date");
		String e_date = (String)mapParams.get("e_date");
		String financeCode = (String)mapParams.get("finance_code");
		String year = (String)mapParams.get("year");
        // The sort text is checked before any SQL is built, so an invalid value fails the whole
        // call.
        String orderBy = checkOrderBy((String)mapParams.get("order"));

        //获取当前页和每页记录数
        String pageInfo = (String) mapParams.get("pageInfo");
        FPaginationDTO pageSet = new FPaginationDTO();
        // In DataTables mode, "start" is a row offset and "length" is the page size. start 40 with
        // length 20 gives page 40/20+1 = 3.
        if(mapParams.get("isDataTables") != null && "true".equals(mapParams.get("isDataTables"))){
            int start = mapParams.get("start") == null ? 0 : Integer.parseInt((String)mapParams.get("start"), 10);
            int pageSize = mapParams.get("length") == null ? 0 : Integer.parseInt((String)mapParams.get("length"), 10);
            int pageno = (start / pageSize) + 1;

            try {
                pageSet.setPagecount(pageSize);
                pageSet.setCurrpage(pageno);
            } catch (NumberFormatException e) {}
        }else {
            // Otherwise pageInfo is "rowsPerPage,zeroBasedPage". For example, "20,2" gives 20 rows
            // on page 3. A non-numeric part leaves pageSet as constructed.
            try {
                String[] pageArray = pageInfo.split(",");

                pageSet.setPagecount(Integer.parseInt(pageArray[0]));
                pageSet.setCurrpage(Integer.parseInt(pageArray[1]) + 1);
            } catch (NumberFormatException e) {
            }
        }
        int page = pageSet.getCurrpage();
        int recnum = pageSet.getPagecount();

        // Starting with "1=1" lets every filter below be appended with " and".
        String StrCase = "1=1 ";
        // 查询条件的取值按顺序作为绑定参数
        List<Object> params = new ArrayList<Object>();

        if(voucher_no != null&&!voucher_no.equals("")){
        	StrCase = StrCase + " and t.voucher_no = ?";
        	params.add(voucher_no);
		}
        if(vt_code != null&&!vt_code.equals("")){
        	StrCase = StrCase + " and t.vt_code = ?";
        	params.add(vt_code);
		}
        if (voucher_status != null && !voucher_status.equals(""))
        {
            StrCase = StrCase + " and t.voucher_status = ?";
            params.add(voucher_status);
        }
		if(financeCode != null&&!financeCode.equals("")){
			StrCase = StrCase + " and t.finance_code = ?";
			params.add(financeCode);
		}
		if(b_date != null&&!b_date.equals("")){
			StrCase = StrCase + " and t.voucher_date >= ?";
			params.add(b_date);
		}
		// The end date is made inclusive by adding one day and comparing with a strict <. An end
		// date of day D becomes "< D+1", which takes in every record on day D.
		if(e_date != null&&!e_date.equals("")){
			SimpleDateFormat f=new SimpleDateFormat("yyyy-MM-dd");
			Date d = new Date(f.parse(e_date).getTime()+24*60*60*1000);
			StrCase = StrCase + " and t.voucher_date < ?";
			params.add(f.format(d));

		}

        // voucher_flag 0, 1 and any other value map to three display labels, and voucher_status 0,
        // 1, 2 and any other value map to four. The ORDER BY sits inside this base query, so the
        // page window sees ordered rows.
        String sql = "select case when t.voucher_flag = '0' then '接收单' when t.voucher_flag = '1' then '回单' else '退回单' end as voucher_flag_name,"
                //其中0未处理，1处理成功，2处理失败
                + "case when t.voucher_status = '0' then '未处理' when t.voucher_status = '1' then '签收成功' when t.voucher_status = '2' then  '签收失败'  else '已退回' end as voucher_status_name, "
                + "t.* from ebank_voucher_receive_log t  where  "+ StrCase +" order by " + orderBy;

        String sql1 = setSQLPage(sql, page, recnum);
        obj = params.toArray();
        // The year comes from the map as text. A missing or non-numeric year throws
        // NumberFormatException before any query runs.
        List lsData = ebankbaseDAO.findBySql(sql1,obj,Integer.parseInt(year));
        xData.put("lsData", lsData);

        // The count wraps the same unpaged query, so it is bound with the same parameters in the
        // same order.
        String sql2 = getSQLCount(sql);
        obj = params.toArray();
        List lsData1 = ebankbaseDAO.findBySql(sql2,obj,Integer.parseInt(year));
        // The count query yields one row, and its "count" value is read as a String.
        Map map = (Map)lsData1.get(0);
        String count = (String)map.get("count");
        xData.put("count", count);

		return xData;
	}
}
