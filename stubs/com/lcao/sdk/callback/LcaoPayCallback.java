/*
 * 替身：发行商广告和计费 SDK 的支付回调。
 */
package com.lcao.sdk.callback;

public interface LcaoPayCallback {
	void payCancel();

	void paySusses();

	void payFaild(String str);
}
