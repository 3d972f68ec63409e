package gov.df.f_ebank.service.taskService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import gov.df.f_ebank.bean.domain.EBankPayVoucherDTO;
import gov.df.f_ebank.service.workflow.EBankWorkflowBO;
import gov.df.fap.bean.workflow.FTaskItemDTO;
import gov.df.fap.host.EBankHost;
import gov.df.fap.host.HostTestSupport;
import gov.df.fap.service.util.sessionmanager.SessionUtil;
import gov.df.fap.util.web.CurrentUser;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The pending-task summary of a user and role: bills put through the workflow of two menus, one
 * sent back, counted per menu and status; and the admin's over the receiving flows of data.sql.
 */
public class TaskServiceTest extends HostTestSupport {

	private static final String YEAR = String.valueOf(SessionUtil.getCurrentUser().getSetYear());

	@BeforeClass
	public static void billsInTheWorkflow() throws Throwable {
		jdbc().update("insert into sys_role (role_id, role_name, set_year, rg_code) values ('R2501', '支付岗', ?, '000000')", YEAR);
		jdbc().update("insert into sys_usermanage (user_id, user_code, belong_type, set_year) values ('U2501', 'u2501', '001', ?),"
				+ " ('U2502', 'u2502', '119', ?)", YEAR, YEAR);
		jdbc().update("insert into sys_user_role_rule (user_id, role_id, rule_id) values ('U2501', 'R2501', 'RULE0001'), ('U2502', 'R2501', 'RULE0001')");
		jdbc().update("insert into sys_menu (menu_id, menu_name, url, menu_parameter, user_sys_id) values"
				+ " ('M2501', '支付审核', '/check.do', '0', '119'), ('M2502', '支付复核', '/recheck.do', '0', '119')");
		jdbc().update("insert into sys_role_menu (role_id, menu_id) values ('R2501', 'M2501'), ('R2501', 'M2502')");
		jdbc().update("insert into sys_wf_flows (wf_id, wf_code, wf_table_name) values ('WF25', '119025', 'EBANK_PAY_DETAIL')");
		jdbc().update("insert into sys_wf_nodes (node_id, wf_id, node_name, to_node_id) values ('N25A', 'WF25', '审核', 'N25B'), ('N25B', 'WF25', '复核', null)");
		jdbc().update("insert into sys_wf_module_node (module_id, node_id, rg_code, set_year) values ('M2501', 'N25A', '000000', ?), ('M2502', 'N25B', '000000', ?)", YEAR, YEAR);
		jdbc().update("insert into sys_wf_role_node (role_id, node_id, rg_code, set_year) values ('R2501', 'N25A', '000000', ?), ('R2501', 'N25B', '000000', ?)", YEAR, YEAR);
		call("EBankFinanceOrgManageBO", "insertFinanceOrg", "250000", "测试财政", "1", "T25", "T25", "TO25", "000000", "0");
		List all = new ArrayList();
		String[] idsAndBills = { "D2501", "B2501", "D2502", "B2501", "D2503", "B2502", "D2504", "B2503" };
		for (int i = 0; i < idsAndBills.length; i += 2) {
			jdbc().update("insert into ebank_pay_detail (id, finance_code, set_year, voucher_bill_id, work_flow_entity_id) values (?, '250000', ?, ?, ?)",
					idsAndBills[i], YEAR, idsAndBills[i + 1], "E" + idsAndBills[i]);
			jdbc().update("insert into ebank_pay_bill (id, finance_code, set_year) select ?, '250000', ? from dual"
					+ " where not exists (select 1 from ebank_pay_bill where id = ?)", idsAndBills[i + 1], YEAR, idsAndBills[i + 1]);
			EBankPayVoucherDTO detail = new EBankPayVoucherDTO();
			detail.setId(idsAndBills[i]);
			detail.setVou_bill_id(idsAndBills[i + 1]);
			detail.setWork_flow_entity_id("E" + idsAndBills[i]);
			all.add(detail);
		}
		workflow("M2501", "INPUT", all);
		workflow("M2501", "NEXT", all.subList(2, 4));
		workflow("M2502", "BACK", all.subList(3, 4));
	}

	@Test
	public void tasksPerMenuCountUntreatedAndReturnedBillsAndDetails() throws Throwable {
		List tasks = (List) call("ebank_taskService", "findTasks", "U2501", "R2501", "000000", YEAR);
		assertEquals(2, tasks.size());
		assertEquals("M2501", task(tasks, 0).getMenu_id());
		assertEquals("未处理 ：主单 1 条，   明细  2 条 ；被退回 ：主单 1 条，   明细  1 条 ", task(tasks, 0).getTask_content());
		assertEquals("支付岗", task(tasks, 0).getRole_name());
		assertEquals("/recheck.do", task(tasks, 1).getMenu_url());
		assertEquals("未处理 ：主单 1 条，   明细  1 条 ", task(tasks, 1).getTask_content());
	}

	@Test
	public void bankUsersCountByTheMenusRulesOverTheBusinessTables() throws Throwable {
		jdbc().update("insert into ebank_menu_table_relation values ('M2501', '1', 'ebank_pay_bill', 'ebank_pay_detail', 'id', 'voucher_bill_id'),"
				+ " ('M2502', '2', null, null, null, null)");
		try {
			List tasks = (List) call("ebank_taskService", "findTasks", "U2502", "R2501", "000000", YEAR);
			assertEquals("未处理 ：主单 1 条，   明细  2 条 ；被退回 ：主单 1 条，   明细  1 条 ", task(tasks, 0).getTask_content());
			assertEquals("未处理 ：明细  1 条 ", task(tasks, 1).getTask_content());
			// 4: the bills of the menu, and the details counted over the bills in status 1
			jdbc().update("update ebank_menu_table_relation set data_type = '4', main_table = 'ebank_pay_detail', detail_table = 'ebank_pay_bill',"
					+ " main_table_id = 'id', relation_id = 'voucher_bill_id' where menu_id = 'M2502'");
			jdbc().update("update ebank_pay_bill set bill_status = '1' where id = 'B2502'");
			tasks = (List) call("ebank_taskService", "findTasks", "U2502", "R2501", "000000", YEAR);
			assertEquals("未处理 ：主单 1 条，   明细  1 条 ", task(tasks, 1).getTask_content());
			// a teller whose bank has no accounts of any finance org has nothing to do
			jdbc().update("insert into ebank_bank_org (chr_id, chr_code, chr_name) values ('BK25', 'B25', '网点')");
			jdbc().update("insert into sys_usermanage (user_id, user_code, belong_type, belong_org, set_year) values ('U2503', 'u2503', '119', 'BK25', ?)", YEAR);
			assertTrue(((List) call("ebank_taskService", "findTasks", "U2503", "R2501", "000000", YEAR)).isEmpty());
		} finally {
			jdbc().update("delete from ebank_menu_table_relation where menu_id in ('M2501', 'M2502')");
		}
	}

	@Test
	public void theShippedReceivingFlowsAreCountedForTheAdmin() throws Throwable {
		call("workFlowBO", "doBatchDetailProcessInputObj", "119003001001", "R0001", "INPUT", "录入", YEAR, "\"\"", "EBANK_PAY_DETAIL",
				"[{\"work_flow_entity_id\":\"E2505\",\"vou_bill_id\":\"B2505\"}]", "false", "true");
		List tasks = (List) call("ebank_taskService", "findTasks", "U0001", "R0001", "000000", YEAR);
		String received = null;
		for (int i = 0; i < tasks.size(); i++) {
			received = "119003001001".equals(task(tasks, i).getMenu_id()) ? task(tasks, i).getTask_content() : received;
		}
		assertEquals("未处理 ：主单 1 条，   明细  1 条 ", received);
	}

	@Test
	public void noRegionIsRefusedAndTheSwitchTurnsTheSummaryOff() throws Throwable {
		try {
			call("ebank_taskService", "findTasks", "U2501", "R2501", "", YEAR);
			fail("tasks without a region");
		} catch (Exception e) {
			assertEquals("待办区划为空!", e.getMessage());
		}
		jdbc().update("insert into sys_userpara (chr_code, chr_value) values ('switch_all_task', '0')");
		try {
			assertTrue(((List) call("ebank_taskService", "findTasks", "U2501", "R2501", "000000", YEAR)).isEmpty());
		} finally {
			jdbc().update("delete from sys_userpara where chr_code = 'switch_all_task'");
		}
	}

	private static FTaskItemDTO task(List tasks, int i) {
		return (FTaskItemDTO) tasks.get(i);
	}

	private static void workflow(String menu, String action, List details) {
		CurrentUser user = (CurrentUser) SessionUtil.getCurrentUser().clone();
		user.setRoleId("R2501");
		user.setMenuId(menu);
		user.setActionType(action);
		EBankHost.start().getBean(EBankWorkflowBO.class).doWorkFlow(user, "", new ArrayList(details));
	}
}
