/*
 * Runs doInBackground on a new thread for each execute call and returns its result through a
 * Handler. onPreExecute runs on the caller's thread. onPostExecute runs on the thread whose Looper
 * the no-argument Handler bound to when the task object was built.
 */
package com.obdera.chinaacc.ebook.shelf.network;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

/**
 * 
 * ClassName: BackgroundTask <br/>
 * Function: 模仿android的AsyncTask, 实现后台异步任务的抽象类. <br/>
 * Reason: 使用Handler实现.
 */
@SuppressLint("HandlerLeak")
public abstract class BackgroundTask<Params, Result> {
	/** 用于将子线程传来的消息传递到主线程的Handler. */
	private Handler handler = new Handler() {

		/** {@inheritDoc} */
		@Override
		public void handleMessage(Message msg) {
			Result result = (Result) msg.obj;
			onPostExecute(result);
		}
	};

	public abstract void onPreExecute();

	public abstract void onPostExecute(Result result);

	public abstract Result doInBackground(Params param);

	/**
	 * execute:(启动后台任务). <br/>
	 */
	public void execute(final Params param) {
		onPreExecute();
		new Thread() {
			/** doInBackground异步运行, 并通过handler将运行结果传递给主线程.**/
			@Override
			public void run() {
				Result result = doInBackground(param);
				// handleMessage ignores the message's what value and only casts obj, so the value
				// returned by doInBackground must fit Result.
				Message msg = handler.obtainMessage(888, result);
				handler.sendMessage(msg);
			}
		}.start();

	}

}
