package gov.df.fap.bean.workflow;

import gov.df.fap.bean.util.DTO;

/**
 * Stand-in for the platform's workflow log entry as the task summary uses it: a menu (of a
 * module and system) with the number of bills and of detail rows in one workflow status.
 */
public class FWFLogDTO extends DTO {

	private static final long serialVersionUID = 1L;

	private String module_id;
	private String module_name;
	private String menu_id;
	private String menu_name;
	private String sys_id;
	private String URL;
	private String status_code;
	private String status_name;
	/** The number of bills, as text. */
	private String num;
	/** The number of detail rows, as text. */
	private String detailNum;
	private String operation_date;

	public String getModule_id() { return module_id; }
	public void setModule_id(String module_id) { this.module_id = module_id; }
	public String getModule_name() { return module_name; }
	public void setModule_name(String module_name) { this.module_name = module_name; }
	public String getMenu_id() { return menu_id; }
	public void setMenu_id(String menu_id) { this.menu_id = menu_id; }
	public String getMenu_name() { return menu_name; }
	public void setMenu_name(String menu_name) { this.menu_name = menu_name; }
	public String getSys_id() { return sys_id; }
	public void setSys_id(String sys_id) { this.sys_id = sys_id; }
	public String getURL() { return URL; }
	public void setURL(String URL) { this.URL = URL; }
	public String getStatus_code() { return status_code; }
	public void setStatus_code(String status_code) { this.status_code = status_code; }
	public String getStatus_name() { return status_name; }
	public void setStatus_name(String status_name) { this.status_name = status_name; }
	public String getNum() { return num; }
	public void setNum(String num) { this.num = num; }
	public String getDetailNum() { return detailNum; }
	public void setDetailNum(String detailNum) { this.detailNum = detailNum; }
	public String getOperation_date() { return operation_date; }
	public void setOperation_date(String operation_date) { this.operation_date = operation_date; }
}
