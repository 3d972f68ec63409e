package gov.df.fap.bean.util;

import java.io.Serializable;

/**
 * Stand-in for the platform's page of a query: which page (from 1; 0 for all rows), how many
 * rows a page has, and the number of rows the whole query has.
 */
public class FPaginationDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private int currpage;
	private int pagecount;
	private int totalrows;

	public int getCurrpage() { return currpage; }
	public void setCurrpage(int currpage) { this.currpage = currpage; }
	/** Rows per page. */
	public int getPagecount() { return pagecount; }
	public void setPagecount(int pagecount) { this.pagecount = pagecount; }
	public int getTotalrows() { return totalrows; }
	public void setTotalrows(int totalrows) { this.totalrows = totalrows; }
}
