/*
 * Redeems a book card for the logged-in member. A confirm tap checks for a repeat tap, a login and
 * a usable card number, then validateCard sends a signed request. onValidated opens either the
 * book chooser (for a result) or the result page. Once a book is chosen, onActivityResult calls
 * validateCard again with its productID, reusing the cardNumber field stored on the first tap.
 */
package com.obdera.chinaacc.ebook.shopping.ui;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.config.AppConstants;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.ui.AppBaseActivity;
import com.obdera.chinaacc.ebook.app.ui.LoginActivity;
import com.obdera.chinaacc.ebook.app.util.AppConfig;
import com.obdera.chinaacc.ebook.app.util.AppUtils;
import com.obdera.chinaacc.ebook.app.util.DateUtils;
import com.obdera.chinaacc.ebook.shelf.model.Book;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.frame.crypto.HashUtil;
import com.obdera.frame.util.NetworkUtil;
import com.obdera.frame.util.StringUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 图书卡验证：输入卡号，服务端验证；卡可选书时先到选书页选择，结果在验证结果页显示
 */
public class BookCardValidateActivity extends AppBaseActivity {

	private EditText cardNumberInput;
	/**
	 * Set on each confirm tap and read by every validateCard call, including the second one made
	 * after a book is chosen.
	 */
	private String cardNumber;

	@Override
	protected void initLayout() {
		super.initLayout();
		setContentView(R.layout.activity_bookverify_main);
	}

	@Override
	protected void initViews() {
		cardNumberInput = (EditText) findViewById(R.id.codetext);
		cardNumberInput.setHint("请输入图书卡卡号");
		((TextView) findViewById(R.id.head_title)).setText("图书卡验证");
	}

	@Override
	protected void initListeners() {
		findViewById(R.id.head_left).setOnClickListener(this);
		findViewById(R.id.certainbutton).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.head_left:
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			break;
		case R.id.certainbutton:
			// A tap that isDoubleClick reports as a repeat is dropped, so it sends no second
			// request.
			if (AppUtils.isDoubleClick()) {
				return;
			}
			// A member who isn't logged in or has no valid user id is sent to the login page with
			// no request made; the card number isn't read yet.
			if (!PageExtra.isLoggedIn() || !StringUtil.isValidString(PageExtra.getUserId())) {
				AppUtils.showToast(this, R.drawable.tips_warning, R.string.shopping_hasselect_nologin);
				startActivity(new Intent(this, LoginActivity.class));
				return;
			}
			// Surrounding spaces are trimmed. A number that isValidString rejects gives an error
			// toast instead of a request.
			cardNumber = cardNumberInput.getText().toString().trim();
			if (StringUtil.isValidString(cardNumber)) {
				validateCard(null);
			} else {
				AppUtils.showToast(this, R.drawable.tips_error, R.string.please_verify_code_fault);
			}
			break;
		}
	}

	/**
	 * 提交卡号（选过书时带上 productID）
	 */
	private void validateCard(String productId) {
		if (!NetworkUtil.isNetworkAvailable(this)) {
			AppUtils.showToast(this, R.drawable.tips_warning, R.string.please_online_fault);
			return;
		}
		String uid = PageExtra.getUserId();
		String userName = PageExtra.getUserName();
		String time = DateUtils.formatDateTime(new Date());
		Map<String, String> params = new HashMap<String, String>();
		// The pkey is a hash of userName, card number, uid, time and the personal key, joined in
		// that order. productID is sent but is not part of the hash.
		params.put("pkey", HashUtil.hash(userName + cardNumber + uid + time + AppConfig.getPersonalKey()));
		params.put("uid", uid);
		params.put("userName", userName);
		params.put("cardNum", cardNumber);
		params.put("time", time);
		if (productId != null) {
			params.put("productID", productId);
		}
		String url = StringUtil.buildUrl(AppConfig.getMemberApi() + AppConstants.BOOK_CARD_VALIDATE_PATH, params);
		// The loading dialog is closed in both the success callback and the error callback.
		showLoadingDialog("正在验证");
		BaseApplication.getInstance().getRequestQueue().add(new StringRequest(url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				dismissLoadingDialog();
				onValidated(response);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				dismissLoadingDialog();
				AppUtils.showToast(BookCardValidateActivity.this, R.drawable.tips_error, R.string.please_date_fault);
			}
		}));
	}

	/**
	 * code "2": the card lets the member choose a book from bookListInfo; any other code goes to the
	 * result page with the server's msg ("1" is success).
	 */
	private void onValidated(String response) {
		String code = "0";
		String msg = "验证失败";
		try {
			JSONObject json = new JSONObject(response);
			// Once the body parses, optString turns missing fields into empty strings. The
			// defaults "0" and the failure text remain only when the body isn't JSON.
			code = json.optString("code");
			msg = json.optString("msg");
			if ("2".equals(code)) {
				ArrayList<Book> books = new ArrayList<Book>();
				// If code is "2" but bookListInfo is missing, getJSONArray throws, and the catch
				// falls through to the result page with code "2".
				JSONArray array = json.getJSONArray("bookListInfo");
				for (int i = 0; i < array.length(); i++) {
					JSONObject item = array.getJSONObject(i);
					Book book = new Book();
					book.setBookId(item.optString("productID"));
					book.setName(item.optString("productName"));
					book.setUrl(item.optString("picPath"));
					book.setPrice(item.optString("price"));
					// Only flag 1 marks a book as already owned; any other or missing value gives
					// 0.
					book.setIsBuy(item.optInt("flag") == 1 ? 1 : 0);
					books.add(book);
				}
				Intent intent = new Intent(this, SelectBookActivity.class);
				intent.putExtra("bookList", books);
				startActivityForResult(intent, 1);
				// Returning here keeps the result page from opening until a book has been chosen.
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if ("1".equals(code)) {
			// the card's book is the member's now: the shelf syncs on its next showing
			PageExtra.setNeedRefresh(true);
		}
		Intent intent = new Intent(this, ValidateResultActivity.class);
		intent.putExtra("code", code);
		intent.putExtra("msg", msg);
		startActivity(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// SelectBookActivity answers 1 with the chosen book's productID.
		if (requestCode == 1 && resultCode == 1 && data != null) {
			// Any other result code, such as the cancelled result a back press gives, makes no
			// second request.
			validateCard(data.getStringExtra("productID"));
		}
	}
}
