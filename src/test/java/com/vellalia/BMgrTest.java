/*
 * Tests which SDK methods a purchase passes through, using the LcaoSDK and SSdk stubs, which log
 * each request and answer unpaid unless LcaoSDK.setPaid(true) was called. route() turns those log
 * lines into the sequence of called methods, and pay() sends a strategy payment and parses the
 * JSON Lua receives. Static stub state is reset after each test so a paid flag or rule does not
 * reach the next test.
 */
package com.vellalia;

import static org.junit.Assert.assertEquals;

import com.lcao.sdk.LcaoSDK;
import com.vellalia.ops.ssdk.SSdk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BMgrTest {
	private static final String IMSI = "460001234567890";

	@After
	public void resetBilling() {
		LcaoSDK.setPaid(false);
		SSdk.rules = null;
		SSdk.mInitJson = null;
		SSdk.province_rule = "";
	}

	/** 支付请求依次到达的 SDK 方法 */
	private static List<String> route() {
		List<String> calls = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			// Lines starting with "init" come from SDK setup during start, not from a payment; the
			// method name is the text before the first space.
			if ((item.tag.equals(LcaoSDK.TAG) || item.tag.equals(SSdk.TAG)) && !item.msg.startsWith("init"))
				calls.add(item.msg.split(" ")[0]);
		}
		return calls;
	}

	/** 策略支付，返回 Lua 收到的结果 */
	private static JSONObject pay(String code, int payType) throws Exception {
		ShadowLog.clear();
		// 42 must come back as randNum; 20 is the Lua function id.
		BMgr.pay(code, 42, 20, payType);
		return new JSONObject(AppHost.luaValues(20).get(0));
	}

	@Test
	public void withoutSimPaysThroughSdk() throws Exception {
		AppHost.start(null, null, null);
		// An unknown code reaches no SDK and fails at once.
		assertEquals(0, pay("NOPE", 0).getInt("result"));
		assertEquals(Arrays.asList(), route());

		assertEquals(0, pay("TOOL103", 0).getInt("result"));
		assertEquals(Arrays.asList("SdkPay"), route());

		LcaoSDK.setPaid(true);
		JSONObject paid = pay("TOOL103", 0);
		assertEquals(1, paid.getInt("result"));
		assertEquals(99, paid.getInt("operator"));
		assertEquals("TOOL103", paid.getString("payType"));
		assertEquals(42, paid.getInt("randNum"));
	}

	@Test
	public void withSimFollowsStrategy() throws Exception {
		AppHost.start(IMSI, null, null);
		// With a SIM, SIMPay is tried first and, after it fails, SdkPay.
		assertEquals(0, pay("TOOL103", 0).getInt("result"));
		assertEquals(Arrays.asList("SIMPay", "SdkPay"), route());

		// payType 99 skips SIMPay.
		pay("TOOL103", 99);
		assertEquals(Arrays.asList("SdkPay"), route());

		// TOOL101 with a SIM reaches no SDK and fails.
		assertEquals(0, pay("TOOL101", 0).getInt("result"));
		assertEquals(Arrays.asList(), route());

		// Once TOOL103 maps to strategy s1 of type 3, the fallback after SIMPay becomes doPay.
		SSdk.rules = new JSONObject("{\"TOOL103\":\"s1\"}");
		SSdk.mInitJson = new JSONObject("{\"s1\":3}");
		assertEquals(0, pay("TOOL103", 0).getInt("result"));
		assertEquals(Arrays.asList("SIMPay", "doPay"), route());

		// A non-empty province_rule sends TOOL104, which has no rule, to doPay too.
		SSdk.province_rule = "gd";
		pay("TOOL104", 0);
		assertEquals(Arrays.asList("SIMPay", "doPay"), route());
	}

	@Test
	public void plainPayBySim() throws Exception {
		AppHost.start(null, null, null);
		BMgr.pay("TOOL103", 7, 21);
		assertEquals(Arrays.asList("SdkPay"), route());

		AppHost.start(IMSI, null, null);
		// Clears the earlier SdkPay line, which route() would otherwise still report.
		ShadowLog.clear();
		LcaoSDK.setPaid(true);
		// With a SIM the three-argument pay uses SIMPay alone, and the paid stub makes it succeed.
		BMgr.pay("TOOL103", 7, 22);
		assertEquals(Arrays.asList("SIMPay"), route());
		assertEquals(1, new JSONObject(AppHost.luaValues(22).get(0)).getInt("result"));
	}

	@Test
	public void operatorFromImsi() throws Exception {
		// Each 5-digit prefix is padded to a 15-digit IMSI; the listed prefixes map to 5, 2 or 4,
		// and 31026 to 99.
		String[] imsis = {"46000", "46002", "46007", "46020", "46001", "46006", "46009", "46003", "46005", "46011", "31026"};
		int[] operators = {5, 5, 5, 5, 2, 2, 2, 4, 4, 4, 99};
		for (int i = 0; i < imsis.length; i++) {
			AppHost.start(imsis[i] + "1234567890", "860000000000001", null);
			assertEquals(imsis[i], operators[i], BMgr.getOperator());
		}
		// BMgr keeps the IMSI and IMEI of the last start.
		assertEquals("310261234567890", BMgr.getImsi());
		assertEquals("860000000000001", BMgr.getImei());
		assertEquals(1, BMgr.isPayInit());
	}
}
