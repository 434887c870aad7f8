/*
 * 替身：运营商超级支付 SDK。它的策略服务器不在这里：rules（礼包 code 到策略名）
 * 和 mInitJson（策略名到策略类型）为 null，province_rule 为空，测试可以设置它们；
 * canPay 回答 false，doPay 一律回答未支付（payFaild）。
 */
package com.vellalia.ops.ssdk;

import android.app.Activity;
import android.util.Log;

import com.lcao.sdk.callback.LcaoPayCallback;

import org.json.JSONObject;

public class SSdk {
	public static final String TAG = "SSdk";
	public static JSONObject rules = null;
	public static JSONObject mInitJson = null;
	public static String province_rule = "";

	public SSdk(Activity activity) {
		Log.i(TAG, "init " + activity.getPackageName());
	}

	public static boolean canPay(String payCode) {
		return false;
	}

	public static void doPay(int type, String payCode, String name, String price, String extra, LcaoPayCallback callback) {
		Log.i(TAG, "doPay " + type + " " + payCode + " " + name + " " + price + " " + extra);
		callback.payFaild("unpaid");
	}
}
