/*
 * 替身：Cocos2d-x 引擎的 Activity。这里没有引擎和 GL 线程，
 * runOnGLThread 把任务交给 UI 线程执行。
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {
	private static Context sContext = null;

	public static Context getContext() {
		return sContext;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sContext = this;
	}

	/**
	 * Runs the task on the UI thread, unlike Cocos2d-x, which queues it on the GL thread.
	 */
	public void runOnGLThread(Runnable runnable) {
		runOnUiThread(runnable);
	}
}
