package gov.df.f_ebank.service.common.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import gov.df.f_ebank.bean.domain.EBankPayVoucherBillDTO;
import gov.df.f_ebank.bean.domain.EBankPayVoucherDTO;
import gov.df.f_ebank.bean.query.PageListBean;
import gov.df.f_ebank.service.workflow.EBankWorkflowBO;
import gov.df.fap.host.EBankHost;
import gov.df.fap.host.HostTestSupport;
import gov.df.fap.service.util.sessionmanager.SessionUtil;
import gov.df.fap.util.web.CurrentUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Vouchers received into the workflow (as the receiving services do it), moved between the menus
 * of its nodes, and the grid query of a menu's page over them: bills or details in a state, paged,
 * a bill's details and the workflow log of a detail.
 */
public class DetailTableQueryTest extends HostTestSupport {

	private static final String YEAR = String.valueOf(SessionUtil.getCurrentUser().getSetYear());

	private static final String LOGGED_IN_MENU = SessionUtil.getCurrentUser().getMenuId();

	@BeforeClass
	public static void flowAndVouchers() throws Throwable {
		call("EBankFinanceOrgManageBO", "insertFinanceOrg", "610000", "陕西省财政厅", "1", "SN", "T61", "TO61", "000000", "0");
		jdbc().update("insert into sys_wf_flows (wf_id, wf_code, wf_table_name) values ('WF61', '119061', 'EBANK_PAY_DETAIL')");
		jdbc().update("insert into sys_wf_nodes (node_id, wf_id, node_name, to_node_id) values ('N61R', 'WF61', '接收', 'N61P'),"
				+ " ('N61P', 'WF61', '支付', 'N61C'), ('N61C', 'WF61', '清算', null)");
		jdbc().update("insert into sys_menu (menu_id, menu_code, menu_name, menu_parameter) values ('M61R', '119061001', '接收', '0'),"
				+ " ('M61P', '119061002', '支付', '0'), ('M61C', '119061003', '清算', '0')");
		jdbc().update("insert into sys_wf_module_node (module_id, node_id) values ('M61R', 'N61R'), ('M61P', 'N61P'), ('M61C', 'N61C')");
		jdbc().update("insert into sys_wf_role_node (role_id, node_id) values ('R0001', 'N61R'), ('R0001', 'N61P'), ('R0001', 'N61C')");
		jdbc().update("insert into sys_uidetail (ui_id, field_name, is_virtual_column, virtual_column_sql) values"
				+ " ('V61B', 'bill_no', 'false', null), ('V61B', 'pay_money', 'false', null), ('V61B', 'status', 'false', null),"
				+ " ('V61B', 'detail_num', 'true', '(select count(1) from ebank_pay_detail d where d.voucher_bill_id = #table#.id)'),"
				+ " ('V61D', 'voucher_no', 'false', null), ('V61D', 'pay_money', 'false', null)");
		for (int bill = 1; bill <= 2; bill++) {
			jdbc().update("insert into ebank_pay_bill (id, bill_no, vt_code, finance_code, set_year, pay_money) values (?, ?, '5201', '610000', ?, ?)",
					"6100" + bill, "B61-" + bill, YEAR, 100 * bill);
			for (int detail = 1; detail <= bill; detail++) {
				String id = "61" + bill + detail;
				jdbc().update("insert into ebank_pay_detail (id, voucher_no, vt_code, finance_code, set_year, pay_money, voucher_bill_id,"
						+ " voucher_bill_no, work_flow_entity_id) values (?, ?, '5201', '610000', ?, ?, ?, ?, ?)",
						id, "V" + id, YEAR, 100, "6100" + bill, "B61-" + bill, "5201" + id + "610000");
			}
		}
		// 接收：录入工作流后送下一岗（支付）
		List details = details("6111", "61001", "6121", "61002", "6122", "61002");
		workflow(user("M61R", "INPUT"), details);
		workflow(user("M61R", "NEXT"), details);
	}

	@After
	public void signInAgain() {
		SessionUtil.getCurrentUser().setMenuId(LOGGED_IN_MENU);
		SessionUtil.getCurrentUser().setCurrentState(null);
	}

	@Test
	public void gridQueryPagesTheBillsAndDetailsOfAMenuState() throws Throwable {
		PageListBean page = bills("M61P", "001", "1,0");
		assertEquals(2, page.getPage().getTotalrows());
		assertEquals(1, page.getList().size());
		Map first = (Map) page.getList().get(0);
		assertEquals("B61-2", first.get("bill_no"));
		assertEquals("2", first.get("detail_num"));
		assertEquals("001", first.get("status"));
		assertEquals("B61-1", ((Map) bills("M61P", "001", "1,1").getList().get(0)).get("bill_no"));
		assertEquals(0, bills("M61R", "001", "10,0").getPage().getTotalrows());
		assertEquals(2, bills("M61R", "002", "10,0").getPage().getTotalrows());
		assertEquals(3, detailsOf("M61P", "001", "000000").getPage().getTotalrows());
		PageListBean wholeRows = (PageListBean) call("detailTableQuery", "queryByRequest", "{\"tableViewId\":\"V61N\",\"queryViewId\":\"V61N\","
				+ "\"pageInfo\":\"10,0\",\"isWorkFlowRelated\":\"true\",\"queryTable\":\"ebank_pay_bill\",\"detailTable\":\"ebank_pay_detail\","
				+ "\"relationBillId\":\"voucher_bill_id\",\"set_year\":\"" + YEAR + "\",\"finance_code\":\"610000\",\"menuid\":\"M61P\",\"status_code\":\"001\"}");
		assertEquals(2, wholeRows.getPage().getTotalrows());
		PageListBean conditioned = (PageListBean) call("detailTableQuery", "queryByRequest", "{\"tableViewId\":\"V61B\",\"queryViewId\":\"V61B\","
				+ "\"pageInfo\":\"10,0\",\"isWorkFlowRelated\":\"true\",\"queryTable\":\"ebank_pay_bill\",\"detailTable\":\"ebank_pay_detail\","
				+ "\"relationBillId\":\"voucher_bill_id\",\"set_year\":\"" + YEAR + "\",\"finance_code\":\"610000\",\"menuid\":\"M61P\",\"status_code\":\"001\","
				+ "\"condition\":\"bill_no like 'B61-%' and pay_money < 150\"}");
		assertEquals("B61-1", ((Map) conditioned.getList().get(0)).get("bill_no"));
		assertEquals(1, conditioned.getPage().getTotalrows());

		Map billDetails = (Map) call("detailTableQuery", "doDetailQuery",
				"{\"relationBillId\":\"voucher_bill_id\",\"detailTable\":\"ebank_pay_detail\",\"pageInfo\":\"10,0\",\"id\":\"61002\"}");
		assertEquals("2", billDetails.get("totalElements"));
		assertEquals(2, ((List) billDetails.get("dataDetail")).size());

		List log = (List) call("detailTableQuery", "findWorkFlowLog", "6111", "610000", "5201", YEAR, "001");
		assertEquals(2, log.size());
		assertEquals("接收", ((Map) log.get(1)).get("current_node"));
		assertEquals("支付", ((Map) log.get(1)).get("next_node"));
	}

	@Test
	public void workflowMovesRecordsOnlyFromWhereTheyWait() throws Throwable {
		jdbc().update("insert into ebank_pay_detail (id, voucher_no, vt_code, finance_code, set_year, pay_money, voucher_bill_id,"
				+ " work_flow_entity_id) values ('6131', 'V6131', '5201', '610000', ?, 5, '61003', '52016131610000')", YEAR);
		List detail = details("6131", "61003");
		workflow(user("M61R", "INPUT"), detail);
		PageListBean handledAndWaiting = detailsOf("M61R", "008", "610000");
		assertEquals(4, handledAndWaiting.getList().size());
		assertEquals(4, handledAndWaiting.getPage().getTotalrows());
		refused(user("M61R", "INPUT"), detail, "已在工作流中");
		refused(user("M61P", "NEXT"), detail, "不在本岗待办中");
		refused(user("M61R", "BACK"), detail, "第一岗");
		workflow(user("M61R", "NEXT"), detail);
		refused(user("M61R", "NEXT"), detail, "不在本岗待办中");
		workflow(user("M61R", "RECALL"), detail);
		assertEquals("N61R", value("select node_id from sys_wf_current_item where entity_id = '52016131610000'"));
		workflow(user("M61R", "NEXT"), detail);
		workflow(user("M61P", "BACK"), detail);
		assertEquals(1, detailsOf("M61R", "004", "610000").getPage().getTotalrows());
		PageListBean toDoAndBack = detailsOf("M61R", "001", "610000");
		assertEquals(1, toDoAndBack.getList().size());
		assertEquals(1, toDoAndBack.getPage().getTotalrows());
		workflow(user("M61R", "NEXT"), detail);
		workflow(user("M61P", "NEXT"), detail);
		refused(user("M61R", "RECALL"), detail, "不能撤销");
		workflow(user("M61C", "NEXT"), detail);
		assertEquals(0, rows("select * from sys_wf_current_item where entity_id = '52016131610000'").size());
		assertEquals("NEXT", value("select action_type from sys_wf_end_tasks where entity_id = '52016131610000'"));
		refused(user("M61C", "NEXT"), detail, "不在本岗待办中");
	}

	@Test
	public void aBillIsMovedWithItsDetailsAndAnUnconfiguredMenuIsRefused() throws Throwable {
		EBankPayVoucherBillDTO bill = new EBankPayVoucherBillDTO();
		bill.setId("61002");
		bill.setDetails(details("6121", "61002", "6122", "61002"));
		CurrentUser user = user("M61P", "NEXT");
		workflow(user, Arrays.asList(new Object[] { bill }));
		assertEquals(2, rows("select * from sys_wf_current_item where node_id = 'N61C' and bill_id = '61002'").size());
		user.setActionType("RECALL");
		workflow(user, Arrays.asList(new Object[] { bill }));
		refused(user("M61X", "NEXT"), details("6111", "61001"), "没有节点");
	}

	private static PageListBean bills(String menu, String status, String pageInfo) throws Throwable {
		return (PageListBean) call("detailTableQuery", "queryByRequest", "{\"tableViewId\":\"V61B\",\"queryViewId\":\"V61B\","
				+ "\"pageInfo\":\"" + pageInfo + "\",\"isWorkFlowRelated\":\"true\",\"queryTable\":\"ebank_pay_bill\","
				+ "\"detailTable\":\"ebank_pay_detail\",\"relationBillId\":\"voucher_bill_id\",\"set_year\":\"" + YEAR
				+ "\",\"finance_code\":\"610000\",\"menuid\":\"" + menu + "\",\"status_code\":\"" + status + "\"}");
	}

	/** Details of a menu's page in a state (a 001 page lists those sent back, 004, too). */
	private static PageListBean detailsOf(String menu, String status, String financeCode) throws Throwable {
		return (PageListBean) call("detailTableQuery", "queryByRequest", "{\"tableViewId\":\"V61D\",\"queryViewId\":\"V61D\","
				+ "\"pageInfo\":\"10,0\",\"isDetailQuery\":\"true\",\"isStatus001Include004\":\"true\",\"isWorkFlowRelated\":\"true\",\"queryTable\":\"ebank_pay_detail\","
				+ "\"detailTable\":\"ebank_pay_detail\",\"relationBillId\":\"voucher_bill_id\",\"set_year\":\"" + YEAR
				+ "\",\"finance_code\":\"" + financeCode + "\",\"menuid\":\"" + menu + "\",\"status_code\":\"" + status + "\"}");
	}

	/** Details by pairs of id and bill id, as the receiving services build them. */
	private static List details(String... idsAndBills) {
		List details = new ArrayList();
		for (int i = 0; i < idsAndBills.length; i += 2) {
			EBankPayVoucherDTO detail = new EBankPayVoucherDTO();
			detail.setId(idsAndBills[i]);
			detail.setVou_bill_id(idsAndBills[i + 1]);
			detail.setWork_flow_entity_id("5201" + idsAndBills[i] + "610000");
			details.add(detail);
		}
		return details;
	}

	private static CurrentUser user(String menu, String action) {
		CurrentUser user = (CurrentUser) SessionUtil.getCurrentUser().clone();
		user.setMenuId(menu);
		user.setActionType(action);
		user.setOperationName(action);
		return user;
	}

	private static void workflow(CurrentUser user, List data) {
		assertTrue(EBankHost.start().getBean(EBankWorkflowBO.class).doWorkFlow(user, "", data).size() > 0);
	}

	private static void refused(CurrentUser user, List data, String reason) {
		try {
			workflow(user, data);
			fail(user.getActionType() + " at " + user.getMenuId() + " was done");
		} catch (RuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(reason));
		}
	}
}
