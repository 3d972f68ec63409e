/*
 * Pairs one page of query results with its pagination object. Both are final references stored as
 * given, so later changes to the passed list or page object show through.
 */
package gov.df.f_ebank.bean.query;

import gov.df.fap.bean.util.FPaginationDTO;

import java.util.List;

/**
 * 分页查询结果：分页信息及本页数据
 */
public class PageListBean {

	private final FPaginationDTO page;

	private final List list;

	public PageListBean(FPaginationDTO page, List list) {
		this.page = page;
		this.list = list;
	}

	/** 分页信息（当前页、每页记录数、总记录数） */
	public FPaginationDTO getPage() {
		return page;
	}

	/** 本页数据 */
	public List getList() {
		return list;
	}
}
