package com.vellalia;

import java.util.HashMap;

import org.json.JSONObject;

public class AUtils {
	/**
	 * @brief 把 HashMap 转成 JSON 字符串，交给 Lua
	 */
	public static String map2Json(HashMap<String, ?> data)
	{
		return new JSONObject(data).toString();
	}
}
