package gov.df.f_ebank.service.common.query;

import gov.df.f_ebank.api.common.Query;
import gov.df.f_ebank.api.config.IEBankConf;
import gov.df.f_ebank.bean.query.PageListBean;
import gov.df.f_ebank.bean.query.QueryParameter;
import gov.df.f_ebank.service.DataRight.EBankDataRightBO;
import gov.df.f_ebank.service.util.EBankBillTypeParam;
import gov.df.f_ebank.service.util.EBankConstants;
import gov.df.f_ebank.service.util.dao.EBankBaseDAO;
import gov.df.f_ebank.service.workflow.EBankWorkFlowLogQueryBO;
import gov.df.fap.api.log.ILog;
import gov.df.fap.api.rule.IDataRight;
import gov.df.fap.api.workflow.IWorkFlowNew;
import gov.df.fap.bean.rule.dto.FRightSqlDTO;
import gov.df.fap.bean.util.FPaginationDTO;
import gov.df.fap.service.util.dao.GeneralDAO;
import gov.df.fap.util.StringUtil;
import gov.df.fap.util.web.CurrentUser;
import gov.df.fap.util.web.WfUserContext;
import gov.df.fap.util.where.WhereObject;
import gov.df.fap.util.xml.XMLData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service("detailTableQuery")
public class DetailTableQueryBO implements Query {

    protected static final String PAY_VOUCHER_CUSTOMFIELD_KEY = "clientquery.customfield.";

    protected static final String VIRTUAL_PREFIX = "@";

    /** 页面查询条件的组成：空白、字符串常量、数字、字段名或关键字、比较符、括号和逗号 */
    private static final Pattern CONDITION_TOKEN = Pattern.compile("\\s+|'((?:[^']|'')*)'|\\d+(?:\\.\\d+)?|[A-Za-z_][\\w.$#]*|<=|>=|<>|!=|[=<>(),]");

    private static final List<String> CONDITION_WORDS = Arrays.asList("and", "or", "not", "like", "in", "is", "null", "between", "escape", "order", "by", "asc", "desc");

    /** 其后可接左括号的条件关键字 */
    private static final List<String> CONDITION_OPENERS = Arrays.asList("and", "or", "not", "in");

    @Autowired
    private IWorkFlowNew workFlow;

    @Autowired
    private IEBankConf ebankConf;

    @Autowired
    @Qualifier("generalDAO")
    private GeneralDAO generalDAO;

    @Autowired
    private EBankBaseDAO eBankBaseDAO;

    @Autowired
    private IDataRight dataRight;

    @Autowired
    private EBankDataRightBO ebankDataRigth;

    @Autowired
    private EBankWorkFlowLogQueryBO eBankWorkFlowLogQueryBO;

    @Autowired
    public ILog log;

    public DetailTableQueryBO() {
        super();
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

    public PageListBean queryByView(QueryParameter param, List<String> viewIdList) {
        // 1. 从sys_uidetail表获取需要查询的字段
        param.setColumns(getColumnsByView(viewIdList, param.getQueryTable()));
        // 2. 执行查询
        return query(param);
    }

    private String[] getColumnsByView(List viewIdList, String tableName) {
        StringBuffer sql = new StringBuffer("select");
        sql.append(" field_name, is_virtual_column, virtual_column_sql").append(" from sys_uidetail").append(" where 1=1").append(" and ");
        sql.append(WhereObject.inSql("ui_id", viewIdList));
        List<Map<String, String>> columnList = generalDAO.findBySql(sql.toString());
        Set<String> columnSet = new HashSet<String>();
        for (Map<String, String> columnMap : columnList) {
            String field_name = columnMap.get("field_name").toLowerCase();
            if ("true".equalsIgnoreCase(columnMap.get("is_virtual_column"))) {
                // 虚拟字段：字段名@字段SQL
                columnSet.add(field_name + DetailTableQueryBO.VIRTUAL_PREFIX + columnMap.get("virtual_column_sql"));
            } else if (!"status".equals(field_name)) {
                columnSet.add(field_name);
            }
        }

        return columnSet.toArray(new String[0]);
    }

    public PageListBean query(QueryParameter param) {
        PageListBean p = null;

        CurrentUser user = param.getUser();
        String currStatus = user == null ? null : user.getCurrentState();

        WhereObject where = param.getCondition();
        FPaginationDTO page = param.getPage();
        String[] columns = param.getColumns();
        String queryTable = param.getQueryTable();

        StringBuffer sql = new StringBuffer();

        // 状态为001，并且其下一个节点包含004，要查询出当状态变为004时的数据（注意：要标识出状态004），即分别查询001，004
        boolean currStatusIs001AndIs001Include004 = currStatus != null && currStatus.equals("001") && param.isStatus001Include004();
        StringBuffer querySql = getSubQueryStringBuffer(param, (String[]) columns.clone(), currStatus);
        if (currStatusIs001AndIs001Include004) {
            querySql.append(" union all ").append(getSubQueryStringBuffer(param, (String[]) columns.clone(), "004"));
        }
        if ("008".equals(user.getCurrentState())) {
            user.setCurrentState("001");
            querySql.append(" union all ").append(getSubQueryStringBuffer(param, (String[]) columns.clone(), "001"));
        }
        sql.append("select * from (");
        sql.append(querySql);
        sql.append(" ) ").append(where.getAlias()).append(" where 1=1").append(where.toString());
        // 业务办理界面查询条件
        if ((where.getSpecialSql() != null) && (!"".equals(where.getSpecialSql()))) {
            sql.append(" and " + where.getSpecialSql());
        }

        if (currStatus != null && (!currStatus.trim().equals(""))) {
            sql.append(" order by decode(status, '004', 0, '001', 1, '001|004', 2) ");
        }

        if (columns != null && columns.length > 0) {
            if (StringUtil.isEmpty(where.getOrderBy())) {
                if (queryTable.toLowerCase().endsWith("bill")) {
                    if (currStatus != null && (!currStatus.trim().equals(""))) {
                        sql.append(", bill_no desc ");
                    } else {
                        sql.append(" order by bill_no desc ");
                    }
                } else if (queryTable.toLowerCase().endsWith("voucher") || queryTable.toLowerCase().endsWith("detail")) {
                    if (currStatus != null && (!currStatus.trim().equals(""))) {
                        sql.append(", voucher_no desc ");
                    } else {
                        sql.append(" order by voucher_no desc ");
                    }
                }
            }
        }

        if (StringUtil.isNotEmpty(where.getOrderBy())) {
            if (currStatus != null && (!currStatus.trim().equals(""))) {
                sql.append(", ").append(where.getOrderBy().replaceAll("order by", ""));
            } else {
                sql.append(where.getOrderBy());
            }
        } else {
            if (queryTable.toLowerCase().endsWith("bill") || queryTable.toLowerCase().endsWith("voucher") || queryTable.toLowerCase().endsWith("detail")) {
                // do nothing
            } else {
                if (currStatus != null && (!currStatus.trim().equals(""))) {
                    sql.append(", id");
                } else {
                    sql.append(" order by id");
                }
            }
        }

        List retList = genericQueryByPageWithCountSql(sql.toString(), querySql.toString(), where, param.getConditionArgs(), Integer.parseInt(param.getSetYear()), XMLData.class, page, true);
        p = new PageListBean(page, retList);
        return p;
    }

    @Override
    public List genericQueryByPage(String sql, Object[] args, int year, Class clazz, FPaginationDTO page, boolean queryWithMaxCount) {
        List data = null;

        if (page == null) {
            return this.eBankBaseDAO.findBySql(sql, args, year);
        } else {
            if (queryWithMaxCount) {
                page.setTotalrows(this.getRowCount(sql, args, year));
            }
            if (page.getCurrpage() >= 1) {
                sql = "select subdata.* from (select rownum r,data.* from(" + sql + ") data where rownum <= " + (page.getCurrpage() * page.getPagecount()) + ")subdata where subdata.r>"
                        + ((page.getCurrpage() - 1) * page.getPagecount());
                data = this.eBankBaseDAO.findBySql(sql, args, year);
            } else {
                data = this.eBankBaseDAO.findBySql(sql, args, year);
            }
        }
        return data;
    }

    public List genericQueryByPageWithCountSql(String sql, String countSql, WhereObject where, Object[] args, int year, Class clazz, FPaginationDTO page, boolean queryWithMaxCount) {
        List data = null;

        if (page == null) {
            return this.eBankBaseDAO.findBySql(sql, args, year);
        } else {
            if (queryWithMaxCount) {
                page.setTotalrows(this.getRowCount(countSql, where, args, year));
            }
            if (page.getCurrpage() >= 1) {
                sql = "select subdata.* from (select rownum r,data.* from(" + sql + ") data where rownum <= " + (page.getCurrpage() * page.getPagecount()) + ")subdata where subdata.r>"
                        + ((page.getCurrpage() - 1) * page.getPagecount());
                data = this.eBankBaseDAO.findBySql(sql, args, year);
            } else {
                data = this.eBankBaseDAO.findBySql(sql, args, year);
            }
        }
        return data;
    }

    public int getRowCount(String sql, WhereObject where, Object[] args, int year) {
        String sqlCount = "select count(1) as total from (" + sql + ")";
        // 业务办理界面查询条件
        if ((where.getSpecialSql() != null) && (!"".equals(where.getSpecialSql()))) {
            sqlCount += (" where " + where.getSpecialSql());
        }
        List countL = this.eBankBaseDAO.findBySql(sqlCount, args, year);
        return Integer.parseInt((String) ((Map) countL.get(0)).get("total"));
    }

    public int getRowCount(String sql, Object[] args, int year) {
        List countL = this.eBankBaseDAO.findBySql("select count(1) as total from (" + sql + ")", args, year);
        return Integer.parseInt((String) ((Map) countL.get(0)).get("total"));
    }

    public int getRowCount(String sql, Object[] args) {
        List countL = this.generalDAO.findBySql("select count(1) as total from (" + sql + ")", args);
        return Integer.parseInt((String) ((Map) countL.get(0)).get("total"));
    }

    private StringBuffer getSubQueryStringBuffer(QueryParameter param, String[] newColumns, String statusCode) {
        CurrentUser user = param.getUser();
        WhereObject where = param.getCondition();
        String queryTable = param.getQueryTable();
        String detailTable = param.getDetailTable();
        String relationBillId = param.getRelationBillId();
        String set_year = param.getSetYear();
        String finance_code = param.getFinanceCode();
        if (queryTable != null && !queryTable.equals("")) {
        } else {
            throw new RuntimeException("请指定需要查询的业务主表！");
        }

        if (!param.isDetailQuery() && StringUtil.isEmpty(detailTable)) {
            throw new RuntimeException("单据查询，请指定需要关联的明细表！");
        } else if (!param.isDetailQuery() && StringUtil.isEmpty(relationBillId)) {
            throw new RuntimeException("单据查询，请指定与明细表的关联字段！");
        }

        queryTable = queryTable.toLowerCase();
        if (where.getAlias() == null || where.getAlias().trim().equals("")) {
            where.setAlias("display");
        }
        String tableAlias = where.getAlias();
        String detailAlias = "detail";
        StringBuffer sql = new StringBuffer();
        sql.append("select ");
        if (!param.isDetailQuery()) {
            sql.append(" distinct "); // 去掉重复
        }

        if (newColumns == null || newColumns.length == 0) {
            sql.append(where.getAlias()).append(".*");

            // 为查询出来的数据加上状态码
            if (statusCode != null) {
                sql.append(", '").append(statusCode).append("' as status");
            }

            if (!queryTable.equals("ebank_plan_agent_bill") && !queryTable.equals("ebank_plan_agenten_bill") && !queryTable.equals("ebank_plan_voucher") && !queryTable.equals("ebank_clear_detail")
                    && !queryTable.equals("ebank_clear_bill")) {
                sql.append(", abs(").append(where.getAlias()).append(".pay_money) as money");
            }

            sql.append(" from ").append(queryTable).append(" ").append(where.getAlias());

            if (param.isDetailQuery()) {

            } else {
                sql.append(", ");
                sql.append(detailTable + " detail ");
                sql.append(" where detail.finance_code='" + finance_code + "' and detail.set_year='" + set_year + "' and ").append(tableAlias).append(".id = detail.").append(relationBillId)
                        .append(" and ").append(tableAlias).append(".finance_code='").append(finance_code).append("' and ").append(tableAlias).append(".set_year='").append(set_year).append("' ");
            }

            if (param.isDetailQuery()) {
                detailAlias = where.getAlias();
                sql.append(" where 1=1 ");
                // 业务办理点击明细表可以使用
                if (param.getId() != null && (!"".equals(param.getId()))) {
                    sql.append(" and ").append(param.getRelationBillId()).append("='").append(param.getId()).append("'");
                    if (finance_code != null && (!"".equals(finance_code))) {
                        sql.append(" and finance_code ='").append(finance_code).append("' ");
                    }
                } else {
                    // 000000时按用户有权限的机构查询
                    if ("000000".equals(finance_code)) {

                        List list = ebankConf.getFinanceOrgData(user);
                        Map map = null;
                        sql.append(" and  ").append(tableAlias).append(".set_year='").append(set_year);
                        if (list.size() == 0) {
                            sql.append("' ");
                        } else {
                            sql.append("' and ").append(tableAlias).append(".finance_code in(");
                            for (int i = 0, j = list.size(); i < j; i++) {
                                map = (Map) list.get(i);
                                sql.append("'").append((String) map.get("chr_code")).append("'");
                                if (i != j - 1) {
                                    sql.append(",");
                                }
                            }
                            sql.append(")");
                        }
                    } else {
                        sql.append(" and  ").append(tableAlias).append(".finance_code='").append(finance_code).append("' and ").append(tableAlias).append(".set_year='").append(set_year).append("'");
                    }

                }
            }

        } else {
            String columnName = null;
            String customField = null;
            String[] virtualStr = null;
            for (int i = 0; i < newColumns.length; i++) {
                columnName = newColumns[i];
                if (!columnName.equals("status")) {
                    // 自定义字段（虚拟字段）
                    if (columnName.indexOf(DetailTableQueryBO.VIRTUAL_PREFIX) > 0) {
                        virtualStr = columnName.split(DetailTableQueryBO.VIRTUAL_PREFIX);
                        columnName = virtualStr[0];
                        newColumns[i] = columnName;
                        sql.append(this.getCustomField(virtualStr[1], tableAlias, tableAlias));
                        // 普通字段
                    } else {
                        sql.append(tableAlias).append(".").append(columnName);
                    }
                    sql.append(" as ").append(columnName).append(",");
                }
            }
            sql.deleteCharAt(sql.length() - 1);

            // 为查询出来的数据加上状态码
            if (statusCode != null) {
                sql.append(", '").append(statusCode).append("' as status");
            }

            if (!queryTable.equals("ebank_plan_agent_bill") && !queryTable.equals("ebank_plan_agenten_bill") && !queryTable.equals("ebank_plan_voucher")) {
                sql.append(", abs(").append(where.getAlias()).append(".pay_money) as money");
            }

            sql.append(" from ").append(queryTable).append(" ").append(tableAlias);

            if (param.isDetailQuery()) {
                detailAlias = where.getAlias();
                sql.append(" where 1=1 ");
                // 业务办理点击明细表可以使用
                if (param.getId() != null && (!"".equals(param.getId()))) {
                    sql.append(" and ").append(param.getRelationBillId()).append("='").append(param.getId()).append("'");
                    if (finance_code != null && (!"".equals(finance_code))) {
                        sql.append(" and finance_code ='").append(finance_code).append("' ");
                    }
                } else {
                    if ("000000".equals(finance_code)) {

                        List list = ebankConf.getFinanceOrgData(user);
                        Map map = null;
                        sql.append(" and  ").append(tableAlias).append(".set_year='").append(set_year);
                        if (list.size() == 0) {
                            sql.append("' ");
                        } else {
                            sql.append("' and ").append(tableAlias).append(".finance_code in(");
                            for (int i = 0, j = list.size(); i < j; i++) {
                                map = (Map) list.get(i);
                                sql.append("'").append((String) map.get("chr_code")).append("'");
                                if (i != j - 1) {
                                    sql.append(",");
                                }
                            }
                            sql.append(")");
                        }
                    } else {
                        sql.append(" and  ").append(tableAlias).append(".finance_code='").append(finance_code).append("' and ").append(tableAlias).append(".set_year='").append(set_year).append("'");
                    }

                }
            } else {
                sql.append(",");
                sql.append(detailTable + " detail ");

                if ("000000".equals(finance_code)) {

                    List list = ebankConf.getFinanceOrgData(user);
                    Map map = null;
                    sql.append("where ").append(tableAlias).append(".id = detail.").append(relationBillId);
                    if (list.size() == 0) {
                        sql.append(" and ").append(tableAlias).append(".finance_code='").append("000000'");
                    } else {
                        StringBuffer financeSql = new StringBuffer();

                        for (int i = 0, j = list.size(); i < j; i++) {
                            map = (Map) list.get(i);
                            financeSql.append("'").append((String) map.get("chr_code")).append("'");
                            if (i != j - 1) {
                                financeSql.append(",");
                            }
                        }
                        financeSql.append(")");
                        sql.append(" and ").append(tableAlias).append(".finance_code in(").append(financeSql);
                        sql.append(" and ").append("detail.finance_code in(").append(financeSql);
                        sql.append(" and ").append("detail.finance_code =").append(tableAlias).append(".finance_code");
                    }
                } else {
                    sql.append(" where detail.finance_code='").append(finance_code).append("' and ").append(tableAlias).append(".id = detail.").append(relationBillId).append(" and ")
                            .append(tableAlias).append(".finance_code='").append(finance_code).append("' ");
                }

            }
        }

        String menuId = user.getMenuId();
        String menuType = "";
        String menuTypeSql = " select t.menu_parameter menu_type from sys_menu t where  menu_id = ? ";
        List menuList = this.generalDAO.findBySql(menuTypeSql, new Object[] { menuId });
        if (menuList.size() != 0) {
            menuType = (String) ((Map) menuList.get(0)).get("menu_type");
        }
        if (menuType == null) {
            menuType = "";
        }

        try {
            if (param.isWorkFlowRelated()) {
                if (!user.getCurrentState().equals("008")) {
                    String workFlowExistsSql = workFlow.getTasksWithRightBySqlWithDetailTable(user.getUserId(), user.getRoleId(), user.getMenuId(),
                            "004".equals(statusCode) ? statusCode : user.getCurrentState(), detailAlias);
                    sql.append(workFlowExistsSql);
                    FRightSqlDTO rightDto = this.ebankDataRigth.getSqlBusiRightByJoin(user.getUserId(), user.getRoleId(), detailAlias, detailTable, menuType);
                    String rightSql = rightDto.getWhere_clause();
                    sql.append(rightSql);
                } else {
                    // 状态008不加数据权限，只关联工作流
                    try {
                        String workFlowExistsSql = workFlow.getTask008WithRightBySqlWithDetailTable(user.getUserId(), user.getRoleId(), user.getMenuId(), detailAlias);
                        sql.append(workFlowExistsSql);
                    } catch (Exception e) {
                        throw new RuntimeException("取工作流关联语句失败，查询失败！", e);
                    }
                }
            } else {
                FRightSqlDTO rightDto = this.ebankDataRigth.getSqlBusiRightByJoin(user.getUserId(), user.getRoleId(), detailAlias, detailTable, menuType);
                String rightSql = rightDto.getWhere_clause();
                sql.append(rightSql);
            }
            return sql;
        } catch (Exception e) {
            this.log.error(this.getClass().getName(), e.getMessage() + ExceptionUtils.getFullStackTrace(e));
            throw new RuntimeException("取工作流关联语句失败，查询失败！", e);
        }
    }

    private String getCustomField(String customField, String tableAlias, String ccidAlias) {
        customField = customField.replaceAll("#table#", tableAlias);
        customField = customField.replaceAll("#ccid#", ccidAlias);
        return customField;
    }

    private String checkName(String name) {
        if (name != null && !name.matches("[\\w.$#]*")) {
            throw new RuntimeException("参数格式不正确：" + name);
        }
        return name;
    }

    private String escapeLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * 页面查询条件：字符串常量改为参数（值依次放入args）；字段名后不能接括号或另一个字段名，左括号只能在开头、左括号或 and/or/not/in 之后
     */
    private String bindCondition(String condition, List args) {
        StringBuffer sql = new StringBuffer();
        Matcher token = CONDITION_TOKEN.matcher(condition);
        boolean lastName = false;
        boolean opens = true;
        for (int pos = 0; pos < condition.length(); pos = token.end()) {
            token.region(pos, condition.length());
            if (!token.lookingAt()) {
                throw new RuntimeException("参数格式不正确：" + condition);
            }
            String text = token.group();
            if (text.trim().length() == 0) {
                sql.append(text);
                continue;
            }
            String word = text.toLowerCase();
            boolean name = word.matches("[a-z_].*") && !CONDITION_WORDS.contains(word);
            if ("(".equals(text) ? !opens : (name && lastName)) {
                throw new RuntimeException("参数格式不正确：" + condition);
            }
            if (token.group(1) != null) {
                sql.append("?");
                args.add(token.group(1).replace("''", "'"));
            } else {
                sql.append(text);
            }
            lastName = name;
            opens = "(".equals(text) || CONDITION_OPENERS.contains(word);
        }
        return sql.toString();
    }

    public PageListBean queryByRequest(HttpServletRequest request, HttpServletResponse response) {
        WfUserContext.setRequest(request);
        List<String> viewIdList = new ArrayList<String>();
        // 显示的模板
        viewIdList.add(request.getParameter("tableViewId"));
        // 查询条件中的模板（有时会和显示的模板重复）
        viewIdList.add(request.getParameter("queryViewId"));
        // 查询条件
        WhereObject condition = new WhereObject();
        List conditionArgs = new ArrayList();
        condition.setSpecialSql(request.getParameter("condition") == null ? "" : bindCondition(request.getParameter("condition"), conditionArgs));
        // 获取请求分页参数 pageInfo:分页信息（每页记录数,当前页数）
        String pageInfo = request.getParameter("pageInfo");
        FPaginationDTO pageSet = new FPaginationDTO();
        if (request.getParameter("isDataTables") != null && "true".equals(request.getParameter("isDataTables"))) {
            String order = request.getParameter("order");
            if (order == null || order.matches("[\\w.,\\s]*")) {
                condition.addOrderBy(order);
            }
            int start = request.getParameter("start") == null ? 0 : Integer.parseInt(request.getParameter("start"), 10);
            int pageSize = request.getParameter("length") == null ? 0 : Integer.parseInt(request.getParameter("length"), 10);
            int pageno = (start / pageSize) + 1;
            try {
                pageSet.setPagecount(pageSize);
                pageSet.setCurrpage(pageno);
            } catch (NumberFormatException ex) {
            }
        } else {
            try {
                String[] pageArray = pageInfo.split(",");
                pageSet.setPagecount(Integer.parseInt(pageArray[0]));
                pageSet.setCurrpage(Integer.parseInt(pageArray[1]) + 1);
            } catch (NumberFormatException ex) {
            }
        }
        CurrentUser user = WfUserContext.getCurrentUser();
        QueryParameter param = new QueryParameter();
        // 是否明细查询
        param.setDetailQuery(new Boolean(true).toString().equalsIgnoreCase(request.getParameter("isDetailQuery")));
        param.setSetValue(new Boolean(true).toString().equalsIgnoreCase(request.getParameter("isSetValue")));
        param.setCondition(condition);
        param.setConditionArgs(conditionArgs.toArray());
        param.setPage(pageSet);
        param.setUser(user);
        param.setWorkFlowRelated((new Boolean(true).toString().equalsIgnoreCase(request.getParameter("isWorkFlowRelated"))));
        param.setQueryTable(checkName(request.getParameter("queryTable")));
        param.setDetailTable(checkName(request.getParameter("detailTable")));
        param.setRelationBillId(checkName(request.getParameter("relationBillId")));
        param.setStatus001Include004((new Boolean(true).toString().equalsIgnoreCase(request.getParameter("isStatus001Include004"))));
        param.setSetYear(escapeLiteral(request.getParameter("set_year")));
        param.setId(escapeLiteral(request.getParameter("id")));
        param.setFinanceCode(escapeLiteral(request.getParameter("finance_code")));
        try {
            return this.queryByView(param, viewIdList);
        } catch (Exception e) {
            this.log.error(this.getClass().getName(), e.getMessage() + ExceptionUtils.getFullStackTrace(e));
            throw new RuntimeException(e);
        }
    }

    /**
     * 处理明细表查询
     * 
     * @param request
     * @param response
     * @return
     */
    public XMLData doDetailQuery(HttpServletRequest request, HttpServletResponse response) {
        String relationBillId = checkName(request.getParameter("relationBillId"));
        String detailTable = checkName(request.getParameter("detailTable"));
        String pageinfo = request.getParameter("pageInfo");
        String[] pageArray = pageinfo.split(",");
        int pageIndex = Integer.parseInt(pageArray[1]) + 1;
        int pageRows = Integer.parseInt(pageArray[0]);
        String data = escapeLiteral(request.getParameter("id"));
        List conditionArgs = new ArrayList();
        String condition = request.getParameter("condition") == null ? "" : bindCondition(request.getParameter("condition"), conditionArgs);
        // 组装查詢sql
        StringBuffer sql = new StringBuffer();
        sql.append("select * from ").append(detailTable).append(" where ");
        sql.append(relationBillId);
        sql.append(" = '").append(data).append("'").append(condition);
        // 拼接分页信息
        String pageSql = "select b.* from (select p.*,rownum as num from (" + sql + ") p where rownum<=" + pageIndex * pageRows + ") b where b.num>" + ((pageIndex - 1) * pageRows);
        String countSql = "select count(1) from (" + sql + ")";
        XMLData returnData;
        try {
            returnData = this.findBySqlWithCount(pageSql, countSql, conditionArgs.toArray());
        } catch (Exception e) {
            this.log.error(this.getClass().getName(), e.getMessage() + ExceptionUtils.getFullStackTrace(e));
            return null;
        }

        return returnData;
    }

    /**
     * 根据明细主键获取明细信息列表(支持分页排序)
     * 
     * @param sql SQL语句
     * @param countSql 查询总记录数SQL语句
     * @return XMLData 记录信息{totalElements,dataDetail}
     */
    public XMLData findBySqlWithCount(String sql, String countSql, Object[] args) throws Exception {
        XMLData data = new XMLData();
        List rs = null;
        List count = null;
        int totalCount = 0;
        try {
            rs = this.generalDAO.findBySql(sql, args);

            if ((countSql != null) && (!countSql.equalsIgnoreCase(""))) {
                count = this.generalDAO.findBySql(countSql, args);
                if ((count != null) && (count.size() > 0)) {
                    totalCount = Integer.valueOf(((HashMap) count.get(0)).get("count(1)").toString());
                }
            }
            data.put("totalElements", "" + totalCount + "");
            data.put("dataDetail", rs);
        } catch (Exception e) {
            this.log.error(this.getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
            throw e;
        }
        return data;
    }

    /**
     * 获取工作流日志
     * 
     * @param id 主表或者明细表某行记录的ID
     * @param financeCode 机构编号
     * @param vtCode 单据代码
     * @param setYear 设置年度
     * @param statusCode 状态码
     * @return
     */
    public List findWorkFlowLog(String id, String financeCode, String vtCode, String setYear, String statusCode) {
        String workFlowentityId = getDetailList(id, setYear, vtCode, financeCode, statusCode);
        return this.eBankWorkFlowLogQueryBO.getWorkFlowLogList(workFlowentityId);
    }

    private String getDetailList(String id, String setYear, String vtCode, String finance_code, String statusCode) {

        EBankBillTypeParam param = EBankBillTypeParam.getTableParam(vtCode);
        String detailTable, mainTable, fieldName;

        // 非"确认"时，有来源单据的取来源单据的表参数
        if (!statusCode.equals(EBankConstants.work_status_confirm)) {
            String relationField[] = param.getVoucherSource();
            if (relationField != null) {
                EBankBillTypeParam paramSource = EBankBillTypeParam.getTableParam(relationField[0]);
                fieldName = ((String[]) paramSource.getRelatedField())[0];
                detailTable = paramSource.getDetailTable();
                mainTable = paramSource.getMainTable();
            } else {
                fieldName = ((String[]) param.getRelatedField())[0];
                detailTable = param.getDetailTable();
                mainTable = param.getMainTable();
            }
        } else {// "确认"
            fieldName = ((String[]) param.getRelatedField())[0];
            detailTable = param.getDetailTable();
            mainTable = param.getMainTable();
        }

        StringBuffer sql = new StringBuffer();
        List returnList = new ArrayList();
        // 5210、8207：先由明细取单据号，再从主表取工作流实体ID
        if ("5210".equals(vtCode) || "8207".equals(vtCode)) {
            StringBuffer midSql = new StringBuffer();
            midSql.append("select bill_no from ").append(detailTable).append(" where finance_code = ? and id=?");
            List midList = this.eBankBaseDAO.findBySql(midSql.toString(), new String[] { finance_code, id }, Integer.parseInt(setYear));

            sql.append("select work_flow_entity_id from ").append(mainTable).append(" where finance_code = ? and bill_no=? ");
            returnList = this.eBankBaseDAO.findBySql(sql.toString(), new String[] { finance_code, (String) ((Map) midList.get(0)).get("bill_no") }, Integer.parseInt(setYear));
        } else {
            sql.append("select work_flow_entity_id from ").append(detailTable).append(" where finance_code = ? and id=? ");
            returnList = this.eBankBaseDAO.findBySql(sql.toString(), new String[] { finance_code, id }, Integer.parseInt(setYear));
        }

        return (String) ((Map) returnList.get(0)).get("work_flow_entity_id");
    }

    @Override
    public StringBuffer getQueryStringBufferSql(QueryParameter param, String[] strings, String currentState) {
        return this.getSubQueryStringBuffer(param, strings, currentState);
    }
}
