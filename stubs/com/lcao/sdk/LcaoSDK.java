/*
 * 替身：发行商的广告和计费 SDK。这里没有它的服务：广告只记日志，
 * 支付一律回答未支付（payFaild），只有测试自己调用 setPaid(true) 才回答支付成功。
 */
package com.lcao.sdk;

import android.util.Log;

import com.lcao.sdk.callback.LcaoPayCallback;

import java.util.HashMap;

public class LcaoSDK {
	public static final String TAG = "LcaoSDK";
	private static boolean paid = false;

	public static void setPaid(boolean isPaid) {
		paid = isPaid;
	}

	public static void ShowAd() {
		Log.i(TAG, "ShowAd");
	}

	public static void SdkPay(HashMap<String, String> payInfo, LcaoPayCallback callback) {
		answer("SdkPay " + payInfo, callback);
	}

	public static void SIMPay(HashMap<String, String> payInfo, String extra, LcaoPayCallback callback) {
		answer("SIMPay " + payInfo + " " + extra, callback);
	}

	private static void answer(String request, LcaoPayCallback callback) {
		Log.i(TAG, request);
		if (paid) {
			callback.paySusses();
		} else {
			callback.payFaild("unpaid");
		}
	}
}
