/*
 * Turns JSON response strings from the server into ApiResponse objects. Each parse method first
 * copies the "respbase" object into a ResponseBase (description, code and status) using lenient
 * getters that default to "" and false. It then fills the data payload from "respparam" in a shape
 * that depends on the call. Every method returns null when "respbase" is absent. When parsing
 * throws, the exception is logged and the ApiResponse built so far is returned, which means the
 * base is missing if the JSON itself was malformed, or the base is set without a payload if a
 * later step failed.
 */
package com.solvirio.dingdong.util;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.solvirio.dingdong.response.ApiResponse;
import com.solvirio.dingdong.response.ApiResponse.ResponseBase;
import com.solvirio.dingdong.response.CloudInfoResponse;
import com.solvirio.dingdong.response.LoginPayload;
import com.solvirio.dingdong.response.UserInfo;
import com.solvirio.dingdong.response.UserVboxList;
import com.solvirio.dingdong.response.VBoxEntry;

/**
 * All members are static; the class holds no state between calls.
 */
public final class ResponseParser {
	/**
	 * Returns "" when the object is null or lacks the key, and also when getString throws, after
	 * printing the stack trace.
	 */
	private static String getStringOrEmpty(String key, JSONObject object) {
		String result = "";
		if (object != null && object.has(key)) {
			try {
				result = object.getString(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Returns false when the object is null, the key is absent, or the value cannot be read as a
	 * boolean.
	 */
	private static Boolean getBooleanOrFalse(String key, JSONObject object) {
		Boolean result = false;
		if (object != null && object.has(key)) {
			try {
				result = object.getBoolean(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * 处理Reset返回的数据类型
	 */
	public static ApiResponse parseVboxResetEntity(String responseString) {
		Logger.log("zpp", "解析:getVboxResetEntity : " + responseString);
		ApiResponse baseResponse = new ApiResponse();
		// ResponseBase is an inner class, so a throwaway ApiResponse is created only to act as its
		// enclosing instance.
		ResponseBase responseBase = new ApiResponse().new ResponseBase();
		try {
			JSONObject baseObject = new JSONObject(responseString);
			// Callers must null-check the result, because a reply without "respbase" yields null
			// rather than an empty response.
			if (baseObject.has("respbase")) {
				JSONObject respbaseObject = baseObject.getJSONObject("respbase");
				responseBase.returnDesc = getStringOrEmpty("returndesc", respbaseObject);
				responseBase.returnCode = getStringOrEmpty("returncode", respbaseObject);
				responseBase.status = getBooleanOrFalse("status", respbaseObject);
				baseResponse.base = responseBase;
			} else {
				baseResponse = null;
			}
		} catch (Exception e) {
			// This method alone catches every Exception, not just JSONException; any failure still
			// returns the response without a base.
			Logger.log("zpp", "解析exception : " + e.toString());
			e.printStackTrace();
		}
		return baseResponse;
	}

	/**
	 * 用来处理login登录返回的json数据值。
	 */
	public static ApiResponse parseLoginEntity(String responseString) {
		Logger.log("zpp", "解析:getLoginEntity : " + responseString);
		LoginPayload loginPayload = new LoginPayload();
		// The payload is passed in at construction and assigned again as data once the user info
		// is filled.
		ApiResponse baseResponse = new ApiResponse(loginPayload);
		ResponseBase responseBase = new ApiResponse().new ResponseBase();
		try {
			JSONObject baseObject = new JSONObject(responseString);
			if (baseObject.has("respbase")) {
				JSONObject respbaseObject = baseObject.getJSONObject("respbase");
				responseBase.returnDesc = getStringOrEmpty("returndesc", respbaseObject);
				responseBase.returnCode = getStringOrEmpty("returncode", respbaseObject);
				responseBase.status = getBooleanOrFalse("status", respbaseObject);
				baseResponse.base = responseBase;

				// A missing "respparam" or "userbaseinfo" throws a JSONException that is caught
				// below. The response then keeps its parsed base, but loginPayload gets no
				// UserInfo.
				JSONObject respparamObject = baseObject.getJSONObject("respparam");

				JSONObject userBaseInfoObject = respparamObject.getJSONObject("userbaseinfo");
				UserInfo userInfo = new UserInfo();
				userInfo.imgUrl = getStringOrEmpty("imgurl", userBaseInfoObject);
				userInfo.lastModify = getStringOrEmpty("lastmodify", userBaseInfoObject);
				userInfo.nickname = getStringOrEmpty("nickname", userBaseInfoObject);
				userInfo.sex = getStringOrEmpty("sex", userBaseInfoObject);
				userInfo.userId = getStringOrEmpty("userid", userBaseInfoObject);
				loginPayload.userInfo = userInfo;
				baseResponse.data = loginPayload;
			} else {
				baseResponse = null;
			}
		} catch (JSONException e) {
			Logger.log("zpp", "解析exception : " + e.toString());
			e.printStackTrace();
		}
		return baseResponse;
	}

	/**
	 * 解析云端连接信息（ip、key、port、timestamp）。
	 */
	public static ApiResponse parseCloudLinkEntity(String responseString) {
		Logger.log("zpp", "解析:getCloudLINKEntity : " + responseString);
		CloudInfoResponse cloudInfo = new CloudInfoResponse();
		// Here the payload is not passed to the constructor; data is assigned after the base is
		// parsed.
		ApiResponse baseResponse = new ApiResponse();
		ResponseBase responseBase = new ApiResponse().new ResponseBase();
		try {
			JSONObject baseObject = new JSONObject(responseString);
			if (baseObject.has("respbase")) {
				JSONObject respbaseObject = baseObject.getJSONObject("respbase");
				responseBase.returnDesc = getStringOrEmpty("returndesc", respbaseObject);
				responseBase.returnCode = getStringOrEmpty("returncode", respbaseObject);
				responseBase.status = getBooleanOrFalse("status", respbaseObject);
				baseResponse.base = responseBase;

				if (baseObject.has("respparam")) {
					JSONObject respparamObject = baseObject.getJSONObject("respparam");
					// The cloud fields sit directly inside "respparam", with no nested object.
					JSONObject cloudinfoObject = respparamObject;
					cloudInfo.ip = getStringOrEmpty("ip", cloudinfoObject);
					cloudInfo.key = getStringOrEmpty("key", cloudinfoObject);
					cloudInfo.port = getStringOrEmpty("port", cloudinfoObject);
					cloudInfo.timestamp = getStringOrEmpty("timestamp", cloudinfoObject);
				}

				// Data is set even without "respparam", so every CloudInfoResponse field then
				// keeps its default.
				baseResponse.data = cloudInfo;
			} else {
				baseResponse = null;
			}
		} catch (JSONException e) {
			Logger.log("zpp", "解析exception : " + e.toString());
			e.printStackTrace();
		}
		return baseResponse;
	}

	/**
	 * 解析用户的音箱列表（respparam中的detail数组）。
	 */
	public static ApiResponse parseUserVboxEntity(String responseString) {
		Logger.log("zpp", "解析 : getUserVboxEntity:" + responseString);

		UserVboxList userVboxList = new UserVboxList();

		ApiResponse baseResponse = new ApiResponse(userVboxList);
		ResponseBase responseBase = new ApiResponse().new ResponseBase();

		try {
			JSONObject baseObject = new JSONObject(responseString);
			if (baseObject.has("respbase")) {
				JSONObject respbaseObject = baseObject.getJSONObject("respbase");
				responseBase.returnDesc = getStringOrEmpty("returndesc", respbaseObject);
				responseBase.returnCode = getStringOrEmpty("returncode", respbaseObject);
				responseBase.status = getBooleanOrFalse("status", respbaseObject);
				baseResponse.base = responseBase;
				// When "respparam" or "detail" is absent, neither the vbox list nor data is
				// assigned.
				if (baseObject.has("respparam")) {
					JSONObject respparamObject = baseObject.getJSONObject("respparam");
					if (respparamObject.has("detail")) {
						JSONArray respparamArray = respparamObject.getJSONArray("detail");
						ArrayList<VBoxEntry> vboxes = new ArrayList<VBoxEntry>();
						// Each array element becomes one VBoxEntry. A non-object element throws,
						// and the entries built so far are dropped while the base stays set.
						for (int i = 0; i < respparamArray.length(); i++) {
							JSONObject respparam = respparamArray.getJSONObject(i);
							VBoxEntry vboxEntry = new VBoxEntry();
							vboxEntry.appId = getStringOrEmpty("appid", respparam);
							vboxEntry.bizId = getStringOrEmpty("bizid", respparam);
							vboxEntry.clientType = getStringOrEmpty("clienttype", respparam);
							vboxEntry.nickname = getStringOrEmpty("nickname", respparam);
							vboxEntry.publishVer = getStringOrEmpty("publishver", respparam);
							vboxEntry.vbox = getStringOrEmpty("vbox", respparam);
							vboxEntry.vboxId = getStringOrEmpty("vboxid", respparam);
							vboxEntry.sn = getStringOrEmpty("sn", respparam);
							vboxEntry.model = getStringOrEmpty("model", respparam);
							vboxEntry.status = getStringOrEmpty("status", respparam);
							vboxEntry.version = getStringOrEmpty("version", respparam);
							vboxes.add(vboxEntry);
						}
						userVboxList.vboxes = vboxes;
						baseResponse.data = userVboxList;
					}
				}
			} else {
				baseResponse = null;
			}
		} catch (JSONException e) {
			Logger.log("zpp", "解析exception : " + e.toString());
			e.printStackTrace();
		}
		return baseResponse;
	}

	/**
	 * 获取歌手信息，这里不逐项解析，直接返回singerinfos数组的json字串。
	 */
	public static ApiResponse parseSingerInfoEntity(String responseString) {
		Logger.log("zpp", "解析:getSingerInfoEntity : " + responseString);
		// Reassigning this String later does not affect the value already given to the
		// constructor; only the data assignment after parsing carries the new value.
		String singerInfo = "";
		ApiResponse baseResponse = new ApiResponse(singerInfo);
		ResponseBase responseBase = new ApiResponse().new ResponseBase();
		try {
			JSONObject baseObject = new JSONObject(responseString);
			if (baseObject.has("respbase")) {
				JSONObject respbaseObject = baseObject.getJSONObject("respbase");
				responseBase.returnDesc = getStringOrEmpty("returndesc", respbaseObject);
				responseBase.returnCode = getStringOrEmpty("returncode", respbaseObject);
				responseBase.status = getBooleanOrFalse("status", respbaseObject);
				baseResponse.base = responseBase;

				if (baseObject.has("respparam")) {
					JSONObject respparamObject = baseObject.getJSONObject("respparam");
					if (respparamObject.has("singerinfos")) {
						JSONArray singerInfosArray = respparamObject.getJSONArray("singerinfos");
						// The array is returned as compact JSON text: {"singerinfos":[{"a":1}]}
						// gives the string [{"a":1}].
						singerInfo = singerInfosArray.toString();
					}
				}
				baseResponse.data = singerInfo;
			} else {
				baseResponse = null;
			}
		} catch (JSONException e) {
			Logger.log("zpp", "解析exception : " + e.toString());
			e.printStackTrace();
		}
		return baseResponse;
	}

	/**
	 * 这里只解析respbase字段，respparam中的内容不使用。
	 */
	public static ApiResponse parseAccbindEntity(String responseString) {
		Logger.log("zpp", "解析:getAccbindEntity : " + responseString);
		ApiResponse baseResponse = new ApiResponse("");
		ResponseBase responseBase = new ApiResponse().new ResponseBase();
		try {
			JSONObject baseObject = new JSONObject(responseString);
			if (baseObject.has("respbase")) {
				JSONObject respbaseObject = baseObject.getJSONObject("respbase");
				responseBase.returnDesc = getStringOrEmpty("returndesc", respbaseObject);
				responseBase.returnCode = getStringOrEmpty("returncode", respbaseObject);
				responseBase.status = getBooleanOrFalse("status", respbaseObject);
				baseResponse.base = responseBase;

				if (baseObject.has("respparam")) {
					// The result is discarded, so this only checks that "respparam" is an object;
					// any other value throws and the caught path returns with the base already
					// set.
					baseObject.getJSONObject("respparam");
				}
				// Data is "" on every successful parse; only the base carries information.
				baseResponse.data = "";
			} else {
				baseResponse = null;
			}

		} catch (JSONException e) {
			Logger.log("zpp", "解析exception : " + e.toString());
			e.printStackTrace();
		}
		return baseResponse;
	}

}
