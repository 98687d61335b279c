/*
 * Collects request fields in a map through chained put calls and serializes them with fastjson; a
 * later put under the same key replaces the earlier value.
 */
package com.solvatro.iznote.util;

import android.content.Context;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RequestBuilder {
	
	private Map<String, Object> req;
	
	public RequestBuilder() {
		req = new HashMap<String, Object>();
	}
	
	public RequestBuilder put(String key, Object v) {
		req.put(key, v);
		return this;
	}

	public RequestBuilder putDatalist(List<?> datalist) {
		return put(StaticUtil.DATALIST, datalist);
	}
	
	public RequestBuilder buildBaseField(Context ctx) {
		// Device and user data come from CommonUtil under StaticUtil keys.
		put(StaticUtil.DEVICE, CommonUtil.getDevice(ctx));
		put(StaticUtil.USERINFO, CommonUtil.getUser(ctx));
		return this;
	}
	
	public String toJSONString() {
		return JSON.toJSONString(req);
	}
	
}
