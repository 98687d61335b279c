package com.solvatro.iznote.util;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;

import repack.org.apache.http.HttpResponse;
import repack.org.apache.http.HttpStatus;
import repack.org.apache.http.util.EntityUtils;

public class ResponseUtil {
	private static final String FAIL_RESULT = "{'datalist':null,'msg':'网络不稳定','success':0}";

	/**
	 * A status other than 200, or an exception while reading, gives the fallback map with
	 * success 0 and the network message.
	 */
	public static HashMap<String, Object> getResultMap(HttpResponse response) {
		HashMap<String, Object> resultMap = new HashMap<String, Object>();
		String result = null;
		try {
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				result = EntityUtils.toString(response.getEntity(), "UTF-8");
			} else {
				result = FAIL_RESULT;
			}
		} catch (Exception e) {
			result = FAIL_RESULT;
			e.printStackTrace();
		}
		if (result != null) {
			resultMap = JSON.parseObject(result, HashMap.class);
		}
		return resultMap;
	}
}
