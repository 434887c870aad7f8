/*
 * Connects the Lua game layer to Android. Lua passes an int handle to a Lua function, and each
 * result comes back to it as a JSON or plain string through Cocos2dxLuaJavaBridge. Each callback
 * is called once and then released, so a handle serves a single request. Android work runs
 * directly or on the UI thread, and each call into Lua is posted to the GL thread with
 * runOnGLThread. Most methods go through s_instance, and several share the "gameConf" preferences
 * for the skipMovie flag and a cached IMSI.
 */
package com.vellalia;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.ClipboardManager;
import android.util.Log;

import com.lcao.sdk.LcaoSDK;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

import org.apache.http.Header;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

public class AInf {
	public static String TAG="AInf";
	/**
	 * Cache for getChannelId; it stays null until the first call.
	 */
	static String channelId;
	/**
	 * Activity used by most methods here without a null check, so it must be assigned before they
	 * are called.
	 */
	public static MainActivity s_instance = null;
	/** 网络变化的Lua回调 */
	static public int connectionChangeLuaFun = 0;
	
	/**
	 * 从assets中的cid文件读取渠道号，读取失败时为"unknown"
	 */
	public static String getChannelId()
	{
		// The value is cached after the first call, including the "unknown" fallback, so the asset
		// is read at most once per process.
		if (channelId != null)
			return channelId;
		
		// Set before the read so that any exception leaves "unknown" in place. Lines are joined
		// without separators: a file with lines "ab" and "12" gives "ab12".
		channelId = "unknown";
		try {
			InputStream is = s_instance.getAssets().open("cid");
			if (is != null) {
				StringBuilder sb = new StringBuilder();
				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				while (br.ready())
					sb.append(br.readLine());
				br.close();
				channelId = sb.toString();
			}
		} catch (Exception e) {}
		return channelId;
	}

	/**
	 * @brief 获取应用信息
	 * @param callbackFun
	 * 			Lua回调，参数为应用信息的JSON字符串
	 */
	static public void getAppInfo(final int callbackFun)
	{
		// Runs on the GL thread so that the Lua callback is invoked there.
		s_instance.runOnGLThread(new Runnable() 
		{
			@Override
			public void run() 
			{
				HashMap<String, Object> data = new HashMap<String, Object>();

				// basePath is only present when external storage is mounted, and it ends with a
				// separator.
				if ( !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ) 
				{
					data.put("hasSDCard", false);
				} 
				else 
				{
					String basePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
					data.put("hasSDCard", true);
					data.put("basePath", basePath);
				}
				// Any exception stops the map from being filled, but the partial map is still sent
				// to Lua, so keys after the failing step can be missing.
				try
				{
					PackageInfo pi = s_instance.getPackageManager().getPackageInfo(s_instance.getPackageName(), PackageManager.GET_META_DATA);
					data.put("versionCode", pi.versionCode);
    				data.put("packageName", pi.packageName);
    				data.put("versionName", pi.versionName);
    				data.put("appID", "YOUR_APP_ID");

    				String apkFilePath = s_instance.getApplicationInfo().sourceDir;
    				data.put("apkPath", apkFilePath);
    				
					ApplicationInfo ainfo = s_instance.getBaseContext().getPackageManager().getApplicationInfo(
							s_instance.getBaseContext().getPackageName(), PackageManager.GET_META_DATA);
					// A manifest without a meta-data block makes this throw, and the catch absorbs
					// it. dservice is added, as "1", only when the flag is true.
					boolean dservice = ainfo.metaData.getBoolean("dservice");
					if (dservice)
    				{
    					data.put("dservice", "1");
    				} 
					
					String channel = getChannelId();
					data.put("channelId", channel);
					
					SharedPreferences prefs = s_instance.getSharedPreferences("gameConf", MainActivity.MODE_PRIVATE);
					// Defaults to "0" until setSkipMovie stores a value.
					String skip = prefs.getString("skipMovie", "0");
					data.put("skipMovie", skip);
					
					data.put("brand", android.os.Build.BRAND);
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
				}
				
				String ret = AUtils.map2Json(data);
				Cocos2dxLuaJavaBridge.callLuaFunctionWithString(callbackFun, ret);
				// Released right after the single call, so Lua must pass a fresh handle for each
				// request.
				Cocos2dxLuaJavaBridge.releaseLuaFunction(callbackFun);
			}
		});
	}
	
	
	static public void setSkipMovie(String skip)
	{
		SharedPreferences prefs = s_instance.getSharedPreferences("gameConf", MainActivity.MODE_PRIVATE);
		// commit writes synchronously, so a later getAppInfo sees the new value.
		prefs.edit().putString("skipMovie", skip).commit();
	}
	/**
	 * @brief 获取是否有足够空间
	 * @param needSize 需要的空间大小
	 * @param storageType 1：检查SD卡，其他：检查手机内部存储
	 * @return 空间足够返回1，否则返回0
	 */
	static public int checkAvailableBlock(int needSize, int storageType)	{		
		// needSize is compared with bytes. For example, needSize 1048576 with 2 free blocks of
		// 4096 bytes gives 8192 < 1048576, so the result is 0.
		int checkblock = 0;
		long availableSize = 0;
		if(storageType == 1){
			availableSize = readSDCard();
		}else{
			availableSize = readSystem();
		}
		
		if(availableSize >= needSize)
		{
			checkblock = 1;
		}

		return checkblock;

	}
	/**
	 * @获取SD卡剩余空间
	 * 
	 */
	static public long readSDCard() {
        String state = Environment.getExternalStorageState();
        long availableSize = 0;
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            File sdcardDir = Environment.getExternalStorageDirectory();
            StatFs sf = new StatFs(sdcardDir.getPath());
            // Free bytes are available blocks times block size; the result stays 0 when storage is
            // not mounted.
            long blockSize = sf.getBlockSize();
            long availCount = sf.getAvailableBlocks();
            availableSize = availCount*blockSize;
        }
        return availableSize;

    } 
	/**
	 * @获取手机内部剩余存储空间
	 * 
	 */
	static public long readSystem() {
		//获取内部存储（data分区）路径
        File path = Environment.getDataDirectory();
        // Measures the data partition; unlike readSDCard, there is no mount check.
        StatFs sf = new StatFs(path.getPath());
        long blockSize = sf.getBlockSize();
        long availCount = sf.getAvailableBlocks();
        return availCount*blockSize;


	}
	

	/**
	 * 
	 * @brief 注册网络监听callback
	 * @param callbackFun
	 */
	static public void onConnectionChange(final int callbackFun){
		// Only stores the handle. Nothing here calls or releases it, and each call replaces the
		// previous handle.
		AInf.connectionChangeLuaFun=callbackFun;
	}
	

	
	/**
	 * 打开web链接服务
	 * 
	 * @param url
	 */
	static public void openLink(String url){
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		// The URL goes to whichever activity handles ACTION_VIEW; no check for a handler is made
		// before starting it.
		s_instance.startActivity(intent);
	}
	
	static public void getImsi(final int callbackFun){
		s_instance.runOnGLThread(new Runnable()
		{
			@Override
			public void run() 
			{
				
				HashMap<String , Object> data = new HashMap<String , Object>();
				
				// These identifiers come from BMgr's cache, which returns "" rather than null.
				String imsi=BMgr.getImsi();
				String imei=BMgr.getImei();
				String androidid=Settings.Secure.getString(
						s_instance.getContentResolver(),
						Settings.Secure.ANDROID_ID);
				String simserial=((TelephonyManager) s_instance
			            .getSystemService(Context.TELEPHONY_SERVICE))
			            .getSimSerialNumber();
				
				SharedPreferences prefs = s_instance.getSharedPreferences("gameConf", MainActivity.MODE_PRIVATE);
				// An empty IMSI falls back to the last non-empty value saved in gameConf, and a
				// non-empty one overwrites it. Lua therefore still gets an IMSI if a later read
				// comes back empty.
				if ( "".equals(imsi) )
				{
					imsi = prefs.getString("imsi", "");
				}
				else
				{
					prefs.edit().putString("imsi", imsi).commit();
				}
				
				data.put("imsi", imsi);
				data.put("imei", imei);
				data.put("simserial", simserial);
				data.put("androidid", androidid);
				data.put("manufacturer", Build.MANUFACTURER);
				//运营商代码
				data.put("operator", BMgr.getOperator());
				
				String ret = AUtils.map2Json(data);
				Cocos2dxLuaJavaBridge.callLuaFunctionWithString(callbackFun, ret);
				Cocos2dxLuaJavaBridge.releaseLuaFunction(callbackFun);
			}
		});
	}
	
	/**
	 * 参数格式为 "key1,value1;key2,value2"
	 */
	static public void doHttpPost(String url,String params,final int callbackFun){
		AsyncHttpClient client = new AsyncHttpClient();
		AsyncHttpResponseHandler handler = new LuaHttpResponseHandler(callbackFun);
		RequestParams request = new RequestParams();
		// Pairs are split on ';' and then on ','. Only entries with exactly one comma are kept, so
		// "a,1;b;c,2,3" sends only a=1.
		if(!"".equals(params)){
			String[] pairs = params.split(";");
			for (int i = 0; i < pairs.length; i++) {
				String[] pair = pairs[i].split(",");
				if (pair.length == 2)
				{
					request.put(pair[0], pair[1]);
				} 
			}
		}
		// Timeout in milliseconds.
		client.setTimeout(5000);
		// Asynchronous; the handler receives the outcome and forwards it to Lua.
		client.post(url, request, handler);
	}
	
	/** 将HTTP请求结果回传给Lua */
	static class LuaHttpResponseHandler extends AsyncHttpResponseHandler {
		/**
		 * Lua function handle that receives the response body exactly once.
		 */
		private final int luaCallback;
		public LuaHttpResponseHandler(int luaCallback){
			this.luaCallback = luaCallback;
		}
		
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			// A null body is sent to Lua as "".
			callLua(responseBody == null ? "" : new String(responseBody));
		}
		
		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			// A failure reaches Lua as "", the same value as an empty successful body.
			callLua("");
		}
		
		private void callLua(final String value) {
			// Posted to the GL thread, where the other Lua calls in this class run, and the handle
			// is released after use.
			s_instance.runOnGLThread(new Runnable() {
				public void run() {
					Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaCallback, value);
					Cocos2dxLuaJavaBridge.releaseLuaFunction(luaCallback);
				}
			});
		}
	}
	
	@SuppressWarnings("unused")
	private void getMobileInfo() {
		HashMap<String , String> data = new HashMap<String , String>();
		
		String imsi=((TelephonyManager) s_instance
	            .getSystemService(Context.TELEPHONY_SERVICE))
	            .getSubscriberId();
		
		String simserial=((TelephonyManager) s_instance
	            .getSystemService(Context.TELEPHONY_SERVICE))
	            .getSimSerialNumber();
		String imei=((TelephonyManager) s_instance
	            .getSystemService(Context.TELEPHONY_SERVICE))
	            .getDeviceId();
		String androidid=Settings.Secure.getString(
	            s_instance.getContentResolver(),
	            Settings.Secure.ANDROID_ID);
		
		if(imsi != null)
		{
			data.put("imsi", imsi);
		}
		if(simserial != null)
		{
			data.put("simserial", simserial);
		}
		if(imei != null)
		{
			data.put("imei", imei);
		}
		data.put("androidid", androidid);

		data.put("manufacturer", android.os.Build.MANUFACTURER);
        data.put("brand", android.os.Build.BRAND);
        data.put("model", android.os.Build.MODEL);
        data.put("systemVersion", android.os.Build.VERSION.RELEASE);
	}
	
	
	public static void exitGame(int luaCallback) {
		s_instance.onExit(luaCallback);
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void copyFromClipboard(int luaCallback) {
		// The clipboard is read on the UI thread, and the result is then posted back to the GL
		// thread for Lua.
		s_instance.runOnUiThread(new ClipboardCopyTask(luaCallback));
	}
	static class ClipboardCopyTask implements Runnable {
		private int luaCallback;
		public ClipboardCopyTask(int luaCallback){
			this.luaCallback = luaCallback;
		}
		
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
		public void run(){  
        	String value = "";
			try {
	        	int currentapiVersion = android.os.Build.VERSION.SDK_INT;
	        	// Chooses the clipboard class by API level. Both paths leave value as "" when
	        	// there is no text or an exception occurs.
	        	if (currentapiVersion >= Build.VERSION_CODES.HONEYCOMB) {  
	        		android.content.ClipboardManager clip = (android.content.ClipboardManager) MainActivity.getContext().getSystemService(Context.CLIPBOARD_SERVICE);	            
	    			if (clip.hasText())
	    			{
	    				value = clip.getText().toString();
	    			} 
	        	} else {  
	        		ClipboardManager clip = (ClipboardManager) MainActivity.getContext().getSystemService(Context.CLIPBOARD_SERVICE);	            
	    			if(clip.hasText())
	    			{
	    				value = clip.getText().toString();
	    			}
	        	}  
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			
				// Copied into a final local so the inner Runnable can capture it.
				final String tmpValue = value;
				s_instance.runOnGLThread(new Runnable() {
					public void run() {
						Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaCallback, tmpValue);
						Cocos2dxLuaJavaBridge.releaseLuaFunction(luaCallback);
					}

				});
        }  
  
    } 
	
	public static void gamePause(){
		Log.e("TAG", "----进来调用广告方法");
		// Logs under the literal tag "TAG", not this class's TAG field, and then shows an ad
		// through LcaoSDK.
		LcaoSDK.ShowAd();
	}
}
