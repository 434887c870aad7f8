package com.vellalia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * 启动器（README 的启动命令，普通测试不运行它）：在 Robolectric 上像 Android 一样启动 MainActivity，
 * 做几个游戏 Lua 脚本会做的调用，把日志（包括 Lua 收到的内容，TAG "Lua"）打印到 System.out。
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		ShadowLog.stream = System.out;
		AppHost.start("460001234567890", "860000000000001", "898600000000001");
		AInf.getAppInfo(1);
		AInf.getImsi(2);
		BMgr.pay("TOOL103", 42, 3, 0);
	}
}
