package gov.df.f_ebank.bean.query;

import gov.df.fap.bean.util.FPaginationDTO;
import gov.df.fap.util.web.CurrentUser;
import gov.df.fap.util.where.WhereObject;

/**
 * 页面查询参数：查询的表、条件、分页、用户及查询方式
 */
public class QueryParameter {

	/** 当前用户（菜单、角色、当前状态） */
	private CurrentUser user;

	/** 查询条件 */
	private WhereObject condition;

	/** 查询条件中字符串常量的参数值 */
	private Object[] conditionArgs;

	/** 分页信息 */
	private FPaginationDTO page;

	/** 查询的字段（视图定义的字段） */
	private String[] columns;

	/** 查询的主表 */
	private String queryTable;

	/** 关联的明细表 */
	private String detailTable;

	/** 明细表关联主表的字段 */
	private String relationBillId;

	/** 主表主键字段；明细查询时为所属单据的主键值 */
	private String id;

	/** 业务年度 */
	private String setYear;

	/** 财政机构编码 */
	private String financeCode;

	/** 是否明细查询 */
	private boolean detailQuery;

	/** 是否关联工作流 */
	private boolean workFlowRelated;

	/** 状态001时是否同时查询004的数据 */
	private boolean status001Include004;

	/** 页面的 isSetValue 参数 */
	private boolean setValue;

	public CurrentUser getUser() {
		return user;
	}

	public void setUser(CurrentUser user) {
		this.user = user;
	}

	public Object[] getConditionArgs() {
		return conditionArgs;
	}

	public void setConditionArgs(Object[] conditionArgs) {
		this.conditionArgs = conditionArgs;
	}

	public WhereObject getCondition() {
		return condition;
	}

	public void setCondition(WhereObject condition) {
		this.condition = condition;
	}

	public FPaginationDTO getPage() {
		return page;
	}

	public void setPage(FPaginationDTO page) {
		this.page = page;
	}

	public String[] getColumns() {
		return columns;
	}

	public void setColumns(String[] columns) {
		this.columns = columns;
	}

	public String getQueryTable() {
		return queryTable;
	}

	public void setQueryTable(String queryTable) {
		this.queryTable = queryTable;
	}

	public String getDetailTable() {
		return detailTable;
	}

	public void setDetailTable(String detailTable) {
		this.detailTable = detailTable;
	}

	public String getRelationBillId() {
		return relationBillId;
	}

	public void setRelationBillId(String relationBillId) {
		this.relationBillId = relationBillId;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getSetYear() {
		return setYear;
	}

	public void setSetYear(String setYear) {
		this.setYear = setYear;
	}

	public String getFinanceCode() {
		return financeCode;
	}

	public void setFinanceCode(String financeCode) {
		this.financeCode = financeCode;
	}

	public boolean isDetailQuery() {
		return detailQuery;
	}

	public void setDetailQuery(boolean detailQuery) {
		this.detailQuery = detailQuery;
	}

	public boolean isWorkFlowRelated() {
		return workFlowRelated;
	}

	public void setWorkFlowRelated(boolean workFlowRelated) {
		this.workFlowRelated = workFlowRelated;
	}

	public boolean isStatus001Include004() {
		return status001Include004;
	}

	public void setStatus001Include004(boolean status001Include004) {
		this.status001Include004 = status001Include004;
	}

	public void setSetValue(boolean setValue) {
		this.setValue = setValue;
	}
}
