package gov.df.fap.host.assp;

import gov.df.fap.host.EBankHost;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Stand-in for the outside voucher library web service (served as the Axis service AsspService by
 * the host's serve mode). It keeps vouchers per finance code, year, voucher type and voucher
 * number in its own table assp_lib_voucher, with their box (in: put in for this side to read,
 * out: signed or sent by this side), sender, receiver, state, stamps and reason; the stamps,
 * voucher types and stamp positions it knows are in assp-library.properties beside this class.
 * States: 0 sent, waiting to be confirmed; 2 confirmed; 3 signed, not sent; 4 confirmation
 * failed; 6 returned.
 * Messages in and out are the MOF envelope: VoucherCount and VoucherBody elements (attributes
 * AdmDivCode, StYear, VtCode, VoucherNo; VoucherFlag, Attach and the Base64 voucher in Voucher).
 */
public class AsspService {

	private static Properties data;

	/** Puts the vouchers of the message in for the receiver to read. */
	public Map writeVoucher(String ucode, String fincode, int setyear, String vouchercode, byte[] voucherxmls,
			String sendcode, String receivecode) throws Exception {
		return store(fincode, setyear, vouchercode, voucherxmls, "in", "0", null, sendcode, receivecode);
	}

	public Map saveAndSendVoucher(String ucode, String fincode, int setyear, String vouchercode, byte[] voucherxmls,
			String sendcode, String receivecode) throws Exception {
		return writeVoucher(ucode, fincode, setyear, vouchercode, voucherxmls, sendcode, receivecode);
	}

	/** The vouchers put in for this side that are neither confirmed nor returned, at most voucherNum. */
	public byte[] readVoucherAgain(String ucode, String fincode, int setyear, String vouchercode, int voucherNum)
			throws Exception {
		List rows = jdbc().queryForList("select * from assp_lib_voucher where finance_code = ? and set_year = ? and vt_code = ?"
				+ " and box = 'in' and status in ('0', '4') order by last_op_date, voucher_no", fincode, setyear, vouchercode);
		rows = rows.subList(0, Math.min(Math.max(voucherNum, 0), rows.size()));
		Document document = DocumentHelper.createDocument();
		Element root = document.addElement("MOF");
		root.addElement("VoucherCount").setText(String.valueOf(rows.size()));
		for (Iterator it = rows.iterator(); it.hasNext();) {
			Map row = (Map) it.next();
			Element body = root.addElement("VoucherBody");
			body.addAttribute("AdmDivCode", fincode);
			body.addAttribute("StYear", String.valueOf(setyear));
			body.addAttribute("VtCode", vouchercode);
			body.addAttribute("VoucherNo", (String) row.get("voucher_no"));
			body.addElement("VoucherFlag").setText(text(row.get("voucher_flag")));
			body.addElement("Attach").setText(text(row.get("attach")));
			body.addElement("Voucher").setText(text(row.get("voucher")));
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		OutputFormat format = OutputFormat.createPrettyPrint();
		format.setEncoding("GBK");
		XMLWriter writer = new XMLWriter(out, format);
		writer.write(document);
		writer.close();
		return out.toByteArray();
	}

	public void confirmVoucher(String ucode, String fincode, int setyear, String vouchercode, Object[] voucherno) throws Exception {
		for (int i = 0; i < voucherno.length; i++) {
			change(fincode, setyear, vouchercode, (String) voucherno[i], "status = '2', reason = null");
		}
	}

	public void confirmVoucherFail(String ucode, String fincode, int setyear, String vouchercode, String[] voucherno,
			String[] errmsg) throws Exception {
		for (int i = 0; i < voucherno.length; i++) {
			change(fincode, setyear, vouchercode, voucherno[i], "status = '4', reason = ?", errmsg[i]);
		}
	}

	public void returnVoucher(String ucode, String fincode, int setyear, String vouchercode, String[] voucherno,
			String[] errmsg) throws Exception {
		for (int i = 0; i < voucherno.length; i++) {
			change(fincode, setyear, vouchercode, voucherno[i], "status = '6', reason = ?", errmsg[i]);
		}
	}

	/** Stores the vouchers of the message with the stamps, signed and not sent. */
	public Map signStampByNos(String ucode, String fincode, int setyear, String vouchercode, byte[] signinfos,
			String stampinfo) throws Exception {
		return store(fincode, setyear, vouchercode, signinfos, "out", "3", stampinfo, null, null);
	}

	public Map signStampByNosAndSend(String ucode, String fincode, int setyear, String vouchercode, byte[] signinfos,
			String sealinfo, String srcOrgCode, String destOrgCode) throws Exception {
		return store(fincode, setyear, vouchercode, signinfos, "out", "0", sealinfo, srcOrgCode, destOrgCode);
	}

	/** Sends vouchers already in the library, by number. */
	public void sendVoucher(String ucode, String fincode, String sendcode, String receivecode, int setyear,
			String vouchercode, String[] voucherno) throws Exception {
		for (int i = 0; i < voucherno.length; i++) {
			change(fincode, setyear, vouchercode, voucherno[i], "box = 'out', status = '0', reason = null, sender = ?, receiver = ?",
					sendcode, receivecode);
		}
	}

	/** Sends vouchers already in the library, by number, with the stamps they have. */
	public void sendVoucherFullSigns(String ucode, String fincode, String sendcode, String receivecode, int setyear,
			String vouchercode, String[] voucherno) throws Exception {
		sendVoucher(ucode, fincode, sendcode, receivecode, setyear, vouchercode, voucherno);
	}

	/** For each number of a voucher sent by this side: its state and reason. */
	public Map batchQuerySentVoucherStatus(String ucode, String fincode, int setyear, String vouchercode, String[] voucherno) {
		return states(fincode, setyear, vouchercode, voucherno, " and box = 'out'");
	}

	/** For each number of a voucher in the library: its state and reason. */
	public Map batchQueryAllVoucherStatus(String certID, String rgCode, int beginNo, String vtCode, String[] vNos) {
		return states(rgCode, beginNo, vtCode, vNos, "");
	}

	/** The stamps the library knows: stamp_id, stamp_name, stamp_style, certid. */
	public Object[] queryStampList(String ucode, String fincode, int setyear, String vouchercode) throws Exception {
		List stamps = new ArrayList();
		for (Iterator it = entries("stamp.").entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			String[] values = ((String) entry.getValue()).split(",", -1);
			Map stamp = new HashMap();
			stamp.put("stamp_id", entry.getKey());
			stamp.put("stamp_name", values[0]);
			stamp.put("stamp_style", values[1]);
			stamp.put("certid", values[2]);
			stamps.add(stamp);
		}
		return stamps.toArray();
	}

	/** The stamp positions of the voucher type. */
	public String[] queryStampPosition(String ucode, String fincode, int setyear, String vouchercode) throws Exception {
		String positions = data().getProperty("position." + vouchercode, "").trim();
		return positions.length() == 0 ? new String[0] : positions.split(",");
	}

	/** The voucher types, code to name. */
	public Map queryVoucherType(String ucode, String fincode, int setyear) throws Exception {
		return new HashMap(entries("vt."));
	}

	private Map store(String fincode, int setyear, String vtcode, byte[] xml, String box, String status, String stampinfo,
			String sender, String receiver) throws Exception {
		SAXReader reader = new SAXReader();
		reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		List bodies = reader.read(new ByteArrayInputStream(xml)).getRootElement().elements("VoucherBody");
		String stamps = stamps(stampinfo);
		Map result = new LinkedHashMap();
		for (Iterator it = bodies.iterator(); it.hasNext();) {
			Element body = (Element) it.next();
			String no = body.attributeValue("VoucherNo");
			jdbc().update("delete from assp_lib_voucher where finance_code = ? and set_year = ? and vt_code = ? and voucher_no = ?",
					fincode, setyear, vtcode, no);
			jdbc().update("insert into assp_lib_voucher (finance_code, set_year, vt_code, voucher_no, box, sender, receiver, status,"
					+ " voucher_flag, attach, voucher, stamps, last_op_date) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
					fincode, setyear, vtcode, no, box, sender, receiver, status, body.elementText("VoucherFlag"),
					body.elementText("Attach"), body.elementTextTrim("Voucher"), stamps, now());
			result.put(no, status);
		}
		return result;
	}

	/** The stamp numbers and positions of the stamp list, each stamp known to the library. */
	private String stamps(String stampinfo) throws Exception {
		if (stampinfo == null) {
			return null;
		}
		StringBuffer stamps = new StringBuffer();
		List list = DocumentHelper.parseText(stampinfo).getRootElement().elements("Stamp");
		for (Iterator it = list.iterator(); it.hasNext();) {
			Element stamp = (Element) it.next();
			String no = stamp.elementTextTrim("StampNo");
			if (!entries("stamp.").containsKey(no)) {
				throw new Exception("凭证库中无此印章：" + no);
			}
			stamps.append(stamps.length() == 0 ? "" : ";").append(no).append("@").append(stamp.elementTextTrim("StampPosition"));
		}
		return stamps.toString();
	}

	private void change(String fincode, int setyear, String vtcode, String no, String set, Object... values) throws Exception {
		Object[] args = new Object[values.length + 5];
		System.arraycopy(values, 0, args, 0, values.length);
		args[values.length] = now();
		args[values.length + 1] = fincode;
		args[values.length + 2] = new Integer(setyear);
		args[values.length + 3] = vtcode;
		args[values.length + 4] = no;
		if (jdbc().update("update assp_lib_voucher set " + set + ", last_op_date = ? where finance_code = ? and set_year = ?"
				+ " and vt_code = ? and voucher_no = ?", args) == 0) {
			throw new Exception("凭证库中无此凭证：" + no);
		}
	}

	private Map states(String fincode, int setyear, String vtcode, String[] nos, String where) {
		Map states = new HashMap();
		for (int i = 0; i < nos.length; i++) {
			List rows = jdbc().queryForList("select status, reason from assp_lib_voucher where finance_code = ? and set_year = ?"
					+ " and vt_code = ? and voucher_no = ?" + where, fincode, setyear, vtcode, nos[i]);
			if (!rows.isEmpty()) {
				Map row = (Map) rows.get(0);
				states.put(nos[i], new Object[] { row.get("status"), row.get("reason") });
			}
		}
		return states;
	}

	/** The entries of the data file under the prefix, by the rest of their key, in key order. */
	private static Map entries(String prefix) throws Exception {
		Map entries = new TreeMap();
		for (Iterator it = data().stringPropertyNames().iterator(); it.hasNext();) {
			String key = (String) it.next();
			if (key.startsWith(prefix)) {
				entries.put(key.substring(prefix.length()), data().getProperty(key).trim());
			}
		}
		return entries;
	}

	private static synchronized Properties data() throws Exception {
		if (data == null) {
			Properties props = new Properties();
			props.load(new InputStreamReader(AsspService.class.getResourceAsStream("assp-library.properties"), "UTF-8"));
			data = props;
		}
		return data;
	}

	private static JdbcTemplate jdbc() {
		return EBankHost.start().getBean(JdbcTemplate.class);
	}

	private static String text(Object value) {
		return value == null ? "" : value.toString();
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
	}
}
