/*
 * Loads billing points once from the assets file payconf.json into a static map keyed by game
 * code, each entry holding its Name and Money strings, and looks them up by code. getPayConf must
 * have run before any lookup, otherwise every code gives an empty map.
 */
package com.vellalia;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class Constant {
	private static final String TAG = "Constant";
	/** 计费点：游戏的 code 到它的 "Name" 和 "Money" */
	private static HashMap<String, HashMap<String, String>> payConf = null;

	/**
	 * 从assets中的payconf.json读取计费点，只读一次
	 */
	public static void getPayConf(Context context)
	{
		if (payConf != null)
			return;

		// The map is created before the file is read, so if reading or parsing fails the method
		// never retries, and only the codes stored before the failure can be found.
		payConf = new HashMap<String, HashMap<String, String>>();
		try {
			StringBuilder sb = new StringBuilder();
			BufferedReader br = new BufferedReader(new InputStreamReader(context.getAssets().open("payconf.json"), "UTF-8"));
			String line;
			while ((line = br.readLine()) != null)
				sb.append(line);
			br.close();

			JSONObject conf = new JSONObject(sb.toString());
			Iterator<String> codes = conf.keys();
			while (codes.hasNext()) {
				String code = codes.next();
				JSONObject point = conf.getJSONObject(code);
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("Name", point.getString("Name"));
				map.put("Money", point.getString("Money"));
				payConf.put(code, map);
			}
		} catch (Exception e) {
			Log.e(TAG, "----读取计费点失败---" + e.getMessage());
		}
	}

	/**
	 * @return 该code的计费点，不认识的code返回空map
	 */
	public static HashMap<String, String> getPayCode(String code)
	{
		HashMap<String, String> point = payConf == null ? null : payConf.get(code);
		// A known code returns the cached map itself, so a caller that edits it edits the stored
		// entry; an unknown code returns a new empty map each time.
		return point == null ? new HashMap<String, String>() : point;
	}
}
