package gov.df.f_ebank.service.util;

import gov.df.fap.api.log.ILog;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * 凭证Base64转码 /解码
 *
 */
public class Base64 {

    /**
     * Never assigned here, so the catch in decode(String) would throw NullPointerException if it
     * were reached.
     */
    private static ILog log;

    /** 凭证报文的编码：凭证XML声明为GBK */
    private static final Charset VOUCHER_CHARSET = Charset.forName("GBK");
 
    /**
     * byte数组是否为Base64编码
     * 
     * @param binaryData
     * @return
     */
    public static boolean isArrayByteBase64(byte[] binaryData) {
        
        return org.apache.commons.codec.binary.Base64.isArrayByteBase64(binaryData);
    }
    
    /**
     * byte数组是否为Base64编码
     * 
     * @param str
     * @return
     */
    public static boolean isArrayByteBase64(String str) {
        // Uses the platform default charset to get the bytes.
        return isArrayByteBase64(str.getBytes());
    }
    
    /**
     * Base64编码 
     * 
     * @param binaryData
     * @return
     */
    public static byte[] encode(byte[] binaryData) {
        return org.apache.commons.codec.binary.Base64.encodeBase64(binaryData);
    }
    /**
     * Base64编码
     * 
     * @param str
     * @return
     */
    public static String encode(String str) {
    	// The text is encoded as GBK, as the voucher XML declares; the Base64 result is ASCII.
    	return new String(encode(str.getBytes(VOUCHER_CHARSET)));
    }
    /**
     * Base64解码
     * 
     * @param binaryData
     * @return
     */
    public static byte[] decode(byte[] binaryData) {
        return  org.apache.commons.codec.binary.Base64.decodeBase64(binaryData);
    }
    
    /**
     * Base64解码
     * 
     * @param str
     * @return
     */
    public static String decode(String str) {
		try {
            // The string is encoded as ISO-8859-1 and rebuilt with the default charset before
            // decoding. The decoded bytes are read as GBK, the encoding the voucher XML declares.
            // A null input throws NullPointerException.
            return new String(decode(new String(str.getBytes("ISO_8859_1")).getBytes()), VOUCHER_CHARSET);
        } catch (UnsupportedEncodingException e) {
            // This catch is reached only if ISO_8859_1 were unsupported.
            log.error(Thread.currentThread().getStackTrace()[1].getClassName(), e.getMessage()+ExceptionUtils.getStackTrace(e));
        }
    	return null;
    }
    
    public static void main(String[] args) {
        // Sample encoded voucher; the decoded result is not used.
        String s = "PD94bWwgdmVyc2lvbj0iMS4wIiBlbmNvZGluZz0iR0JLIj8+Cgo8Vm91Y2hlcj4KICA8SWQ+MjI2MTIwNTwvSWQ+CiAgPEFkbURpdkNvZGU+MzcwMDAwPC9BZG1EaXZDb2RlPgogIDxTdFllYXI+MjAxNDwvU3RZZWFyPgogIDxWdENvZGU+NTIwMTwvVnRDb2RlPgogIDxWb3VEYXRlPjIwMTQwMzEzPC9Wb3VEYXRlPgogIDxWb3VjaGVyTm8+RjAxOTEwMDAtMDI3Mjc8L1ZvdWNoZXJObz4KICA8RnVuZFR5cGVDb2RlPjE8L0Z1bmRUeXBlQ29kZT4KICA8RnVuZFR5cGVOYW1lPtSky+PE2jwvRnVuZFR5cGVOYW1lPgogIDxQYXlUeXBlQ29kZT4xMTM8L1BheVR5cGVDb2RlPgogIDxQYXlUeXBlTmFtZT7O78a3oaK3/s7xssm5utans/Y8L1BheVR5cGVOYW1lPgogIDxQcm9DYXRDb2RlPjwvUHJvQ2F0Q29kZT4KICA8UHJvQ2F0TmFtZT48L1Byb0NhdE5hbWU+CiAgPE1PRkRlcENvZGU+PC9NT0ZEZXBDb2RlPgogIDxNT0ZEZXBOYW1lPjwvTU9GRGVwTmFtZT4KICA8U3VwRGVwQ29kZT4xMTI8L1N1cERlcENvZGU+CiAgPFN1cERlcE5hbWU+yb22q8qhzu+8277WPC9TdXBEZXBOYW1lPgogIDxBZ2VuY3lDb2RlPjExMjAwMTwvQWdlbmN5Q29kZT4KICA8QWdlbmN5TmFtZT7JvbaryqHO77zbvta7+rnYPC9BZ2VuY3lOYW1lPgogIDxFeHBGdW5jQ29kZT4yMDEwNDAxPC9FeHBGdW5jQ29kZT4KICA8RXhwRnVuY05hbWU+0NDV/tTL0NA8L0V4cEZ1bmNOYW1lPgogIDxFeHBGdW5jQ29kZTE+MjAxPC9FeHBGdW5jQ29kZTE+CiAgPEV4cEZ1bmNOYW1lMT7Su7Djuau5srf+zvE8L0V4cEZ1bmNOYW1lMT4KICA8RXhwRnVuY0NvZGUyPjA0PC9FeHBGdW5jQ29kZTI+CiAgPEV4cEZ1bmNOYW1lMj63otW50+u4xLjvysLO8TwvRXhwRnVuY05hbWUyPgogIDxFeHBGdW5jQ29kZTM+MDE8L0V4cEZ1bmNDb2RlMz4KICA8RXhwRnVuY05hbWUzPtDQ1f7Uy9DQPC9FeHBGdW5jTmFtZTM+CiAgPEV4cEVjb0NvZGU+MzAyOTk8L0V4cEVjb0NvZGU+CiAgPEV4cEVjb05hbWU+xuTL+8nMxre6zbf+zvHWp7P2PC9FeHBFY29OYW1lPgogIDxFeHBFY29Db2RlMT4zMDI8L0V4cEVjb0NvZGUxPgogIDxFeHBFY29OYW1lMT7JzMa3us23/s7x1qez9jwvRXhwRWNvTmFtZTE+CiAgPEV4cEVjb0NvZGUyPjk5PC9FeHBFY29Db2RlMj4KICA8RXhwRWNvTmFtZTI+xuTL+8nMxre6zbf+zvHWp7P2PC9FeHBFY29OYW1lMj4KICA8RGVwUHJvQ29kZT48L0RlcFByb0NvZGU+CiAgPERlcFByb05hbWU+PC9EZXBQcm9OYW1lPgogIDxTZXRNb2RlQ29kZT4xPC9TZXRNb2RlQ29kZT4KICA8U2V0TW9kZU5hbWU+16rVyy3Wp8axPC9TZXRNb2RlTmFtZT4KICA8UGF5QmFua0NvZGU+MDA0PC9QYXlCYW5rQ29kZT4KICA8UGF5QmFua05hbWU+1dDJzNL40NC8w8TPt9bQ0DwvUGF5QmFua05hbWU+CiAgPENsZWFyQmFua0NvZGU+PC9DbGVhckJhbmtDb2RlPgogIDxDbGVhckJhbmtOYW1lPjwvQ2xlYXJCYW5rTmFtZT4KICA8UGF5ZWVBY2N0Tm8+MTExMTExMTE8L1BheWVlQWNjdE5vPgogIDxQYXllZUFjY3ROYW1lPsm9tqvKobLG1f6y4srUPC9QYXllZUFjY3ROYW1lPgogIDxQYXllZUFjY3RCYW5rTmFtZT7W0Ln6uaTJzNL40NDJvbaryqG31tDQ06rStbK/PC9QYXllZUFjY3RCYW5rTmFtZT4KICA8UGF5QWNjdE5hbWU+yb22q8qhssbV/sz8vK/W0NanuLbW0NDEPC9QYXlBY2N0TmFtZT4KICA8UGF5QWNjdE5vPjYzMjU4MDY5ODcxMDAwMTwvUGF5QWNjdE5vPgogIDxQYXlBY2N0QmFua05hbWU+1dDJzNL40NC5ybfd09DP3rmry768w8TPt9bQ0LzDtPPCt9an0NA8L1BheUFjY3RCYW5rTmFtZT4KICA8UGF5U3VtbWFyeUNvZGU+MTAwMTAzMjA2PC9QYXlTdW1tYXJ5Q29kZT4KICA8UGF5U3VtbWFyeU5hbWU+suLK1DwvUGF5U3VtbWFyeU5hbWU+CiAgPFBheUFtdD45OTIuMDA8L1BheUFtdD4KICA8QnVzaW5lc3NUeXBlQ29kZT48L0J1c2luZXNzVHlwZUNvZGU+CiAgPEJ1c2luZXNzVHlwZU5hbWU+PC9CdXNpbmVzc1R5cGVOYW1lPgogIDxDaGVja05vPjwvQ2hlY2tObz4KICA8WFBheURhdGU+PC9YUGF5RGF0ZT4KICA8WEFnZW50QnVzaW5lc3NObz48L1hBZ2VudEJ1c2luZXNzTm8+CiAgPFhDaGVja05vPjwvWENoZWNrTm8+CiAgPFhQYXllZUFjY3RObz48L1hQYXllZUFjY3RObz4KICA8WFBheUFtdD48L1hQYXlBbXQ+CiAgPFhQYXllZUFjY3RCYW5rTmFtZT48L1hQYXllZUFjY3RCYW5rTmFtZT4KICA8WFBheWVlQWNjdE5hbWU+PC9YUGF5ZWVBY2N0TmFtZT4KICA8SG9sZDE+PC9Ib2xkMT4KICA8SG9sZDI+PC9Ib2xkMj4KICA8RGV0YWlsTGlzdD4KICAgIDxEZXRhaWw+CiAgICAgIDxJZD4yMjYxMTk0PC9JZD4KICAgICAgPFZvdWNoZXJCaWxsSWQ+MjI2MTIwNTwvVm91Y2hlckJpbGxJZD4KICAgICAgPFZvdWNoZXJCaWxsTm8+RjAxOTEwMDAtMDI3Mjc8L1ZvdWNoZXJCaWxsTm8+CiAgICAgIDxCZ3RUeXBlQ29kZT4wMDEwMDE8L0JndFR5cGVDb2RlPgogICAgICA8Qmd0VHlwZU5hbWU+tbHE6tSky+M8L0JndFR5cGVOYW1lPgogICAgICA8UHJvQ2F0Q29kZT4xMDE8L1Byb0NhdENvZGU+CiAgICAgIDxQcm9DYXROYW1lPrv5sb7Wp7P2PC9Qcm9DYXROYW1lPgogICAgICA8UGF5S2luZENvZGU+PC9QYXlLaW5kQ29kZT4KICAgICAgPFBheUtpbmROYW1lPjwvUGF5S2luZE5hbWU+CiAgICAgIDxNT0ZEZXBDb2RlPjEwPC9NT0ZEZXBDb2RlPgogICAgICA8TU9GRGVwTmFtZT6+rbzDvajJ6LSmPC9NT0ZEZXBOYW1lPgogICAgICA8U3VwRGVwQ29kZT4xMTI8L1N1cERlcENvZGU+CiAgICAgIDxTdXBEZXBOYW1lPsm9tqvKoc7vvNu+1jwvU3VwRGVwTmFtZT4KICAgICAgPEFnZW5jeUNvZGU+MTEyMDAxPC9BZ2VuY3lDb2RlPgogICAgICA8QWdlbmN5TmFtZT7JvbaryqHO77zbvta7+rnYPC9BZ2VuY3lOYW1lPgogICAgICA8RXhwRnVuY0NvZGU+MjAxMDQwMTwvRXhwRnVuY0NvZGU+CiAgICAgIDxFeHBGdW5jTmFtZT7Q0NX+1MvQ0DwvRXhwRnVuY05hbWU+CiAgICAgIDxFeHBFY29Db2RlPjMwMjk5PC9FeHBFY29Db2RlPgogICAgICA8RXhwRWNvTmFtZT7G5Mv7yczGt7rNt/7O8dans/Y8L0V4cEVjb05hbWU+CiAgICAgIDxEZXBQcm9Db2RlPjEzMjU1MDY4NTc4NDM8L0RlcFByb0NvZGU+CiAgICAgIDxEZXBQcm9OYW1lPrv5sb7Wp7P2PC9EZXBQcm9OYW1lPgogICAgICA8UGF5ZWVBY2N0Tm8+u/mxvtans/Y8L1BheWVlQWNjdE5vPgogICAgICA8UGF5ZWVBY2N0TmFtZT67+bG+1qez9jwvUGF5ZWVBY2N0TmFtZT4KICAgICAgPFBheWVlQWNjdEJhbmtOYW1lPrv5sb7Wp7P2PC9QYXllZUFjY3RCYW5rTmFtZT4KICAgICAgPFBheUFtdD45OTIuMDA8L1BheUFtdD4KICAgICAgPFJlbWFyaz48L1JlbWFyaz4KICAgICAgPFhQYXlEYXRlPjwvWFBheURhdGU+CiAgICAgIDxYQWdlbnRCdXNpbmVzc05vPjwvWEFnZW50QnVzaW5lc3NObz4KICAgICAgPFhDaGVja05vPjwvWENoZWNrTm8+CiAgICAgIDxYUGF5QW10PjwvWFBheUFtdD4KICAgICAgPFhQYXllZUFjY3RCYW5rTmFtZT48L1hQYXllZUFjY3RCYW5rTmFtZT4KICAgICAgPFhQYXllZUFjY3RObz48L1hQYXllZUFjY3RObz4KICAgICAgPFhQYXllZUFjY3ROYW1lPjwvWFBheWVlQWNjdE5hbWU+CiAgICAgIDxIb2xkMT48L0hvbGQxPgogICAgICA8SG9sZDI+PC9Ib2xkMj4KICAgICAgPEhvbGQzPjwvSG9sZDM+CiAgICAgIDxIb2xkND48L0hvbGQ0PgogICAgPC9EZXRhaWw+CiAgPC9EZXRhaWxMaXN0Pgo8L1ZvdWNoZXI+Cg==";
        s = decode(s);
    }
}
