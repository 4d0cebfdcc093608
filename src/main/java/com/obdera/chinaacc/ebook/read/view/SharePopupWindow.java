/*
 * Shows a full-screen popup with two WeChat share targets and a cancel button, and sends a text
 * message through the WeChat SDK when a target is tapped. The constructor inflates the layout,
 * then configures the window, looks up the views and binds this object as their click listener, in
 * that order because binding needs the views already found. onClick checks connectivity and passes
 * a scene code to shareToWeixin. shareToWeixin reads the share URL from ConfigManager properties
 * and the current book name from ReadActivity's static field, builds the message and hands it to
 * the SDK with the app id read in setupWindow.
 */
package com.obdera.chinaacc.ebook.read.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.PopupWindow;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.read.ui.ReadActivity;
import com.obdera.frame.config.ConfigManager;
import com.obdera.frame.log.Logger;
import com.obdera.frame.util.NetworkUtil;
import com.obdera.frame.util.StringUtil;
import com.obdera.frame.widget.ToastUtil;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class SharePopupWindow extends PopupWindow implements
		View.OnClickListener {

	private int shareFlag = 0;
	/**
	 * Read from the "weixinappid" config property in setupWindow; used both to create the API
	 * object and to register it before each send.
	 */
	private String weixinAppId;
	private String shareTitle;
	private View weixinShareView;
	private View friendShareView;
	private Context context;
	private View contentView;
	private Resources resources;
	private Button cancelButton;

	@SuppressWarnings("deprecation")
	public SharePopupWindow(Context context) {
		super(context);
		this.context = context;
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		contentView = inflater.inflate(R.layout.share_popup, null);
		setContentView(contentView);
		setupWindow();
		initViews();
		bindListeners();
	}

	private void setupWindow() {
		shareTitle = "分享给好友";
		weixinAppId = ConfigManager.getInstance().getProperties()
				.getProperty("weixinappid");

		Logger.info("sharepopupWindow", "weixinappkey----" + weixinAppId);
		resources = context.getResources();
		// Fills the parent in both directions so the translucent background covers the whole
		// screen behind the share panel.
		this.setWidth(LayoutParams.FILL_PARENT);
		this.setHeight(LayoutParams.FILL_PARENT);
		this.setAnimationStyle(R.style.AnimBottom);
		// 0x44000000 is black with alpha 0x44 out of 0xFF, about 27% opaque.
		this.setBackgroundDrawable(new ColorDrawable(0x44000000));
	}

	private void initViews() {
		friendShareView = contentView.findViewById(R.id.friend_share);
		weixinShareView = contentView.findViewById(R.id.weixin_share);
		cancelButton = (Button) contentView.findViewById(R.id.cancel_btn);

	}

	/**
	 * Must run after initViews, since the three views are null until then.
	 */
	private void bindListeners() {
		friendShareView.setOnClickListener(this);
		weixinShareView.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// weixin_share passes scene 0 and friend_share passes scene 1; shareToWeixin compares
		// these against the SDK's WXSceneSession and WXSceneTimeline constants.
		switch (v.getId()) {
		case R.id.weixin_share:
			// Without a connection only a toast is shown and no share request is built.
			if (NetworkUtil.isConnected(context)) {
				shareToWeixin(0);
			} else {
				ToastUtil.show(context, "请先连接网络...");
			}
			break;
		case R.id.friend_share:
			if (NetworkUtil.isConnected(context)) {
				shareToWeixin(1);
			} else {
				ToastUtil.show(context, "请先连接网络...");
			}
			break;
		case R.id.cancel_btn:
			// Cancel only dismisses the popup; no request is sent.
			dismiss();
		default:
			break;
		}
	}

	/**
	 * Both branches build the same text message, and the timeline branch also sets a title. A
	 * scene matching neither constant does nothing. If WeChat is not installed, only a toast
	 * appears. A new API object is created for each share and registered with the app id before
	 * sendReq.
	 */
	private void shareToWeixin(int scene) {
		String url = ConfigManager.getInstance().getProperties().getProperty("SHARE_URL");
		// Stays empty unless ReadActivity.bookName is non-empty, in which case the message omits
		// the book phrase.
		String bookName = "";
		if (scene == SendMessageToWX.Req.WXSceneSession) {
			IWXAPI api = WXAPIFactory
					.createWXAPI(context, weixinAppId);
			if (api.isWXAppInstalled()) {
				api.registerApp(weixinAppId);
				WXTextObject textObj = new WXTextObject();
				if (StringUtil.isNotEmpty(ReadActivity.bookName)) {
					bookName = "看“" + ReadActivity.bookName + "”的图书";
				}
				textObj.text = "我正使用“梦想成真电子书”软件" + bookName + "，能看书的同时也可以做题，"
						+ "提高了不少我的学习效率，推荐你也使用一下：" + url;
				WXMediaMessage msg = new WXMediaMessage();
				msg.mediaObject = textObj;
				msg.description = "我正使用“梦想成真电子书”软件" + bookName + "，能看书的同时也可以做题，"
						+ "提高了不少我的学习效率，推荐你也使用一下：" + url;
				SendMessageToWX.Req req = new SendMessageToWX.Req();
				// Tags the request so a response from WeChat can be matched to it; see
				// buildTransaction.
				req.transaction = buildTransaction("text");
				req.message = msg;
				req.scene = scene;
				ReadView.logDisabled = true;
				api.sendReq(req);
			} else {
				ToastUtil.show(context, "抱歉，您未安装微信应用，不能分享到微信朋友圈");
			}

		} else if (scene == SendMessageToWX.Req.WXSceneTimeline) {
			IWXAPI wxApi = WXAPIFactory.createWXAPI(
					context, weixinAppId);
			if (wxApi.isWXAppInstalled()) {
				wxApi.registerApp(weixinAppId);
				WXTextObject textObj = new WXTextObject();
				if (StringUtil.isNotEmpty(ReadActivity.bookName)) {
					bookName = "看“" + ReadActivity.bookName + "”的图书";
				}
				textObj.text = "我正使用“梦想成真电子书”软件" + bookName + "，能看书的同时也可以做题，"
						+ "提高了不少我的学习效率，推荐你也使用一下：" + url;
				WXMediaMessage msg = new WXMediaMessage();
				msg.mediaObject = textObj;
				msg.title = "title";
				msg.description = "我正使用“梦想成真电子书”软件" + bookName + "，能看书的同时也可以做题，"
						+ "提高了不少我的学习效率，推荐你也使用一下：" + url;
				SendMessageToWX.Req req = new SendMessageToWX.Req();
				req.transaction = buildTransaction("text");
				req.message = msg;
				req.scene = scene;
				ReadView.logDisabled = true;
				wxApi.sendReq(req);
			} else {
				ToastUtil.show(context, "抱歉，您未安装微信应用，不能分享到微信朋友圈");
			}
		}
	}

	/**
	 * Appends the current millisecond time to the type. For example, "text" at 12345 ms gives
	 * "text12345", and a null type gives just "12345". Two calls in the same millisecond produce
	 * the same id.
	 */
	private String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();
	}

}
