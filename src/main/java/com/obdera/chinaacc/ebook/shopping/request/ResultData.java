/*
 * Base type for payloads delivered to ResultCallback.onSuccess, read by key through get.
 */
package com.obdera.chinaacc.ebook.shopping.request;

import java.io.Serializable;

/**
 * 存储提交订单的响应结果
 * 
 */
public abstract class ResultData implements Serializable {
	public abstract Object get(Object key);
}
