/*
 * Wraps an order response for ResultData readers and stores only the keys "code" and "map"; put
 * ignores any other key, and get returns null for it.
 */
package com.obdera.chinaacc.ebook.shopping.request;

import java.util.HashMap;
import java.util.Map;

/**
 * 提交订单请求的响应结果，包含的数据为
 * （1）Code:是否请求成功
 * （2）Map<> map : 响应数据
 * 
 */

public class OrderResult extends ResultData {

	private Map<String, Object> values = new HashMap<String, Object>();

	public void put(Object key, Object value) {
		if ("code".equals(key)) {
			values.put("code", value);
		}
		if ("map".equals(key)) {
			values.put("map", value);
		}
	}

	@Override
	public Object get(Object key) {
		if ("code".equals(key)) {
			return values.get("code");
		} else if ("map".equals(key)) {
			return values.get("map");
		}
		return null;
	}

}
