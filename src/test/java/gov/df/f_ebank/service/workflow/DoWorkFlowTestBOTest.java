package gov.df.f_ebank.service.workflow;

import static org.junit.Assert.assertEquals;

import gov.df.fap.host.HostTestSupport;

import org.junit.Test;

/**
 * The workflow test service: its five pay details are saved, entered (INPUT) and sent on (NEXT)
 * through every node of the test flow in data.sql, on a thread of their own.
 */
public class DoWorkFlowTestBOTest extends HostTestSupport {

	private static final String DETAILS = "entity_id in ('520100001', '520100002', '520100004', '520100005', '520100006')";

	@Test
	public void detailsGoThroughInputAndEveryNextToTheEndOfTheFlow() throws Throwable {
		// The service works on a thread of its own, so the results are polled for.
		call("doWorkFlowTestBO", "workFlowBOtest");
		// Waits at most 100 × 100 ms = 10 s for all five details to reach the end of the flow.
		for (int i = 0; i < 100 && count("select count(*) from sys_wf_end_tasks where " + DETAILS) < 5; i++) {
			Thread.sleep(100);
		}
		assertEquals(5, count("select count(*) from ebank_pay_detail where finance_code = '110000' and set_year = '2017'"));
		assertEquals(5, count("select count(*) from sys_wf_complete_tasks where action_type = 'INPUT' and " + DETAILS));
		// Three NEXT steps per detail: 5 × 3 = 15.
		assertEquals(15, count("select count(*) from sys_wf_complete_tasks where action_type = 'NEXT' and " + DETAILS));
		assertEquals(5, count("select count(*) from sys_wf_end_tasks where current_node_id = 'WF_TEST4' and " + DETAILS));
		assertEquals(0, count("select count(*) from sys_wf_current_item where " + DETAILS));
	}

	private static int count(String sql) {
		return ((Number) value(sql)).intValue();
	}
}
