/*
 * Runs the new-year service and checks what it leaves behind: year-suffixed copies of the
 * configured tables, a sys_year row for the year, set_year moved on for last year's rows, and on
 * the first of January a copy of the workflow's ended tasks in a table of the previous year. The
 * job and the service are each run twice, so the asserts also show that a second run is accepted
 * and does not copy the same data again. The first of January comes from a static mock of
 * DateHandler that fakes just one call.
 */
package gov.df.f_ebank.service.initNewYear;

import static org.junit.Assert.assertEquals;

import gov.df.fap.host.EBankHost;
import gov.df.fap.host.HostTestSupport;
import gov.df.fap.util.date.DateHandler;

import org.junit.Test;
import org.mockito.MockedStatic;
import org.mockito.Mockito;

/**
 * The new-year job over the tables of needToconvertTableName and workFlowHistoryTable
 * (ebank-conf.properties); the first of January is given by the server's clock.
 */
public class EBankInitNewYearTest extends HostTestSupport {

	/**
	 * Computed at class load, before any static mock exists, so it comes from the real clock.
	 */
	private static final String YEAR = String.valueOf(DateHandler.getCurrentYear());

	@Test
	public void newYearJobCopiesTheTablesAddsTheYearAndMovesSetYearOn() throws Exception {
		// Removes this year's row, so the check below shows that the job writes it.
		jdbc().update("delete from sys_year where set_year = ?", YEAR);
		jdbc().update("insert into ebank_voucher_receive_log (id, finance_code, set_year, vt_code, voucher_no)"
				+ " values ('L2101', '210000', ?, '5201', 'V2101')", String.valueOf(Integer.parseInt(YEAR) - 1));
		// Run twice; the single-count asserts below show that the second run neither fails nor
		// makes further copies.
		EBankHost.runJob("EBankInitNewYearJob", "", null);
		EBankHost.runJob("EBankInitNewYearJob", "", null);
		// user_tables holds upper-case names; a count of 2 means both year tables exist.
		assertEquals(2, count("select count(*) from user_tables where table_name in (?, ?)",
				"EBANK_VOUCHER_RECEIVE_LOG_" + YEAR, "ASSP_INTERFACE_LOG_" + YEAR));
		assertEquals(YEAR + "年", value("select year_name from sys_year where set_year = ?", YEAR));
		// The row seeded with last year now carries this year.
		assertEquals(YEAR, value("select set_year from ebank_voucher_receive_log where id = 'L2101'"));
	}

	@Test
	public void onTheFirstOfJanuaryTheWorkflowHistoryIsCopiedAsideOnceWithIndexesAndComments() throws Throwable {
		jdbc().update("insert into sys_wf_end_tasks (task_id, entity_id, action_type) values (2101, 'E2101', 'NEXT')");
		// CALLS_REAL_METHODS keeps every other DateHandler method real, and a MockedStatic is
		// active only on the current thread until it is closed.
		MockedStatic<DateHandler> clock = Mockito.mockStatic(DateHandler.class, Mockito.CALLS_REAL_METHODS);
		try {
			// Only the call with 0 and "MMdd" is faked to return "0101"; other arguments still
			// reach the real method.
			clock.when(() -> DateHandler.getDateFromNow(0, "MMdd")).thenReturn("0101");
			call("eBankInitNewYearBO", "doEBankInitNewYear", YEAR);
			// A task added between the two runs checks that the second run on the same day does
			// not copy again.
			jdbc().update("insert into sys_wf_end_tasks (task_id, entity_id, action_type) values (2102, 'E2102', 'NEXT')");
			call("eBankInitNewYearBO", "doEBankInitNewYear", YEAR);
		} finally {
			// Closing the mock restores the real DateHandler; a static mock left open would make a
			// later mockStatic of the class fail on this thread.
			clock.close();
		}
		String backup = "sys_wf_end_tasks_" + (Integer.parseInt(YEAR) - 1);
		assertEquals(1, count("select count(*) from " + backup + " where entity_id = 'E2101'"));
		// E2102 came after the first copy, so it is not in the backup.
		assertEquals(0, count("select count(*) from " + backup + " where entity_id = 'E2102'"));
		// The live table is left with one of the two tasks.
		assertEquals(1, count("select count(*) from sys_wf_end_tasks where entity_id in ('E2101', 'E2102')"));
		assertEquals(1, count("select count(*) from information_schema.indexes where index_name = ?", "IDX_RECEIVE_LOG_" + YEAR));
		assertEquals("凭证库接口日志", value("select remarks from information_schema.tables where table_name = ?", "ASSP_INTERFACE_LOG_" + YEAR));
	}

	private static int count(String sql, Object... args) {
		// The numeric type that value returns depends on the database, so it is read as Number.
		return ((Number) value(sql, args)).intValue();
	}
}
