/*
 * Robolectric tests of the AInf methods that Lua calls, each against a MainActivity started by
 * AppHost with no SIM. Results are read from the Lua bridge stub's log through AppHost.luaValues,
 * after idling the main looper where the reply is posted to the UI thread, or through awaitLua
 * where a background thread answers. Expected values come from the test assets and stubs, such as
 * channel 1001, operator 99 without a SIM and the TOOL101 billing name.
 */
package com.vellalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class AInfTest {
	private MainActivity activity;

	@Before
	public void start() throws Exception {
		activity = AppHost.start(null, null, null);
	}

	@Test
	public void startSetsInstanceAndBilling() {
		assertSame(activity, AInf.s_instance);
		assertEquals(1, BMgr.isPayInit());
		assertEquals(99, BMgr.getOperator());
		// A non-null Name shows Constant.getPayConf ran during start; an unloaded config would
		// give an empty map.
		assertEquals("新手礼包", Constant.getPayCode("TOOL101").get("Name"));
	}

	@Test
	public void channelIdFromAssets() {
		assertEquals("1001", AInf.getChannelId());
	}

	@Test
	public void appInfoReportsSkipMovie() throws Exception {
		AInf.setSkipMovie("1");
		AInf.getAppInfo(3);
		// 3 is an arbitrary Lua function id; the reply is the first value logged for it.
		JSONObject info = new JSONObject(AppHost.luaValues(3).get(0));
		assertEquals("1", info.getString("skipMovie"));
		assertEquals("1001", info.getString("channelId"));
		assertEquals("com.vellalia", info.getString("packageName"));
		assertEquals("1.0", info.getString("versionName"));
		assertEquals(1, info.getInt("versionCode"));
		assertFalse(info.has("dservice"));
		assertTrue(info.has("brand"));
	}

	@Test
	public void checkAvailableBlockOnSdCardOrData() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 10, 10);
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 1, 1);
		// ShadowStatFs uses 4096-byte blocks, so 10 available blocks on the card give 40960 bytes
		// and 1 on the data directory gives 4096; one byte more than either must answer 0.
		int sdFree = 10 * 4096, dataFree = 4096;
		// The second argument picks external storage (1) or the data directory (0).
		assertEquals(1, AInf.checkAvailableBlock(sdFree, 1));
		assertEquals(0, AInf.checkAvailableBlock(sdFree + 1, 1));
		assertEquals(1, AInf.checkAvailableBlock(dataFree, 0));
		assertEquals(0, AInf.checkAvailableBlock(dataFree + 1, 0));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// With the card removed, external space fails even for one byte.
		assertEquals(0, AInf.checkAvailableBlock(1, 1));
	}

	@Test
	public void networkChangeReachesLua() {
		AInf.onConnectionChange(6);
		// The first broadcast reports no connectivity ("0"); the second has no extra and counts as
		// connected ("1").
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Receivers and the posted Lua calls only run once the paused main looper is idled.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("0", "1"), AppHost.luaValues(6));
	}

	@Test
	public void openLinkStartsView() {
		AInf.openLink("http://example.com/a");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://example.com/a", intent.getDataString());
	}

	@Test
	public void imsiIsRememberedInPrefs() throws Exception {
		// A second start with a SIM; the prefix 46000 maps to operator 5.
		AppHost.start("460001234567890", "860000000000001", "898600000000001");
		AInf.getImsi(8);
		JSONObject ids = new JSONObject(AppHost.luaValues(8).get(0));
		assertEquals("460001234567890", ids.getString("imsi"));
		assertEquals("860000000000001", ids.getString("imei"));
		assertEquals("898600000000001", ids.getString("simserial"));
		assertEquals(5, ids.getInt("operator"));

		// AppHost clears BMgr's cached imsi and this start has no SIM, so the expected old IMSI
		// can only come from what the first call saved in shared preferences.
		AppHost.start(null, null, null);
		AInf.getImsi(9);
		assertEquals("460001234567890", new JSONObject(AppHost.luaValues(9).get(0)).getString("imsi"));
	}

	@Test
	public void httpPostHandsBodyToLua() throws Exception {
		// An array, so the handler lambda on the server thread can pass the request body back.
		final String[] received = new String[1];
		// Port 0 lets the system choose a free port, read back through getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			InputStream in = exchange.getRequestBody();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			in.transferTo(body);
			received[0] = body.toString("UTF-8");
			byte[] answer = "ok".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		});
		server.start();
		try {
			// Pairs are split by ';' and key from value by ','; the entry "bad" has no comma and
			// must not reach the server.
			AInf.doHttpPost("http://127.0.0.1:" + server.getAddress().getPort() + "/", "uid,7;name,abc;bad", 10);
			// The post runs off the main thread, so awaitLua polls for up to about 15 s.
			assertEquals(Collections.singletonList("ok"), AppHost.awaitLua(10));
			assertTrue(received[0], received[0].contains("uid=7") && received[0].contains("name=abc"));
			assertFalse(received[0].contains("bad"));
		} finally {
			server.stop(0);
		}

		int port;
		// The socket is closed before use, so nothing listens on the port and the failed post must
		// still answer Lua with an empty string.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		AInf.doHttpPost("http://127.0.0.1:" + port + "/", "", 11);
		assertEquals(Collections.singletonList(""), AppHost.awaitLua(11));
	}

	@Test
	public void exitConfirmedOrCancelled() {
		AInf.exitGame(12);
		// Cancel answers "0" and must leave the activity running.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Collections.singletonList("0"), AppHost.luaValues(12));
		assertFalse(activity.isFinishing());

		AInf.exitGame(16);
		// cancel() acts like the back key and also answers "0".
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Collections.singletonList("0"), AppHost.luaValues(16));

		// Confirm comes last because it finishes the activity.
		AInf.exitGame(13);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Collections.singletonList("1"), AppHost.luaValues(13));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void clipboardTextReachesLua() {
		AInf.copyFromClipboard(14);
		// An empty clipboard still answers Lua, with an empty string.
		assertEquals(Collections.singletonList(""), AppHost.luaValues(14));

		ClipboardManager clip = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		clip.setPrimaryClip(ClipData.newPlainText("code", "ABC123"));
		AInf.copyFromClipboard(15);
		assertEquals(Collections.singletonList("ABC123"), AppHost.luaValues(15));
	}

	@Test
	public void gamePauseAsksForAd() {
		AInf.gamePause();
		// The ad request is seen only as the ad stub's log line.
		assertEquals(Collections.singletonList("ShowAd"), AppHost.logs(com.lcao.sdk.LcaoSDK.TAG));
	}
}
