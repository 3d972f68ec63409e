/*
 * Checks payee bank number upkeep and collection application entry for finance org 812000. The
 * tests call named business objects through the shared call helper, then read the results back
 * with the rows, value and node helpers from the database and the workflow tables. The class setup
 * registers the org and a two-step EBANK_COLL_BILL flow before any test runs, and the collection
 * test relies on that flow to put its bill at node N8121. Each test inserts rows under its own
 * keys.
 */
package gov.df.f_ebank.service.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import gov.df.f_ebank.bean.query.PageListBean;

import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Payee bank numbers (provinces, cities, clearing banks and their branches, entered on bills and
 * remembered per payee account) and collection applications entered and deleted.
 */
public class PayeeBankCollectionTest extends PayTestSupport {

	private static final String F = "812000";

	@BeforeClass
	public static void financeOrgAndFlow() throws Throwable {
		financeOrg(F);
		flow("812", "EBANK_COLL_BILL", 2);
	}

	@Test
	public void branchBanksAreMaintainedLookedUpAndEnteredOnBills() throws Throwable {
		call("EBankInputPayeeBankNoBO", "savePayeeBank", "81", "省81", "8101", "市8101", "812", "清算行812", "812001", "支行一");
		call("EBankInputPayeeBankNoBO", "savePayeeBank", "81", "省81", "8102", "市8102", "812", "清算行812", "812002", "支行二");
		// Saving branch 812002 a second time under a new name updates it rather than adding a row:
		// the checks below find one province, one clearing bank and one branch in city 8102,
		// carrying the latest name.
		call("EBankInputPayeeBankNoBO", "savePayeeBank", "81", "省81", "8102", "市8102", "812", "清算行812", "812002", "支行二改");
		assertEquals(1, rows("select * from ebank_province where province_code = '81'").size());
		// Two cities, because the three saves use city codes 8101, 8102 and 8102 again.
		assertEquals(2, ((List) call("EBankInputPayeeBankNoBO", "getBankCity", "81")).size());
		assertEquals(1, rows("select * from ebank_bankleitzahl where bankleitzahl_no = '812'").size());
		// Only at least one is asserted, because getBankleitzahl takes no filter and may also
		// return clearing banks saved by other tests.
		assertTrue(((List) call("EBankInputPayeeBankNoBO", "getBankleitzahl")).size() >= 1);
		// The first argument is a JSON-quoted SQL fragment that narrows the list to city 8102. The
		// second asks for page 1 of 10 rows, and the third orders the rows by united_bank_no.
		PageListBean branches = (PageListBean) call("EBankInputPayeeBankNoBO", "getPayeeBankNoList", "\" and city_code = '8102'\"",
				"{\"currpage\":1,\"pagecount\":10}", "united_bank_no");
		assertEquals(1, branches.getPage().getTotalrows());
		assertEquals("支行二改", ((Map) branches.getList().get(0)).get("united_bank_name"));

		bill(F, "N81-1", null, "Z812", 10);
		call("EBankInputPayeeBankNoBO", "inputBillPayeeBankNo", "N81-1", F, "812002", "支行二改", "PA812", YEAR);
		// Entering the same number for the same payee account twice must leave only one remembered
		// row for PA812.
		call("EBankInputPayeeBankNoBO", "inputBillPayeeBankNo", "N81-1", F, "812002", "支行二改", "PA812", YEAR);
		assertEquals("812002", value("select payee_bank_no from ebank_pay_bill where id = 'N81-1'"));
		assertEquals(1, rows("select * from ebank_payee_bank_no_catch where payee_account_no = 'PA812'").size());
		call("EBankInputPayeeBankNoBO", "deletePayeeBank", "812001");
		assertEquals(0, rows("select * from ebank_united_bank where united_bank_no = '812001'").size());
	}

	@Test
	public void collectionApplicationsAreNumberedEnteredAndDeleted() throws Throwable {
		String user = user(F, "M8121", "");
		// Two identical calls must yield consecutive bill numbers that both start with 2401. The
		// second bill's workflow entity id is built as "2401" + its id + "812000".
		call("EBankPayCollectionBO", "inputCollectionBill", "[{\"finance_code\":\"" + F + "\"}]", YEAR, "2401", user);
		call("EBankPayCollectionBO", "inputCollectionBill", "[{\"finance_code\":\"" + F + "\"}]", YEAR, "2401", user);
		List<Map<String, Object>> bills = rows("select * from ebank_coll_bill where finance_code = ? order by bill_no", F);
		assertEquals(2, bills.size());
		String first = (String) bills.get(0).get("bill_no");
		String second = (String) bills.get(1).get("bill_no");
		assertTrue(first, first.startsWith("2401") && Long.parseLong(second) == Long.parseLong(first) + 1);
		String entity = (String) bills.get(1).get("work_flow_entity_id");
		assertEquals("2401" + bills.get(1).get("id") + F, entity);
		assertEquals("N8121", node(entity));

		// Deleting by bill number leaves one bill, removes the current workflow item and records
		// DELETE in the ended tasks.
		call("EBankPayCollectionBO", "doCollectionBillDelete", second, F, YEAR, user);
		assertEquals(1, rows("select * from ebank_coll_bill where finance_code = ?", F).size());
		assertNull(node(entity));
		assertEquals("DELETE", value("select action_type from sys_wf_end_tasks where entity_id = ?", entity));
	}
}
