/*
 * Builds one analytics event (a show or a click) from caller key-value pairs plus device and
 * network details, and POSTs it as JSON. Callers chain build(type), then set calls, then
 * post(context); the map persists, so a second post resends earlier entries.
 */
package com.selbevia.midunovel.view.video.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;

import com.blankj.utilcode.util.NetworkUtils;
import com.blankj.utilcode.util.PhoneUtils;
import com.selbevia.midunovel.base.okgo.OkGo;
import com.selbevia.midunovel.base.okgo.callback.StringCallback;
import com.selbevia.midunovel.base.okgo.model.Response;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * 上传埋点数据
 */
public class MaidianUtil {

	private String TAG = "MaidianUtil";

	private String mCode = "0";
	private int type = 1; //1：展现   2：点击
	private Map<String, String> mMap;

	public final static int SHOW = 1;
	public final static int CLICK = 2;

	public static MaidianUtil build(int type){
		return  new MaidianUtil(type);
	}

	private MaidianUtil(int type){
		this.type = type;
	}

	/**
	 * The map is created on first use; a repeated key replaces its earlier value.
	 */
	public MaidianUtil set(String key, String value) {
		if(mMap == null){
			mMap = new HashMap<>();
		}
		mMap.put(key, value);
		return this;
	}
	
	@SuppressLint("CheckResult")
	public void post(Context context) {
		
		if(mMap == null){
			mMap = new HashMap<>();
		}
		
		try {
			JSONObject jsonObject = new JSONObject();
			JSONObject json = new JSONObject();

			if(mMap != null && mMap.size() != 0){
				Iterator iter = mMap.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry entry = (Map.Entry)iter.next();
					// Values are turned into text, so a null value is sent as "null".
					json.put((String) entry.getKey(), "" + entry.getValue());
				}
			}

			// Device fields are written after the caller's entries, so they overwrite any caller
			// key with the same name.
			json.put("version", "1.1.5.0");
			json.put("device_id", CommonUtils.getIMEI(context));
			json.put("device_type",PhoneUtils.getPhoneType() + "");
			json.put("connection_type", NetworkUtils.getNetworkType() + "");
			json.put("os_type", "Android");
			json.put("os_version", Build.VERSION.RELEASE + "");
			json.put("brand_name", Build.MANUFACTURER);
			json.put("ua", CommonUtils.getUserAgent());
			// Body shape is {json: {...}, type: value given to build, group: "1"}.
			jsonObject.put("json", json);
			jsonObject.put("type", type);
			jsonObject.put("group", "1");
			String url = "https://engine.adsdk.example/api/v1/activity/sdkBuryPoint";
			// The request runs asynchronously; success does nothing here.
			OkGo.<String>post(url).upJson(jsonObject)
					.execute(new StringCallback() {

						@Override
						public void onSuccess(Response<String> response) {
						}

						@Override
						public void onError(Response<String> response) {
							super.onError(response);
						}
					});

		} catch (Exception e) {
			// Any failure while building the JSON or starting the request is only printed, never
			// rethrown.
			e.printStackTrace();
		}
	}
}
