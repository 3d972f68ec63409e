/*
 * Drives the account, relation, user and data-right services through `call`, `value`, `rows` and
 * `jdbc`, then checks the returned maps and the table rows each step leaves. `obj` and `j` build
 * the JSON requests. `bank`, `bankUser` and `addAccounts` set up a bank org, a user of belong type
 * 119 bound to it, and accounts under its bank code. The order of these calls matters, because a
 * user's account rights are checked for accounts added both before and after the user exists. Each
 * test works with its own bank code and account-number range.
 */
package gov.df.f_ebank.service.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import gov.df.fap.bean.rule.dto.FRightSqlDTO;
import gov.df.fap.host.EBankHost;
import gov.df.fap.host.HostTestSupport;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

/**
 * Finance accounts, account relations, users and their account rights, as the configuration
 * pages use them; the data-right SQL that follows a bank user's accounts.
 */
public class AccountUserConfigTest extends HostTestSupport {

	/** A JSON object of the key/value pairs. */
	static String obj(String... pairs) {
		// Arguments are read two at a time as key then value, so obj("a","1","b","2") gives an
		// object with a=1 and b=2. An odd count reads past the array end and throws
		// ArrayIndexOutOfBoundsException.
		JSONObject json = new JSONObject();
		for (int i = 0; i < pairs.length; i += 2) {
			json.put(pairs[i], pairs[i + 1]);
		}
		return json.toString();
	}

	/** JSON written with ' for ". */
	static String j(String text) {
		// Every single quote becomes a double quote, so {'a':'1'} becomes {"a":"1"}. A value that
		// itself holds an apostrophe cannot be written with this helper.
		return text.replace('\'', '"');
	}

	private static String bank(String code) throws Throwable {
		// Adds the bank with a name derived from its code, then reads back the chr_id the service
		// assigned by looking it up by that code.
		call("EBankManageBO", "saveOrUpdateBankInfo", j("{'editType':'add','chrCode':'" + code + "','chrName':'网点" + code + "','orgCode':'X','banktype':'1'}"));
		return (String) value("select chr_id from ebank_bank_org where chr_code = ?", code);
	}

	private static String bankUser(String userCode, String bankId, String bankCode, String roleMessage) throws Throwable {
		// The bank id is passed both as belong_org and as org_id, and rule RU35 is always set.
		// roleMessage is forwarded as given, and an empty string means no roles.
		Map result = (Map) call("EBankUserConfigService", "addUser", obj("isNew", "1", "user_code", userCode, "user_name", "柜员" + userCode,
				"belong_type", "119", "belong_org", bankId, "belong_org_code", bankCode, "enabled", "1", "org_id", bankId, "ruleId", "RU35",
				"roleMessage", roleMessage));
		// A flag other than "1" fails the test here, before the new user id is read back by user
		// code.
		assertEquals("1", result.get("flag"));
		return (String) value("select user_id from sys_usermanage where user_code = ?", userCode);
	}

	private static void addAccounts(String rows) throws Throwable {
		// Only new rows are sent, with upd_rows an empty array; the rows text is single-quoted
		// JSON converted by `j`.
		call("financeAcctManageBO", "updateRecSql", obj("upd_rows", "[]", "new_rows", j(rows)));
	}

	private static String account(String no) {
		return (String) value("select chr_id from ebank_account where account_no = ?", no);
	}

	@Test
	public void bankUsersGetRightsToTheAccountsOfTheirBank() throws Throwable {
		// The user is created while the bank has no accounts, so every right counted later comes
		// from adding accounts afterwards.
		String bankId = bank("835");
		String user = bankUser("u835", bankId, "835", "");
		addAccounts("[{'account_no':'35001','account_name':'零余额','account_type':'11','bank_code':'835','bank_name':'网点835','finance_code':'350000','account_type_name':'零余额账户'},"
				+ "{'account_no':'35002','account_name':'清算','account_type':'21','bank_code':'835','bank_name':'网点835','finance_code':'350000'}]");
		// The accounts carry types 11 and 21, yet both are returned for type 001, so that code
		// selects both kinds.
		assertEquals(2, ((List) ((Map) call("financeAcctManageBO", "getAccountType", obj("account_type", "001"))).get("lsData")).size());
		assertTrue(call("financeAcctManageBO", "getBankTree", "{}").toString().contains("show_name=网点835 835"));
		assertTrue(call("financeAcctManageBO", "getGridData", obj("account_type", "001")).toString().contains("account_no=35002"));
		// Both the finance code and the account type are passed as plain arguments here rather
		// than as JSON.
		List grid = (List) ((Map) call("financeAcctManageBO", "getAccount", "350000", "001")).get("lsData");
		assertEquals(2, grid.size());
		// account_type_name was sent only with the first row, and it must come back on the first
		// grid row.
		assertEquals("零余额账户", ((Map) grid.get(0)).get("account_type_name"));
		// The two accounts added after the user was created each gave the user one right row under
		// its bank.
		assertEquals(2, rows("select * from ebank_user_right where user_id = ? and bank_org = ?", user, bankId).size());
		// A null account_name and a missing bank_name are accepted on insert.
		addAccounts("[{'account_no':'35003','account_name':null,'account_type':'12','bank_code':'835','finance_code':'350000'},"
				+ "{'account_no':'35004','account_type':'31','bank_code':'835','finance_code':'350000'}]");
		assertEquals("12", value("select account_type from ebank_user_right where user_id = ? and account_no = '35003'", user));
		// Four accounts now exist but only three rights are expected. The type 12 account 35003
		// has one, so the type 31 account 35004 received none.
		assertEquals(3, rows("select * from ebank_user_right where user_id = ?", user).size());

		String id = account("35001");
		// This is the update path: new_rows is empty and the row is found by chr_id. The new
		// account name must also reach the user's right row.
		call("financeAcctManageBO", "updateRecSql", obj("new_rows", "[]", "upd_rows",
				j("[{'chr_id':'" + id + "','account_no':'35001','account_name':'零余额户','account_type':'11','bank_code':'835','bank_name':'网点835'}]")));
		assertEquals("零余额户", value("select account_name from ebank_user_right where account_id = ? and user_id = ?", id, user));

		// The returned count is 1 for one id, and deleting the account also removes its right
		// rows.
		assertEquals(1, call("financeAcctManageBO", "delRecSql", obj("chr_ids", id)));
		assertEquals(0, rows("select * from ebank_user_right where account_id = ?", id).size());
		assertEquals(0, rows("select * from ebank_account where chr_id = ?", id).size());
	}

	@Test
	public void relationsAreReplacedAndARelatedAccountCannotBeDeleted() throws Throwable {
		// The returned id is unused, but the bank must exist for the accounts under code 836.
		bank("836");
		addAccounts("[{'account_no':'36001','account_type':'11','bank_code':'836','finance_code':'360000'},"
				+ "{'account_no':'36002','account_type':'21','bank_code':'836','finance_code':'360000'},"
				+ "{'account_no':'36003','account_type':'31','bank_code':'836','finance_code':'360000'}]");
		String balance = account("36001"), clear = account("36002"), agent = account("36003");
		// qsSelectStr and hkSelectStr map account ids to "1". This first save relates the clearing
		// account and the agent account to the balance account.
		call("accountRelationBO", "updateRecSql", obj("balance_account_id", balance, "balance_account_no", "36001",
				"qsSelectStr", "{\"" + clear + "\":\"1\"}", "hkSelectStr", "{\"" + agent + "\":\"1\"}"));
		// This second save leaves out the agent account. The empty result for type 003 below shows
		// that a save replaces the earlier relations instead of adding to them.
		call("accountRelationBO", "updateRecSql", obj("balance_account_id", balance, "balance_account_no", "36001",
				"qsSelectStr", "{\"" + clear + "\":\"1\"}", "hkSelectStr", "{}"));
		assertEquals(0, ((List) ((Map) call("accountRelationBO", "getAccountRelationData",
				obj("relation_account_type", "003", "balance_account_id", balance))).get("lsData")).size());
		List related = (List) ((Map) call("accountRelationBO", "getAccountRelationData",
				obj("relation_account_type", "001", "balance_account_id", balance))).get("lsData");
		assertEquals("36002", ((Map) related.get(0)).get("account_no"));
		// Builds "account_no=status;" for each row, for example "36002=1;36001=null;". The related
		// account is marked 1, while the balance account itself is listed with a null status.
		String status = "";
		for (Object row : (List) ((Map) call("accountRelationBO", "getAccountData", obj("account_type", "001", "balance_account_id", balance))).get("lsData")) {
			status += ((Map) row).get("account_no") + "=" + ((Map) row).get("status") + ";";
		}
		assertTrue(status, status.contains("36002=1;") && status.contains("36001=null;"));

		// Renumbering the balance account to 36009 must be copied into every relation row that
		// points to it.
		call("financeAcctManageBO", "updateRecSql", obj("new_rows", "[]", "upd_rows",
				j("[{'chr_id':'" + balance + "','account_no':'36009','account_type':'11','bank_code':'836'}]")));
		assertEquals("36009", value("select distinct balance_account_no from ebank_account_relation where balance_account_id = ?", balance));
		// A related account cannot be deleted. The service throws a RuntimeException with the
		// expected message, and the account row stays in place.
		try {
			call("financeAcctManageBO", "delRecSql", obj("chr_ids", clear));
			fail("a related account was deleted");
		} catch (RuntimeException e) {
			assertEquals("账户id已应用不能删除", e.getMessage());
		}
		assertEquals(1, rows("select * from ebank_account where chr_id = ?", clear).size());
	}

	@Test
	public void userIsAddedLoadedReplacedLockedAndDeleted() throws Throwable {
		// RU35 must exist in sys_rule so that initMessage can return its code and name joined by a
		// space.
		jdbc().update("insert into sys_rule (rule_id, rule_code, rule_name, right_type) values ('RU35', '035', '全部', '0')");
		String bankId = bank("837");
		addAccounts("[{'account_no':'37001','account_type':'11','bank_code':'837','finance_code':'370000'}]");
		// roleMessage maps role R0001 to rule RU35 with Check set to 1.
		String user = bankUser("u837", bankId, "837", j("{'R0001':{'Check':'1','id':'RU35','roleName':'系统管理员'}}"));
		// The account was added before this user existed, so creating the user also grants rights
		// to the bank's existing accounts.
		assertEquals("37001", value("select account_no from ebank_user_right where user_id = ?", user));
		// Reusing the user code with isNew 1 is rejected with a message rather than a flag.
		Map again = (Map) call("EBankUserConfigService", "addUser", obj("isNew", "1", "user_code", "u837", "belong_type", "119"));
		assertEquals("已经存在相同的用户编码", again.get("message"));

		Map loaded = (Map) call("EBankUserConfigService", "initMessage", obj("user_id", user, "belontype", "119", "belonorg", bankId));
		assertEquals("RU35", ((Map) ((List) loaded.get("roleinfo")).get(0)).get("rule_id"));
		assertEquals("035 全部", loaded.get("rule_name"));
		assertEquals("网点837", ((Map) ((List) loaded.get("dataorg")).get(0)).get("chr_name"));
		assertEquals(bankId, ((Map) ((List) loaded.get("userOrglist")).get(0)).get("org_id"));

		// With isNew 0 the user is updated by user_id. An empty roleMessage removes all of the
		// user's role-rule rows.
		Map replaced = (Map) call("EBankUserConfigService", "addUser", obj("isNew", "0", "user_id", user, "user_code", "u837",
				"user_name", "改名", "belong_type", "001", "roleMessage", ""));
		assertEquals("1", replaced.get("flag"));
		assertEquals("改名", value("select user_name from sys_usermanage where user_id = ?", user));
		assertEquals(0, rows("select * from sys_user_role_rule where user_id = ?", user).size());

		// num counts the users that were locked. is_ever_locked is compared as text through
		// toString.
		assertEquals(1, ((Map) call("EBankUserConfigService", "locked", obj("user_id", user))).get("num"));
		assertEquals("1", value("select is_ever_locked from sys_usermanage where user_id = ?", user).toString());
		call("EBankUserConfigService", "unlocked", obj("user_id", user));
		assertEquals("0", value("select is_ever_locked from sys_usermanage where user_id = ?", user).toString());
		// Deleting the user also removes the user's account rights.
		call("EBankUserConfigService", "deleteUser", obj("user_id", user));
		assertEquals(0, rows("select * from sys_usermanage where user_id = ?", user).size());
		assertEquals(0, rows("select * from ebank_user_right where user_id = ?", user).size());
	}

	@Test
	public void treeRolesAndGridOfTheLoggedInYear() throws Throwable {
		// Inserts nothing, so each expected entry must already be present before the test runs.
		Map tree = (Map) call("EBankUserConfigService", "usertree", "{}");
		assertTrue(tree.get("dataDetail").toString().contains("119 银行网点"));
		assertEquals("BANK", ((Map) tree.get("orgtype")).get("119"));
		assertTrue(call("EBankUserConfigService", "findrole", "{}").toString().contains("001 系统管理员"));
		assertTrue(call("EBankUserConfigService", "usergridForMysql", "{}").toString().contains("U0001"));
	}

	@Test
	public void initMessageReadsTheAgencyOfAnAgencyUser() throws Throwable {
		// The agency row is stored with the current calendar year as set_year, so initMessage has
		// to find it for the running year.
		String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
		jdbc().update("insert into ma_ele_agencymb (chr_id, chr_code, chr_name, set_year) values ('AG38', '038', '预算单位', ?)", year);
		// No user exists with the id "none"; the data org is still read from belonorg for belong
		// type 009.
		Map loaded = (Map) call("EBankUserConfigService", "initMessage", obj("user_id", "none", "belontype", "009", "belonorg", "AG38"));
		assertEquals("预算单位", ((Map) ((List) loaded.get("dataorg")).get(0)).get("chr_name"));
	}

	@Test
	public void dataRightFollowsTheAccountsOfABankUser() throws Throwable {
		// The new-year job runs first. The H2-style merge with key(rule_id) then inserts or
		// updates RU35, so it works whether the row exists or not.
		EBankHost.runJob("EBankInitNewYearJob", "", null);
		jdbc().update("merge into sys_rule (rule_id, rule_code, rule_name, right_type) key (rule_id) values ('RU35', '035', '全部', '0')");
		String bankId = bank("839");
		addAccounts("[{'account_no':'39001','account_type':'11','bank_code':'839','finance_code':'390000'},"
				+ "{'account_no':'39002','account_type':'12','bank_code':'839','finance_code':'390000'}]");
		String user = bankUser("u839", bankId, "839", j("{'R0001':{'Check':'1','id':'RU35','roleName':'x'}}"));
		// For menu type 0 the clause restricts pay_account_no to the user's two accounts. Menu
		// type 2 yields a clause that matches nothing. Unknown user U39X also gets 1=0, followed
		// by 1=1.
		assertEquals(" and ((a.pay_account_no in ('39001','39002')) )", right(user, "0"));
		assertEquals(" and ( 1=0 )", right(user, "2"));
		assertEquals(" and 1=0  and 1=1 ", right("U39X", "0"));
	}

	private static String right(String user, String menuType) throws Throwable {
		// Asks for the rights of role R0001 on ebank_pay_detail under alias a, and keeps only the
		// where clause of the returned DTO.
		return ((FRightSqlDTO) call("EBankDataRightBO", "getSqlBusiRightByJoin", user, "R0001", "a", "ebank_pay_detail", menuType)).getWhere_clause();
	}
}
