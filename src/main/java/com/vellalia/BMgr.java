/*
 * Routes purchases requested from Lua to one of several payment paths and reports the outcome
 * back. The constructor must run first: it stores the activity in a static field, caches the IMSI
 * and IMEI, derives an operator code, loads the pay configuration and creates SSdk. pay saves the
 * purchase details in static fields and then, on the UI thread, chooses SSdk.doPay, LcaoSDK.SdkPay
 * or LcaoSDK.SIMPay. The choice depends on the IMSI, payType and the SSdk rules. mLcaoPayCallback
 * reads the shared type and isFaildToPay fields to decide whether a failure gets a second attempt,
 * and callBack sends the result to the Lua function saved by pay.
 */
package com.vellalia;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.lcao.sdk.LcaoSDK;
import com.lcao.sdk.callback.LcaoPayCallback;
import com.vellalia.ops.ssdk.SSdk;

import java.util.HashMap;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONException;

public class BMgr {
	public static Cocos2dxActivity activity = null;	
    //手机信息
	private static String imei = null;
	private static String imsi = null;
	private static String TAG="BillingSDK";
	/**
	 * Holds the result of getOperatorByImsi: 5, 2 or 4, or 99 when the IMSI is null or matches no
	 * prefix.
	 */
	private static int operator = 5;//5：移动，2：联通，4：电信，99：未知
	/**
	 * Set to 1 only by the constructor.
	 */
	private static int payInitState=0; //0未初始化，1成功
	/**
	 * Lua handle from the latest pay call; each call overwrites it, and callBack releases it.
	 */
	static int luaPayCallbackFunction=0;
    static String payCode;
    static String extra;
    static int randNum;
    /**
     * Read from SSdk.mInitJson for the strategy tied to the code. Because it is static, it keeps
     * the last value when mInitJson is null.
     */
    static int strategyType;
    
    static String packName;
    static String packPrice;
    
    /**
     * Set to true by the four-argument pay and cleared by the first retry in payFaild, which
     * limits types 1 and 2 to one retry.
     */
    public static boolean isFaildToPay = false;//判断支付失败后是否需要支付转换
    /**
     * Records which path the current purchase took, for payFaild: 1 is the strategy-3 SIM pay, 2
     * is the province-rule SIM pay, 3 is the plain SIM pay, and 0 means no retry.
     */
    public static int type = 0;
    
	public  BMgr(Cocos2dxActivity activity){
		Log.e("LCAO", "---BMgr创建---");
		// Assigns the static field, so every static method uses the activity from the most
		// recently built instance.
		this.activity = activity;
		// getImsi(Context) fills the cache here, so the call that follows just returns it.
		operator = getOperatorByImsi(getImsi(this.activity));
		getImsi(this.activity);
		getImei(this.activity);
		payInitState=1;
		Constant.getPayConf(activity);
		initOtherOpPay();
	}
	public void initOtherOpPay() {	
		Log.e("LCAO", "---ssdk初始化---");
		new SSdk(activity);
	}
	private static final LcaoPayCallback mLcaoPayCallback = new LcaoPayCallback(){
		
		@Override
		public void payCancel(){
			try {
				// Each callback waits 500 ms on the calling thread before notifying MainActivity.
				Thread.sleep(500);
				MainActivity.buyCancel();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}			
		}

		@Override
		public void paySusses(){		
			try {
				Thread.sleep(500);
				MainActivity.buySuccess();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void payFaild(String str){
			try {
				Thread.sleep(500);
				// For types 1 and 2, the first failure retries through SSdk.doPay with the same
				// type, code, name, price and extra. The flag is cleared first, so a failed retry
				// ends in buyFaid.
				if(type == 1 || type == 2){
					if (isFaildToPay) {	
						Log.e(TAG, "----失败转换策略   超级支付----type= " + type);
						isFaildToPay = false;
						SSdk.doPay(type, payCode, packName, packPrice, extra, mLcaoPayCallback);
					} else {
						Log.e(TAG, "----失败支付转换支付失败---" + str);
						MainActivity.buyFaid();
					}
				}else if(type == 3){
					// type is reset before the retry through LcaoSDK.SdkPay, so if that also
					// fails, the final branch reports buyFaid.
					type = 0;
					Log.e(TAG, "----咪咕支付失败转第三方code:" + payCode);
					LcaoSDK.SdkPay(Constant.getPayCode(payCode), mLcaoPayCallback);
				}else{
					Log.e(TAG, "----正常支付失败---" + str);
					MainActivity.buyFaid();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	};
	public static void pay(final String code, final int rand, final int callbackFun,final int payType){
		Log.e(TAG, "---pay111111---");
		isFaildToPay = true;	
		type = 0;
		// extra is normalised toward 16 characters. "unknown" plus 13 digits is 20 characters,
		// which is cut to 16; "ab" plus 13 digits is 15, and one "L" makes it 16.
		extra=AInf.getChannelId()+System.currentTimeMillis();
		if(extra.length()>16)
		{
			extra=extra.substring(0,16);
		}else if(extra.length()<16){
			extra+="L";
		}
		Log.e(TAG, "----extra--"+extra);
		payCode=code;
		randNum=rand;
		luaPayCallbackFunction=callbackFun;
		Log.e(TAG, "----code--"+code);
		try {
			
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Log.e(TAG, "----payType:" + payType);
					// Looked up on the UI thread; the name and price are also used by payFaild's
					// retry through the static fields.
					HashMap<String, String> payconf = Constant.getPayCode(code);
					packName = payconf.get("Name");
					packPrice = payconf.get("Money");
					Log.e(TAG, "----packName--" + packName);
					Log.e(TAG, "----packPrice--" + packPrice);
					//特殊计费点-直接超转
					if(code.equals("TOOL101") || code.equals("TOOL102"))
					{
						if (SSdk.canPay(payCode)) 
						{
							Log.e(TAG, "----特殊礼包超级支付code:" + code);
							SSdk.doPay(1, payCode, packName, packPrice, "", mLcaoPayCallback);
						} else {
							MainActivity.buyFaid();
						}
					} else if (Constant.getPayCode(code).toString().length() < 10) {
						Toast.makeText(activity, "游戏传来code不对，找游戏改Code:" + code, Toast.LENGTH_LONG).show();
						MainActivity.buyFaid();
					} else if ("".equals(BMgr.getImsi())
							|| BMgr.getImsi() == null) {//无卡第三方
						// With no IMSI, payment goes through LcaoSDK.SdkPay, and type stays 0, so
						// a failure is not retried.
						Log.e(TAG, "----无卡第三方支付code:" + code);
						LcaoSDK.SdkPay(Constant.getPayCode(code), mLcaoPayCallback);
					} else {//有卡支付		
						Log.e(TAG, "----AAAAAAAAA----" + SSdk.rules);
						try {
							// With an IMSI, routing follows SSdk.rules: a rule for this code
							// first, then a non-empty province_rule, then plain SIM pay. payType
							// 99 replaces SIM pay with SdkPay, except in the strategy-3 and direct
							// SSdk branches.
							if (SSdk.rules != null) {
								if (SSdk.rules.has(code)) {//rules有该礼包
									Log.e(TAG, "----rules有该礼包----");
									String strategy = SSdk.rules.getString(code);
									Log.e(TAG, "----strategy--" + strategy);
									
									if (SSdk.mInitJson != null) {//Json
										// optInt yields 0 for a missing key, so an unlisted
										// strategy never sets type 1.
										strategyType = SSdk.mInitJson.optInt(strategy);
									}
									Log.e(TAG, "----strategyType--" + strategyType);
									if (strategyType == 3){//运营商支付，失败后转换
										type = 1;
										Log.e(TAG, "----计费策略为3  运营商失败转换----");
										LcaoSDK.SIMPay(Constant.getPayCode(code), extra, mLcaoPayCallback);
									}else if (SSdk.canPay(payCode) ) {//直接超转类型
										Log.e(TAG, "----1111有卡超级支付code:" + code);
										SSdk.doPay(1, payCode, packName, packPrice, "", mLcaoPayCallback);
									} else {						
										if(payType != 99){
											type = 3;
											Log.e(TAG, "----1111有卡运营商支付code:" + code);
											LcaoSDK.SIMPay(Constant.getPayCode(code), extra, mLcaoPayCallback);
										}else{
											Log.e(TAG, "----1111有卡第三方支付code:" + code);
											LcaoSDK.SdkPay(Constant.getPayCode(code), mLcaoPayCallback);
										}
									}
								} else if (!SSdk.rules.has(code)
										&& !SSdk.province_rule.equals("")) {//有卡没有该礼包，但是有省份策略
									Log.e(TAG, "----rules中没有该礼包,但是返回的省份策略不为空----");
									if(payType != 99){
										type = 2;
										Log.e(TAG, "----2222有卡运营商支付code:" + code);
										LcaoSDK.SIMPay(Constant.getPayCode(code), extra, mLcaoPayCallback);
									}else{
										Log.e(TAG, "----2222有卡第三方支付code:" + code);
										LcaoSDK.SdkPay(Constant.getPayCode(code), mLcaoPayCallback);
									}
								} else {
									Log.e(TAG, "----该礼包没有计费策略,省份策略为空,正常运营商支付----");
									if(payType != 99){
										type = 3;
										Log.e(TAG, "----3333有卡运营商支付code:" + code);
										LcaoSDK.SIMPay(Constant.getPayCode(code), extra, mLcaoPayCallback);
									}else{
										Log.e(TAG, "----3333有卡第三方支付code:" + code);
										LcaoSDK.SdkPay(Constant.getPayCode(code), mLcaoPayCallback);
									}
								}
							} else {//rules为空时
								Log.e(TAG, "----rules为空----");
								if(payType != 99){
									type = 3;
									Log.e(TAG, "----3333有卡运营商支付code:" + code);
									LcaoSDK.SIMPay(Constant.getPayCode(code), extra, mLcaoPayCallback);
								}else{
									Log.e(TAG, "----3333有卡第三方支付code:" + code);
									LcaoSDK.SdkPay(Constant.getPayCode(code), mLcaoPayCallback);
								}
							}
						} catch (JSONException e) {
							// On a JSON error only logs are written; neither a payment nor buyFaid
							// follows.
							e.printStackTrace();
							Log.e(TAG, "----JSONException" + e.getMessage());
						}
					}
				}
			});
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Does no SSdk routing and sets no retry state. type, isFaildToPay and extra keep what the
	 * last four-argument call left, and payFaild acts on those values.
	 */
	public static void pay(final String code,final int rand,final int callbackFun){
		Log.e("LCAO", "---pay22222---");
        payCode=code;
        randNum=rand;
        luaPayCallbackFunction=callbackFun;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				if(Constant.getPayCode(code).toString().length()<10)
				{
					Toast.makeText(activity, "游戏传来code不对，找游戏改Code:"+code, Toast.LENGTH_LONG).show();
					MainActivity.buyFaid();
				}else
				{
					if("".equals(BMgr.getImsi()) || BMgr.getImsi()==null)
					{	
						//无卡支付	
						Log.e(TAG, "----无卡支付code:"+code);
						LcaoSDK.SdkPay(Constant.getPayCode(code), mLcaoPayCallback);
										
					}else
					{
						//有卡支付
						Log.e(TAG, "----有卡支付code:"+code);
						LcaoSDK.SIMPay(Constant.getPayCode(code), extra, mLcaoPayCallback);
					}
				}
				
			}
		});
	}
	
	public static void callBack(final int result)
	{
		// Runs on the GL thread and sends payCode under the key "payType". The handle is released
		// afterwards, so only one result reaches Lua for each stored handle.
		activity.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				HashMap<String,Object> data=new HashMap<String, Object>();
				data.put("result", result);
				data.put("operator", operator);
				data.put("payType", payCode);
				data.put("randNum", randNum);

				String str=AUtils.map2Json(data);
				Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaPayCallbackFunction, str);
				Cocos2dxLuaJavaBridge.releaseLuaFunction(luaPayCallbackFunction);
			}
		});
	}
	
	
	private static String getImei(final Context context){
        // The IMEI is queried again only while the cache is null or blank, so a failed read is
        // retried on the next call.
        if ((imei == null) || (imei.trim().length() <= 0)) {
          imei = ((TelephonyManager)context.getSystemService( Context.TELEPHONY_SERVICE )).getDeviceId();
     
        }
        return imei;
    }
    private static String getImsi(final Context context){
        if ((imsi == null) || (imsi.trim().length() <= 0)) {
          imsi = ((TelephonyManager)context.getSystemService( Context.TELEPHONY_SERVICE )).getSubscriberId();
     
        }
        return imsi;
    }

    
    private int  getOperatorByImsi(String imsi){
    	if (imsi != null) {
			// Matches the IMSI's leading five digits: the first group maps to 5, the second to 2,
			// the third to 4, and anything else to 99.
			if (imsi.startsWith("46000") || imsi.startsWith("46002") || imsi.startsWith("46007") || imsi.startsWith("46020") ) {
				return 5;	//"中国移动";
			} else if (imsi.startsWith("46001") || imsi.startsWith("46006") || imsi.startsWith("46009")) {
				return 2;	//"中国联通";
			} else if (imsi.startsWith("46003") || imsi.startsWith("46005")
					|| imsi.startsWith("46011")) {
				return 4;	//"中国电信";
			}
			else {
				return 99;	//"未知运营商";
			}
		}
		else {
			return 99;
		}
    }
    
    public static int getOperator(){
    	return operator;
    }
    public static String getImsi(){
    	// Null is mapped to "", so callers see an empty string rather than null.
    	return imsi==null?"":imsi;
    }
    
    public static String getImei(){
    	return imei==null?"":imei;
    }

	public static int isPayInit() {
		return payInitState;
	}

}
