package gov.df.fap.bean.workflow;

import gov.df.fap.bean.util.DTO;

/**
 * Stand-in for the platform's to-do item shown to a user: the menu that holds the work, its
 * module and system, the message type and the text that says what is waiting.
 */
public class FTaskItemDTO extends DTO {

	private static final long serialVersionUID = 1L;

	private String role_id;
	private String role_name;
	private String module_id;
	private String menu_id;
	private String menu_name;
	private String menu_url;
	private String sysapp;
	private String msg_type_code;
	private String msg_type_name;
	private String msg_type_name_local;
	private String task_content;
	private String operation_date;

	public String getRole_id() { return role_id; }
	public void setRole_id(String role_id) { this.role_id = role_id; }
	public String getRole_name() { return role_name; }
	public void setRole_name(String role_name) { this.role_name = role_name; }
	public String getModule_id() { return module_id; }
	public void setModule_id(String module_id) { this.module_id = module_id; }
	public String getMenu_id() { return menu_id; }
	public void setMenu_id(String menu_id) { this.menu_id = menu_id; }
	public String getMenu_name() { return menu_name; }
	public void setMenu_name(String menu_name) { this.menu_name = menu_name; }
	public String getMenu_url() { return menu_url; }
	public void setMenu_url(String menu_url) { this.menu_url = menu_url; }
	public String getSysapp() { return sysapp; }
	public void setSysapp(String sysapp) { this.sysapp = sysapp; }
	public String getMsg_type_code() { return msg_type_code; }
	public void setMsg_type_code(String msg_type_code) { this.msg_type_code = msg_type_code; }
	public String getMsg_type_name() { return msg_type_name; }
	public void setMsg_type_name(String msg_type_name) { this.msg_type_name = msg_type_name; }
	public String getMsg_type_name_local() { return msg_type_name_local; }
	public void setMsg_type_name_local(String msg_type_name_local) { this.msg_type_name_local = msg_type_name_local; }
	public String getTask_content() { return task_content; }
	public void setTask_content(String task_content) { this.task_content = task_content; }
	public String getOperation_date() { return operation_date; }
	public void setOperation_date(String operation_date) { this.operation_date = operation_date; }
}
