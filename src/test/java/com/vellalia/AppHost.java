/*
 * Shared by the tests and the launcher: starts MainActivity under Robolectric with a chosen SIM
 * and reads back what the Lua bridge stub logged. The stub logs each call as "<id> <value>" and
 * each release as "<id> released" under its tag, and these helpers parse that format. Logs pile up
 * within a test, so each Lua id should be used for one call only.
 */
package com.vellalia;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** 测试和启动共用：像 Android 一样启动 MainActivity，读出 Lua 桥替身记下的内容 */
class AppHost {
	/** 以给定的 SIM（imsi 为 null 表示无卡）启动应用 */
	static MainActivity start(String imsi, String imei, String simSerial) throws Exception {
		// Resets BMgr's static imsi and imei by reflection so this start reads the telephony
		// shadow again rather than keeping an earlier start's SIM.
		for (String name : new String[] {"imsi", "imei"}) {
			Field field = BMgr.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		}
		TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setSubscriberId(imsi);
		shadowOf(telephony).setDeviceId(imei);
		shadowOf(telephony).setSimSerialNumber(simSerial);
		// setup() runs the activity through create and resume, so onCreate's billing setup and
		// receiver have run by return.
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Lua 收到的值，按顺序，不含 release */
	static List<String> luaValues(int luaFunction) {
		List<String> values = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Cocos2dxLuaJavaBridge.TAG)) {
			// The trailing space keeps id 1 from matching a message of id 12.
			if (item.msg.startsWith(luaFunction + " ") && !item.msg.equals(luaFunction + " released"))
				values.add(item.msg.substring((luaFunction + " ").length()));
		}
		return values;
	}

	/** 等后台线程把结果交给 Lua */
	static List<String> awaitLua(int luaFunction) throws InterruptedException {
		// Up to 300 rounds of 50 ms, about 15 s, idling the main looper each round so replies
		// posted to the UI thread can run; an empty list means nothing arrived.
		for (int i = 0; i < 300 && luaValues(luaFunction).isEmpty(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		return luaValues(luaFunction);
	}

	static List<String> logs(String tag) {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			messages.add(item.msg);
		return messages;
	}
}
