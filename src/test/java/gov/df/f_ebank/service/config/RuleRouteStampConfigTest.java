/*
 * Exercises the configuration services end to end on the test host. Bill combine rules and balance
 * control types are added, refused as duplicates, read back with formatted fields, modified and
 * deleted. Routes are added for finance orgs, and one live EBankRounterFilter is checked to
 * forward by whatever the route table holds at each moment. Stamps are placed on menu address
 * positions and granted to a user, then taken away again. Each test uses its own finance code
 * (360000, 370000, 380000/380001, 390000, 300000), so the rows of one test stay out of the lists
 * read by another.
 */
package gov.df.f_ebank.service.config;

import static gov.df.f_ebank.service.config.AccountUserConfigTest.j;
import static gov.df.f_ebank.service.config.AccountUserConfigTest.obj;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import gov.df.f_ebank.service.common.filter.EBankRounterFilter;
import gov.df.fap.host.HostTestSupport;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Bill combine rules, balance control types, routes as the router filter follows them, stamp
 * placement on menus and stamp authorisation.
 */
public class RuleRouteStampConfigTest extends HostTestSupport {

	/**
	 * Two field rows: an element field with rule 3-3 and level -1, and a plain field (is_ele 0)
	 * whose rule and level are null.
	 */
	private static final String FIELDS = "[{'chr_id':'F1','ele_code':'EN','ele_name':'预算单位','ele_rule':'3-3','level_num':'-1','is_ele':'1'},"
			+ "{'chr_id':'F2','ele_code':'pay_account_no','ele_name':'付款账号','ele_rule':null,'level_num':null,'is_ele':'0'}]";

	@Test
	public void billCombineRuleLifecycle() throws Throwable {
		// The field list goes in as parsed JSON through j, while the duplicate below passes a bare
		// "[]" string.
		Map saved = (Map) call("EBankBillRuleBO", "saveOrUpdateBillRuleInfo", obj("editType", "add", "bill_combine_code", "5201",
				"bill_combine_name", "支付合单", "financeCode", "360000", "field", j(FIELDS)));
		assertEquals("success", saved.get("result"));
		// The same code 5201 under 360000 is refused with result "fail", even though its name and
		// fields differ.
		Map duplicate = (Map) call("EBankBillRuleBO", "saveOrUpdateBillRuleInfo", obj("editType", "add", "bill_combine_code", "5201",
				"bill_combine_name", "重复", "financeCode", "360000", "field", "[]"));
		assertEquals("fail", duplicate.get("result"));
		List types = (List) call("EBankBillRuleBO", "loadAllBillInfo", "360000");
		// Exactly one type is expected, so 360000 must hold no other bill rule in the host's data.
		assertEquals(1, types.size());
		Map type = (Map) types.get(0);
		List fields = (List) type.get("billCombineFieldList");
		// An element field is shown as name(code), and its level -1 comes back as the bottom-level
		// label.
		assertEquals("预算单位(EN)", ((Map) fields.get(0)).get("name"));
		assertEquals("底级", ((Map) fields.get(0)).get("num"));
		// The plain field keeps its bare name, and its null rule stays null.
		assertEquals("付款账号", ((Map) fields.get(1)).get("name"));
		assertNull(((Map) fields.get(1)).get("ele_rule"));

		String id = (String) type.get("chr_id");
		// The modify is keyed by chr_id and replaces the whole field list, so F1 and F2 are gone
		// and only PK is left, as the next check of one field shows.
		call("EBankBillRuleBO", "saveOrUpdateBillRuleInfo", obj("editType", "modify", "chr_id", id, "bill_combine_code", "5201",
				"bill_combine_name", "支付合单改", "financeCode", "360000", "field", j("[{'chr_id':'F3','ele_code':'PK','ele_name':'支付方式','ele_rule':null,'level_num':'2','is_ele':'1'}]")));
		List byType = (List) call("EBankBillRuleBO", "getCombineTypeDTOByType", "5201", "360000");
		assertEquals(1, byType.size());
		assertEquals("PK", ((Map) byType.get(0)).get("ele_code"));
		call("EBankBillRuleBO", "delBillInfo", id);
		assertEquals(0, ((List) call("EBankBillRuleBO", "loadAllBillInfo", "360000")).size());
		// After the delete, a lookup by type does not return empty; it throws a RuntimeException
		// whose message names the code 5201.
		try {
			call("EBankBillRuleBO", "getCombineTypeDTOByType", "5201", "360000");
			fail("a deleted rule was found");
		} catch (RuntimeException e) {
			assertEquals("没有维护类型为5201 凭证的合单规则请管理员维护", e.getMessage());
		}
	}

	@Test
	public void balanceControlTypeLifecycle() throws Throwable {
		String fields = "[{'chr_id':'BF1','ele_code':'EN','ele_name':'预算单位','ele_rule':'3-3','level_num':'0'},"
				+ "{'chr_id':'BF2','ele_code':'BS','ele_name':'功能科目','ele_rule':null,'level_num':'2'}]";
		// This is the same add/duplicate/modify/delete cycle as for bill rules, but on balance
		// types of finance org 370000.
		assertEquals("success", ((Map) call("ebankBalanceConfBO", "saveOrUpdateBalanceConfInfo", obj("editType", "add",
				"bill_type_code", "01", "bill_type_name", "直接支付额度", "financeCode", "370000", "field", j(fields)))).get("result"));
		Map duplicate = (Map) call("ebankBalanceConfBO", "saveOrUpdateBalanceConfInfo", obj("editType", "add",
				"bill_type_code", "01", "bill_type_name", "重复", "financeCode", "370000", "field", "[]"));
		// Here a duplicate code is reported through "reason" rather than only "result".
		assertEquals("新增失败，主单编号已经存在！", duplicate.get("reason"));
		Map type = (Map) ((List) call("ebankBalanceConfBO", "loadAllBalanceConfInfo", "370000")).get(0);
		// show_name is the code and the name joined by one space.
		assertEquals("01 直接支付额度", type.get("show_name"));
		// The list key is read as the service spells it, and level_num '2' of the second field is
		// shown as "2级".
		assertEquals("2级", ((Map) ((List) type.get("banlanceConfFieldList")).get(1)).get("num"));

		String id = (String) type.get("chr_id");
		call("ebankBalanceConfBO", "saveOrUpdateBalanceConfInfo", obj("editType", "modify", "chr_id", id, "bill_type_code", "01",
				"bill_type_name", "额度改", "financeCode", "370000", "field", j("[{'chr_id':'BF3','ele_code':'PK','ele_name':'支付方式','ele_rule':null,'level_num':'-2'}]")));
		List byType = (List) call("ebankBalanceConfBO", "getBalanceFieldDTOByType", "01", "370000");
		assertEquals(1, byType.size());
		assertEquals("PK", ((Map) byType.get(0)).get("ele_code"));
		call("ebankBalanceConfBO", "delBalanceConfInfo", id);
		// The field rows of the type are checked straight in the table, so the delete is shown to
		// take them along too.
		assertEquals(0, rows("select * from ebank_balance_conf_field where type_id = ?", id).size());
		assertEquals(0, ((List) call("ebankBalanceConfBO", "loadAllBalanceConfInfo", "370000")).size());
	}

	@Test
	public void routerFilterFollowsRoutesAddedChangedAndDeleted() throws Throwable {
		// The filter is initialised once, before any route exists; the later checks pass only if
		// it reads the current routes on each request.
		EBankRounterFilter filter = new EBankRounterFilter();
		filter.init(new MockFilterConfig());
		call("eBankRouteConfigBO", "insertRouteInfo", "支付", "/pay53.do", "/ah/pay53.do", "380000", "");
		call("eBankRouteConfigBO", "insertRouteInfo", "清算", "/clear53.do", "/ah/clear53.do", "380000", "");
		// The same source path has a separate target for 380001, which is read back below next to
		// 380000's target.
		call("eBankRouteConfigBO", "insertRouteInfo", "支付", "/pay53.do", "/sc/pay53.do", "380001", "");
		try {
			// A second route with the same name, path and finance org is refused with an
			// exception, even though its target differs.
			call("eBankRouteConfigBO", "insertRouteInfo", "支付", "/pay53.do", "/other.do", "380000", "");
			fail("a route was added twice");
		} catch (Exception e) {
			assertEquals("该路由信息已经存在!", e.getMessage());
		}
		// forward always sends finance_code 380000, so it gets 380000's target, not 380001's.
		assertEquals("/ah/pay53.do", forward(filter, "/pay53.do"));
		call("eBankRouteConfigBO", "modifyRouteInfo", "支付", "/pay53.do", "/ah/pay53b.do", "380000", "改");
		// The same filter instance picks up the modified target without being initialised again.
		assertEquals("/ah/pay53b.do", forward(filter, "/pay53.do"));
		assertEquals("/ah/pay53b.do", call("eBankRouteConfigBO", "getRounteByFinance", "/pay53.do", "380000"));
		assertEquals("/sc/pay53.do", call("eBankRouteConfigBO", "getRounteByFinance", "/pay53.do", "380001"));
		call("eBankRouteConfigBO", "deleteRouteInfo", "清算", "/clear53.do", "380000");
		// Once the route is deleted, nothing is forwarded and the helper returns null.
		assertNull(forward(filter, "/clear53.do"));
		assertTrue(call("eBankRouteConfigBO", "getAllRouteInfo").toString().contains("/ah/pay53b.do"));
	}

	/** Where the filter forwards a page's .do request of finance org 380000 (null: passed on). */
	private static String forward(EBankRounterFilter filter, String path) throws Exception {
		// The constructor fills only the request URI, so the servlet path is set as well.
		MockHttpServletRequest request = new MockHttpServletRequest("POST", path);
		request.setServletPath(path);
		request.addParameter("finance_code", "380000");
		MockHttpServletResponse response = new MockHttpServletResponse();
		// MockFilterChain only records the call; a forwarded URL is set on the mock response only
		// when the filter forwards through a request dispatcher.
		filter.doFilter(request, response, new MockFilterChain());
		return response.getForwardedUrl();
	}

	@Test
	public void stampsArePlacedOnMenuPositionsOfAuthorisedUsers() throws Throwable {
		// Seeds one menu, two stamps and four address rows of 390000: 5401, its two children
		// 540101 and 540102, and an unrelated 8202.
		jdbc().update("insert into sys_menu (menu_id, menu_code, menu_name) values ('M54', '1190054', '签章发送')");
		jdbc().update("insert into ebank_stamp (chr_id, chr_code, chr_name, finance_code) values ('S541', 'S1', '财政章', '390000'), ('S542', 'S2', '银行章', '390000')");
		jdbc().update("insert into ebank_billtypeaddr (chr_id, chr_code, chr_name, finance_code) values ('A540', '5401', '凭证', '390000'), "
				+ "('A541', '540101', '财政位置', '390000'), ('A542', '540102', '银行位置', '390000'), ('A549', '8202', '其它', '390000')");
		assertEquals(1, call("EBankStampMenuBO", "insert", j("{'menu_id':'M54','addr_chr_code':'5401','btn_id':null,'menu_name':'签章发送'}")));
		// Inserting the same menu, address and button again is expected to return 2, where the
		// first insert returned 1.
		assertEquals(2, call("EBankStampMenuBO", "insert", j("{'menu_id':'M54','addr_chr_code':'5401','btn_id':null}")));
		assertTrue(call("EBankStampMenuBO", "getSysMenu").toString().contains("1190054"));
		assertTrue(call("EBankStampConfBO", "getMenus").toString().contains("chr_id=M54"));
		Map addr = (Map) call("EBankStampConfBO", "getAddrByMenuIdFinance", "M54", "390000", "");
		// Three addresses come back, matching the three codes that start with 5401; 8202 is left
		// out.
		assertEquals(3, ((List) addr.get("addrList")).size());
		// The o-prefixed keys find the existing row (M54, 5401, no button), which is moved to
		// address 540101 with button B1.
		assertEquals(1, call("EBankStampMenuBO", "update", j("{'menu_id':'M54','addr_chr_code':'540101','btn_id':'B1','omenu_id':'M54','oaddr_chr_code':'5401','obtn_id':null}")));
		// The old keys now name the moved row, so this update changes only menu_name.
		assertEquals(1, call("EBankStampMenuBO", "update", j("{'menu_id':'M54','addr_chr_code':'540101','btn_id':'B1','menu_name':'签章','omenu_id':'M54','oaddr_chr_code':'540101','obtn_id':'B1'}")));
		addr = (Map) call("EBankStampConfBO", "getAddrByMenuIdFinance", "M54", "390000", "B1");
		// With button B1, the first address is the 540101 position.
		assertEquals("财政位置", ((Map) ((List) addr.get("addrList")).get(0)).get("chr_name"));

		assertEquals(1, ((Map) call("EBankStampConfBO", "updateMenuAddrStampFinance", "M54", "A541", "S541", "390000", "true")).get("count"));
		call("EBankStampConfBO", "updateMenuAddrStampFinance", "M54", "A542", "S542", "390000", "true");
		// Placing the same stamp on the same position again returns no count, so a placement is
		// stored only once.
		assertNull(((Map) call("EBankStampConfBO", "updateMenuAddrStampFinance", "M54", "A542", "S542", "390000", "true")).get("count"));
		assertEquals("S541", ((Map) ((List) ((Map) call("EBankStampConfBO", "getStampByMenuAddr", "M54", "A541", "390000")).get("StampList")).get(0)).get("chr_id"));
		// An empty address id gives result "fail1" instead of a stamp list.
		assertEquals("fail1", ((Map) call("EBankStampConfBO", "getStampByMenuAddr", "M54", "", "390000")).get("result"));

		Map grant = (Map) call("EBankStampAuthBO", "updateStampUserFinance", obj("userId", "U54", "flag", "true",
				"stampidAndFinance", j("[{'stampId':'S541','financeCode':'390000'},{'stampId':'S542','financeCode':'390000'}]")));
		assertEquals("success", grant.get("result"));
		// An empty user id is refused with a reason message.
		assertEquals("请选择用户！", ((Map) call("EBankStampAuthBO", "updateStampUserFinance", obj("userId", "", "stampidAndFinance", "[]"))).get("reason"));
		List placed = (List) call("EBankStampConfBO", "getStampAndAddrByMenuId", "M54", "390000", "U54", "5401");
		// Both stamps are placed and granted to U54, so both come back, with S1 first.
		assertEquals(2, placed.size());
		assertEquals("S1", ((Map) placed.get(0)).get("stamp_no"));

		call("EBankStampAuthBO", "updateStampUserFinance", obj("userId", "U54", "flag", "false", "stampidAndFinance", j("[{'stampId':'S542','financeCode':'390000'}]")));
		call("EBankStampConfBO", "updateMenuAddrStampFinance", "M54", "A541", "S541", "390000", "false");
		// S541 is still granted but no longer placed, and S542 is placed but no longer granted, so
		// neither shows; a stamp needs both a placement and a grant.
		assertEquals(0, ((List) call("EBankStampConfBO", "getStampAndAddrByMenuId", "M54", "390000", "U54", "5401")).size());
		// The delete uses the row's current key, the one set by the earlier update.
		assertEquals(1, call("EBankStampMenuBO", "delete", j("{'menu_id':'M54','addr_chr_code':'540101','btn_id':'B1'}")));
	}

	@Test
	public void stampAuthorisationListsUsersStampsAndFinanceOrgs() throws Throwable {
		// Org, stamp and grant are written straight to the tables, so the list services are
		// checked without the grant service.
		jdbc().update("insert into ebank_finance_org (chr_code, chr_name, enabled) values ('300000', '授权财政', '1')");
		jdbc().update("insert into ebank_stamp (chr_id, chr_code, chr_name, finance_code) values ('S551', 'S1', '授权章', '300000')");
		jdbc().update("insert into ebank_conf_stamp_user (user_id, stamp_id, finance_code) values ('U0001', 'S551', '300000')");
		// U0001 comes from the host's user data; the grant row above refers to it.
		assertTrue(call("EBankStampAuthBO", "findUsers", "{}").toString().contains("guid=U0001"));
		// The stamp list is checked for the finance org's code under the key chr_id.
		assertTrue(call("EBankStampAuthBO", "findStamps", "{}").toString().contains("chr_id=300000"));
		assertTrue(call("EBankStampAuthBO", "findFinances", "{}").toString().contains("授权财政"));
		assertTrue(call("EBankStampAuthBO", "getStampsByUser", obj("userId", "U0001")).toString().contains("授权章"));
		List stamps = (List) ((Map) call("EBankStampAuthBO", "getStampsByFinance", obj("financeCode", "300000"))).get("stampList");
		// Only the one stamp seeded for 300000 belongs to that finance org.
		assertEquals(1, stamps.size());
	}
}
