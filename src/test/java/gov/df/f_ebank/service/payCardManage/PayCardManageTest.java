package gov.df.f_ebank.service.payCardManage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import gov.df.f_ebank.api.payCardManage.IpayCardManage;
import gov.df.f_ebank.bean.payCard.EBankPayCardBillDTO;
import gov.df.f_ebank.bean.payCard.EBankPayCardDTO;
import gov.df.f_ebank.service.assp.AsspSendSupport;
import gov.df.fap.host.EBankHost;
import gov.df.fap.service.util.sessionmanager.SessionUtil;
import gov.df.fap.util.web.CurrentUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;
import org.junit.Test;

/**
 * Official cards (payCardManageBO): kept, listed and deleted until sent, their information (2221)
 * and changes (2222) signed and sent to finance, and cancelled as finance orders.
 */
public class PayCardManageTest extends AsspSendSupport {

	private static void card(String finance, String id, String agency) throws Throwable {
		assertEquals(true, call("payCardManageBO", "savePayCard", "{\"cardId\":\"" + id + "\",\"cardNo\":\"62" + id + "\",\"cardHolder\":\"持卡人" + id
				+ "\",\"cardType\":\"1\",\"cardStatus\":\"1\",\"agencyID\":\"A" + agency + "\",\"agencyCode\":\"" + agency + "\",\"agencyName\":\"单位" + agency
				+ "\",\"cardBeginDate\":\"2026-01-01\",\"finance_code\":\"" + finance + "\",\"set_year\":\"" + YEAR + "\"}"));
	}

	private static void cardTypes(String finance, String menu, String... vtCodes) throws Throwable {
		financeOrg(finance);
		for (int i = 0; i < vtCodes.length; i++) {
			msgType(finance, vtCodes[i], "EBANK_PAYCARD_BILL", "EBANK_PAYCARD_BILL_DETAIL", CARD, "id", "cardbillid", "1", "VoucherNo:voucherNo",
					"CardNo:cardNo,OldCardNo:oldCardNo,CardStatus:cardStatus,AgencyCode:agencyCode");
			stamp(menu, finance, vtCodes[i]);
		}
	}

	private static String cards(String finance, String... ids) {
		StringBuffer json = new StringBuffer("[");
		for (int i = 0; i < ids.length; i++) {
			json.append(i == 0 ? "" : ",").append("{\"cardId\":\"").append(ids[i]).append("\",\"finance_code\":\"").append(finance)
					.append("\",\"financeCode\":\"").append(finance).append("\",\"setYear\":\"").append(YEAR).append("\"}");
		}
		return json.append("]").toString();
	}

	@Test
	public void cardsAreKeptListedSentAndDeletedOnlyUntilSent() throws Throwable {
		cardTypes("860000", "M860", "2221");
		card("860000", "C8601", "860001");
		card("860000", "C8602", "860001");
		assertEquals(false, call("payCardManageBO", "savePayCard", "{\"cardId\":\"C8609\",\"cardNo\":\"62C8602\",\"finance_code\":\"860000\",\"set_year\":\"" + YEAR + "\"}"));
		Map page = (Map) call("payCardManageBO", "getPayCardInfo", "{}", "{\"specialSql\":\"t.finance_code = '860000'\"}", "{\"currpage\":1,\"pagecount\":1}");
		assertEquals("2", page.get("count"));
		Map sorted = (Map) call("payCardManageBO", "getPayCardInfo", "{}", "{\"specialSql\":\"t.finance_code = '860000'\",\"orderBy\":\" order by cardno desc\"}",
				"{\"currpage\":1,\"pagecount\":1}");
		assertEquals("62C8602", ((Map) ((List) sorted.get("list")).get(0)).get("cardno"));
		assertEquals("个人卡 正常", ((Map) ((List) page.get("list")).get(0)).get("cardtypename") + " " + ((Map) ((List) page.get("list")).get(0)).get("cardstatusname"));

		Map sent = (Map) call("payCardManageBO", "sendCarInfoToCZ", "{\"menuId\":\"M860\"}", cards("860000", "C8601", "C8602"), "CERT01", YEAR, "2221");
		assertEquals("1", sent.get("is_success"));
		String no = (String) value("select voucherno from ebank_paycard_bill where finance_code = '860000' and billtype_code = '2221'");
		assertEquals("out AH860000 0 YZ001@银行签章", library("860000", "2221", no));
		Element voucher = voucher("860000", "2221", no);
		assertEquals(no, voucher.elementText("VoucherNo"));
		assertEquals("62C8602", ((Element) voucher.element("DetailList").elements("Detail").get(1)).elementText("CardNo"));
		assertEquals(2, rows("select * from ebank_paycard_bill_detail where cardbillid = ? and billtype_code = '2221'", no).size());
		assertEquals(2, rows("select * from ebank_paycard_info where finance_code = '860000' and opcountsucess = 1").size());

		assertTrue(((Map) call("payCardManageBO", "deletePayCard", cards("860000", "C8601"))).isEmpty());
		card("860000", "C8603", "860001");
		assertEquals("成功", ((Map) call("payCardManageBO", "deletePayCard", cards("860000", "C8603"))).get("result"));
		assertEquals(2, rows("select * from ebank_paycard_info where finance_code = '860000'").size());

		// more cards than one voucher holds go out in two vouchers
		cardTypes("863000", "M863", "2221");
		String[] many = new String[499];
		for (int i = 0; i < many.length; i++) {
			many[i] = "C863" + i;
			card("863000", many[i], "863001");
		}
		sent = (Map) call("payCardManageBO", "sendCarInfoToCZ", "{\"menuId\":\"M863\"}", cards("863000", many), "CERT01", YEAR, "2221");
		assertEquals("1", sent.get("is_success"));
		assertEquals(2, rows("select * from ebank_paycard_bill where finance_code = '863000'").size());
		assertEquals(499, rows("select * from ebank_paycard_info where finance_code = '863000' and opcountsucess = 1").size());
	}

	@Test
	public void cardChangesAreSentAndKept() throws Throwable {
		cardTypes("861000", "M861", "2222");
		jdbc().update("insert into ma_ele_agency (chr_id, chr_code, chr_name) values ('A861001', '861001', '单位861001'), ('A861002', '861002', '单位861002')");
		card("861000", "C8611", "861001");
		card("861000", "C8612", "861001");
		String status = "{\"cardChangeType\":\"3\",\"finance_code\":\"861000\",\"set_year\":\"" + YEAR + "\",\"cardstatus\":\"1\",\"newStatus\":\"2\",\"vtCode\":\"2222\",\"cardId\":\"";
		try {
			call("payCardManageBO", "payCardChange", "[" + status + "C8611\"}]", "{\"menuId\":\"M869\"}");
			fail("changed without a stamp");
		} catch (RuntimeException e) {
			assertEquals("根据用户、菜单找不到对应的印章和签章位置信息", e.getMessage());
		}
		assertEquals(true, call("payCardManageBO", "payCardChange", "[" + status + "C8611\"}," + status + "C8612\"}]", "{\"menuId\":\"M861\"}"));
		assertEquals(2, rows("select * from ebank_paycard_info where finance_code = '861000' and cardstatus = '2' and opcountchangesucess = 1").size());
		String no = (String) value("select max(cardbillid) from ebank_paycard_bill_detail where cardid = 'C8612' and cardchangetype = '3'");
		assertEquals("2", ((Element) voucher("861000", "2222", no).element("DetailList").elements("Detail").get(1)).elementText("CardStatus"));

		call("payCardManageBO", "payCardChange", "{\"cardid\":\"C8611\",\"updateType\":\"cardNo\",\"cardChangeType\":\"1\",\"cardno\":\"62C8611\",\"newcardno\":\"62C8619\","
				+ "\"finance_code\":\"861000\",\"set_year\":\"" + YEAR + "\",\"vtCode\":\"2222\"}", "{\"menuId\":\"M861\"}");
		call("payCardManageBO", "payCardChange", "{\"cardid\":\"C8612\",\"updateType\":\"agency\",\"cardChangeType\":\"2\",\"agencycode\":\"861001\",\"agencyname\":\"单位861001\","
				+ "\"newAgencyCode\":\"861002\",\"newAgencyName\":\"单位861002\",\"finance_code\":\"861000\",\"set_year\":\"" + YEAR + "\",\"vtCode\":\"2222\"}", "{\"menuId\":\"M861\"}");
		assertEquals("62C8619 2", value("select cardno || ' ' || cardstatus from ebank_paycard_info where cardid = 'C8611'"));
		assertEquals("A861002 861002", value("select agencyid || ' ' || agencycode from ebank_paycard_info where cardid = 'C8612'"));
		no = (String) value("select cardbillid from ebank_paycard_bill_detail where cardid = 'C8611' and cardchangetype = '1'");
		Element detail = (Element) voucher("861000", "2222", no).element("DetailList").elements("Detail").get(0);
		assertEquals("62C8619 62C8611", detail.elementText("CardNo") + " " + detail.elementText("OldCardNo"));
	}

	@Test
	public void cardsFinanceCancelsAreCancelledAndRecorded() throws Throwable {
		card("862000", "C8621", "862001");
		IpayCardManage cards = (IpayCardManage) EBankHost.start().getBean("payCardManageBO");
		CurrentUser user = (CurrentUser) SessionUtil.getCurrentUser().clone();
		assertEquals(false, cards.doPayCardCancel(user, cancel("Q8629", "62C8629"), "3"));
		assertEquals(true, cards.doPayCardCancel(user, cancel("Q8621", "62C8621"), "3"));
		assertEquals("3", value("select cardstatus from ebank_paycard_info where cardid = 'C8621'"));
		assertEquals("5223 2026", value("select billtype_code || ' ' || cardyear from ebank_paycard_bill where id = 'Q8621'"));
		assertEquals("C8621 3 3", value("select cardid || ' ' || cardstatus || ' ' || cardchangetype from ebank_paycard_bill_detail where cardbillid = 'Q8621'"));
		assertEquals(0, rows("select * from ebank_paycard_bill where id = 'Q8629'").size());
	}

	/** A cancellation of the card as finance sends it. */
	private static List cancel(String id, String cardNo) {
		EBankPayCardBillDTO bill = new EBankPayCardBillDTO();
		bill.setId(id);
		bill.setVoucherNo(id);
		bill.setFinance_code("862000");
		bill.setSet_year(YEAR);
		EBankPayCardDTO detail = new EBankPayCardDTO();
		detail.setId(id + "1");
		detail.setFinance_code("862000");
		detail.setSet_year(YEAR);
		detail.setCardNo(cardNo);
		bill.setDetails(new ArrayList(Arrays.asList(detail)));
		return new ArrayList(Arrays.asList(bill));
	}
}
