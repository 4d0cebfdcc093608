package com.obdera.chinaacc.ebook.shopping.request;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * @ClassName: BackgroundRequest
 * @Description: 购物后台获取相关请求数据的工具框架
 * 
 */
public class BackgroundRequest {
	/** 客户端发送请求的context */
	private Context context;
	/** 请求结果发送消息的handler */
	private ResponseHandler handler;
	/** 具体请求的实体类 */
	private Requester task;
	/** 异步获得请求结果的监听器，由调用者提供 */
	private ResultCallback listener;

	/**
	 * Default constructor
	 * 
	 * @param context
	 *            launches this request.
	 * @param task
	 *            contains the detail request method, by implementing the
	 *            interface.
	 */
	public BackgroundRequest(Context context, Requester task) {
		// The handler is bound to the constructing thread's looper if it has one, else to the main
		// looper, so callbacks run there and not on the request thread. If neither exists, the
		// requester is given a null handler.
		this.context = context;
		this.task = task;
		Looper looper = Looper.myLooper();
		if (null != looper) {
			handler = new ResponseHandler(this, looper);
		} else {
			looper = Looper.getMainLooper();
			if (null != looper) {
				handler = new ResponseHandler(this, looper);
			} else {
				handler = null;
			}
		}
	}

	/**
	 * @param listener
	 *            to process the request result.
	 */
	public void setListener(ResultCallback listener) {
		this.listener = listener;
	}

	/**
	 * start the request task.
	 * 
	 * @param first
	 * @param args
	 */
	public void startRequest(final String first, final String args) {
		// Each call starts a new thread. If task is null nothing happens, and the listener is
		// never called.
		if (null != task) {
			new Thread() {
				public void run() {
					task.request(context, handler, first, args);
				};
			}.start();
		}
	}

	/**
	 * 
	 *
	 * @Description: 本回调接口主要处理异步线程的消息
	 * 
	 */
	public interface ResultCallback {
		/**
		 * @param result
		 *            is the request result, please save all the request data in
		 *            the {@link ResultData}.
		 */
		void onSuccess(ResultData result);

		/**
		 * when an error occurred.
		 */
		void onError();
	}

	/**
	 * 
	 *
	 * @Description: 本接口主要实现具体请求方法，在实际请求的地方实现
	 * 
	 */
	public interface Requester {
		/**
		 * @param context
		 *            where the request launch.
		 * @param handler
		 *            the handler to process the result message.
		 * @param first
		 * @param args
		 */
		void request(Context context, Handler handler, String first,
				String args);
	}

	/**
	 * 
	 *
	 * @Description: 此类主要处理异步请求响应的消息
	 * 
	 */
	private class ResponseHandler extends Handler {
		private BackgroundRequest owner;

		public ResponseHandler(BackgroundRequest owner, Looper looper) {
			super(looper);
			this.owner = owner;
		}

		@Override
		public void handleMessage(Message msg) {
			// Only codes 10 and 11 are handled. The listener is read at delivery time, so it may
			// be set after startRequest as long as that happens before the reply.
			switch (msg.what) {
			case 10:
				if (null != listener) {
					listener.onError();
				}
				break;
			case 11:
				ResultData result = (ResultData) msg.obj;
				if (null != listener) {
					listener.onSuccess(result);
				}
				break;
			default:
				break;
			}
		}
	}
}
