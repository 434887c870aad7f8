/*
 * Game activity that passes Android events to Lua callbacks. On create it publishes itself as
 * AInf.s_instance, builds a BMgr with itself and listens for connectivity broadcasts until
 * destroy. The exit dialog and network changes reach Lua through Cocos2dxLuaJavaBridge on the GL
 * thread. The static buy methods hand billing results to BMgr.callBack.
 */
package com.vellalia;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

public class MainActivity extends Cocos2dxActivity {
	/** 网络变化时通知Lua：有网络为"1"，没有为"0" */
	private final BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// An id of 0 counts as no Lua listener, and the broadcast is dropped.
			if (AInf.connectionChangeLuaFun == 0)
				return;
			// A missing extra defaults to false, so a broadcast without it reports "1".
			final String connected = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false) ? "0" : "1";
			runOnGLThread(new Runnable() {
				public void run() {
					// Unlike callLua, this function is not released, so the same id keeps
					// receiving every later change.
					Cocos2dxLuaJavaBridge.callLuaFunctionWithString(AInf.connectionChangeLuaFun, connected);
				}
			});
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AInf.s_instance = this;
		new BMgr(this);
		registerReceiver(connectionReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@Override
	protected void onDestroy() {
		// Unregistering pairs the registration in onCreate, so the receiver does not outlive the
		// activity.
		unregisterReceiver(connectionReceiver);
		super.onDestroy();
	}

	/**
	 * @brief 退出游戏，玩家确认后通知Lua("1")并结束，取消或返回键关闭时通知Lua("0")
	 */
	public void onExit(final int luaCallback) {
		runOnUiThread(new Runnable() {
			public void run() {
				new AlertDialog.Builder(MainActivity.this)
					.setMessage("确定要退出游戏吗？")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The Lua call is only queued to the GL thread, so it can run after
							// finish() has started closing the activity.
							callLua(luaCallback, "1");
							finish();
						}
					})
					.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							callLua(luaCallback, "0");
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						// Back key or touch outside cancels the dialog; with this listener each of
						// the three exits answers Lua exactly once.
						public void onCancel(DialogInterface dialog) {
							callLua(luaCallback, "0");
						}
					})
					.show();
			}
		});
	}

	private void callLua(final int luaCallback, final String value) {
		runOnGLThread(new Runnable() {
			public void run() {
				Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaCallback, value);
				// Released after its single call, so each id given to onExit gets one answer and
				// must not be reused.
				Cocos2dxLuaJavaBridge.releaseLuaFunction(luaCallback);
			}
		});
	}

	/**
	 * Result codes for BMgr.callBack: 1 success, 0 failure, 2 cancel.
	 */
	public static void buySuccess() {
		BMgr.callBack(1);
	}

	public static void buyFaid() {
		BMgr.callBack(0);
	}

	public static void buyCancel() {
		BMgr.callBack(2);
	}
}
