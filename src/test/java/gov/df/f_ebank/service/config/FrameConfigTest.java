/*
 * Exercises the parameter, finance-org and bank-org services through `call`, `value`, `rows` and
 * `jdbc`, asserting both returned values and table contents. Finance orgs are added through the
 * service, and that addition also creates their parameter rows. Bank orgs are tested as a tree of
 * a head bank and a branch. `codes` turns a list of org maps into a bracketed, comma-separated
 * list of chr_code values for short assertions.
 */
package gov.df.f_ebank.service.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import gov.df.fap.host.HostTestSupport;

import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * Parameters, finance orgs and their lists, and bank orgs, as the configuration pages use them.
 */
public class FrameConfigTest extends HostTestSupport {

	@Test
	public void savedParameterIsReadAfterTheCacheIsCleared() throws Throwable {
		// Adding the finance org is what creates its parameter rows. local_bank_name already has a
		// value right after, before anything is saved.
		call("EBankFinanceOrgManageBO", "insertFinanceOrg", "110000", "北京市财政局", "1", "BJ", "T1", "TO1", "000000", "0");
		assertEquals("示例银行", call("paramConfBO", "getEBankConfParam", "local_bank_name", "x", "110000"));
		// fieldDisptype "%" lists every parameter of the org, eight of them.
		Map grid = (Map) call("paramConfBO", "getGridData", "{\"financeCode\":\"110000\",\"fieldDisptype\":\"%\"}");
		assertEquals(8, ((List) grid.get("lsData")).size());
		// The parameter is addressed by its display name. The read that follows must return the
		// new value, so the earlier read cannot keep serving the old one.
		call("paramConfBO", "saveRecSql", "{\"chrName\":\"本行名称\",\"chrValue\":\"北京分行\",\"financeCode\":\"110000\"}");
		assertEquals("北京分行", call("paramConfBO", "getEBankConfParam", "local_bank_name", "x", "110000"));
		// An unknown key returns the default passed as the second argument.
		assertEquals("缺省", call("paramConfBO", "getEBankConfParam", "no_such_key", "缺省", "110000"));
	}

	@Test
	public void financeOrgLifecycle() throws Throwable {
		call("EBankFinanceOrgManageBO", "insertFinanceOrg", "120000", "天津市财政局", "1", "TJ", "T2", "TO2", "000000", "0");
		try {
			// Adding the same code twice throws an exception with the expected message.
			call("EBankFinanceOrgManageBO", "insertFinanceOrg", "120000", "重复", "1", "TJ", "T2", "TO2", "000000", "0");
			fail("an existing finance org was added again");
		} catch (Exception e) {
			assertEquals("该财政机构已经存在!", e.getMessage());
		}
		call("EBankFinanceOrgManageBO", "modifyFinanceOrg", "120000", "天津财政", "1", "TJ", "T2", "TO2", "1");
		assertEquals("天津财政", call("EBankFinanceOrgManageBO", "queryFinanceName", "120000"));
		// The status calls return different counts: 11 for the change to 1, 1 for the change back
		// to 0, and 0 when 0 is set again.
		assertEquals(11, call("EBankFinanceOrgManageBO", "modifyFinanceOrgStatus", "120000", "1"));
		assertEquals(1, call("EBankFinanceOrgManageBO", "modifyFinanceOrgStatus", "120000", "0"));
		assertEquals(0, call("EBankFinanceOrgManageBO", "modifyFinanceOrgStatus", "120000", "0"));
		// With status 0 the org no longer appears in the unfiltered org list.
		assertTrue(codes(call("eBankConfBO", "getFinanceOrgData")).indexOf("120000") < 0);
		// Deleting the org removes its parameter rows as well as the org row.
		call("EBankFinanceOrgManageBO", "deleteFinanceOrg", "120000");
		assertEquals(0, rows("select * from ebank_conf_param where finance_code = '120000'").size());
		assertEquals(0, rows("select * from ebank_finance_org where chr_code = '120000'").size());
	}

	@Test
	public void bankUserSeesOnlyTheFinanceOrgsOfItsAccounts() throws Throwable {
		call("EBankFinanceOrgManageBO", "insertFinanceOrg", "130000", "河北省财政厅", "1", "HE", "T3", "TO3", "000000", "0");
		call("EBankFinanceOrgManageBO", "insertFinanceOrg", "140000", "山西省财政厅", "1", "SX", "T4", "TO4", "000000", "0");
		// Sets up user U13 of belong type 119 with a right to one account, and that account
		// belongs to finance org 130000.
		jdbc().update("insert into ebank_bank_org (chr_id, chr_code, chr_name) values ('B13', 'B13', '河北网点')");
		jdbc().update("insert into sys_usermanage (user_id, user_code, belong_type, belong_org, set_year) values ('U13', 'u13', '119', 'B13', '2026')");
		jdbc().update("insert into ebank_account (chr_id, account_no, account_type, finance_code) values ('A13', '13001', '11', '130000')");
		jdbc().update("insert into ebank_user_right (user_id, account_id, account_no, account_type) values ('U13', 'A13', '13001', '11')");
		String all = codes(call("eBankConfBO", "getFinanceOrgData"));
		assertTrue(all.contains("130000") && all.contains("140000"));
		// Filtering by userId narrows the list to the finance orgs of the user's accounts, here
		// exactly one.
		assertEquals("[130000]", codes(call("eBankConfBO", "getFinanceOrgData", "{\"userId\":\"U13\"}")));
		assertEquals(String.valueOf(java.util.Calendar.getInstance().get(java.util.Calendar.YEAR)),
				((Map) ((List) call("eBankConfBO", "getSetYear")).get(0)).get("set_year"));
	}

	@Test
	public void deletingABankMovesItsChildrenUpAndKeepsBanksWithAccounts() throws Throwable {
		// A successful save reports "success" under result.
		assertEquals("success", ((Map) call("EBankManageBO", "saveOrUpdateBankInfo",
				"{\"editType\":\"add\",\"chrCode\":\"901\",\"chrName\":\"总行\",\"orgCode\":\"H\",\"banktype\":\"1\"}")).get("result"));
		String head = (String) value("select chr_id from ebank_bank_org where chr_code = '901'");
		// On add, chrId names the parent bank, so the branch is created under the head bank.
		call("EBankManageBO", "saveOrUpdateBankInfo",
				"{\"editType\":\"add\",\"chrCode\":\"901001\",\"chrName\":\"分行\",\"orgCode\":\"F\",\"banktype\":\"2\",\"chrId\":\"" + head + "\"}");
		// A duplicate code reports "fail" instead of throwing.
		Map duplicate = (Map) call("EBankManageBO", "saveOrUpdateBankInfo",
				"{\"editType\":\"add\",\"chrCode\":\"901001\",\"chrName\":\"重复\",\"orgCode\":\"F\",\"banktype\":\"2\"}");
		assertEquals("fail", duplicate.get("result"));
		String branch = (String) value("select chr_id from ebank_bank_org where chr_code = '901001'");
		// MODIFY finds the bank by chrId; this call only renames it.
		call("EBankManageBO", "saveOrUpdateBankInfo",
				"{\"editType\":\"MODIFY\",\"chrCode\":\"901001\",\"chrName\":\"分行营业部\",\"orgCode\":\"F\",\"banktype\":\"2\",\"chrId\":\"" + branch + "\"}");
		// This account refers to the branch by code, not by id.
		jdbc().update("insert into ebank_account (chr_id, account_no, bank_code) values ('A901', '901001', '901001')");
		// Changing the branch code to 901002 must also rewrite bank_code on that account.
		call("EBankManageBO", "saveOrUpdateBankInfo",
				"{\"editType\":\"MODIFY\",\"chrCode\":\"901002\",\"chrName\":\"分行营业部\",\"orgCode\":\"F\",\"banktype\":\"2\",\"chrId\":\"" + branch + "\"}");
		assertEquals("901002", value("select bank_code from ebank_account where chr_id = 'A901'"));
		// A bank that still has accounts cannot be deleted. The service throws a RuntimeException
		// with the expected message.
		try {
			call("EBankManageBO", "delElebankInfo", "\"" + branch + "\"");
			fail("a bank with accounts was deleted");
		} catch (RuntimeException e) {
			assertEquals("该银行机构已维护账户信息，不能删除！", e.getMessage());
		}
		// Deleting the head bank keeps the branch, which loses its parent and becomes a root with
		// a null parent_id.
		call("EBankManageBO", "delElebankInfo", "\"" + head + "\"");
		Map row = rows("select chr_name, parent_id from ebank_bank_org where chr_id = ?", branch).get(0);
		// Row keys come back in upper case, as the database names the columns.
		assertEquals("分行营业部", row.get("CHR_NAME"));
		assertEquals(null, row.get("PARENT_ID"));
		assertEquals(0, rows("select * from ebank_bank_org where chr_id = ?", head).size());
	}

	private static String codes(Object orgs) {
		StringBuffer codes = new StringBuffer("[");
		for (Object org : (List) orgs) {
			// A comma is added only once the buffer holds more than the opening bracket, so the
			// output is "[a,b]", and an empty list gives "[]".
			codes.append(codes.length() > 1 ? "," : "").append(((Map) org).get("chr_code"));
		}
		return codes.append("]").toString();
	}
}
