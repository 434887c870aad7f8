/*
 * 替身：Cocos2d-x 引擎的 Lua 桥。这里没有 Lua 虚拟机，
 * 每次调用把函数 id 和值写到日志（TAG "Lua"），运行者由此看到 Lua 收到的内容。
 */
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxLuaJavaBridge {
	public static final String TAG = "Lua";

	public static int callLuaFunctionWithString(int luaFunctionId, String value) {
		Log.i(TAG, luaFunctionId + " " + value);
		return 0;
	}

	public static int releaseLuaFunction(int luaFunctionId) {
		Log.i(TAG, luaFunctionId + " released");
		return 0;
	}
}
