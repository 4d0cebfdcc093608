/*
 * Shows a purchase prompt for one book and lets the user put it in the shopping cart. initData
 * reads the book id from the Intent and creates the shelf and cart DAOs, and initViews binds the
 * widgets; showBookInfo needs both sets of fields. On every onResume the book is reloaded by id
 * from the local shelf database, falling back to the Book passed in the Intent. Its discount
 * price, struck-through original price, rating and reputation are then shown. Adding to the cart
 * skips books already in it, then opens the selected-books screen and closes this one.
 */
package com.obdera.chinaacc.ebook.app.ui;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Paint;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.util.AppUtils;
import com.obdera.chinaacc.ebook.shelf.db.BookShelfDao;
import com.obdera.chinaacc.ebook.shelf.model.Book;
import com.obdera.chinaacc.ebook.shopping.db.ShopCartDao;
import com.obdera.chinaacc.ebook.shopping.helper.CartBadgeHelper;
import com.obdera.chinaacc.ebook.shopping.ui.HasSelectedActivity;
import com.obdera.frame.util.StringUtil;

/**
 * 类描述：点击购买按钮后的提示界面
 */
public class ReadBuyActivity extends AppBaseActivity {

	/** 当前activity的实例引用 */
	private ReadBuyActivity activity;
	/**
	 * Set only in showBookInfo. It stays null when bookId is empty, because the Intent fallback is
	 * tried only inside the non-empty branch.
	 */
	private Book book;
	/** 从上一个activity传来的书籍id */
	private String bookId;
	/** 优惠价格text */
	private TextView preferentialPriceText;
	/** 原来市场价格 */
	private TextView originalPriceText;
	/** 书籍好评度 */
	private TextView reputationText;
	/** ratingbar */
	private RatingBar ratingBar;
	/** 加入购物车button */
	private Button shoppingCartButton;
	/** head中的左侧图标 */
	private ImageView head_left;
	/** head中的title */
	private TextView head_title;
	/** 书架dao */
	private BookShelfDao bookManager;
	/** 购物车dao */
	private ShopCartDao cartManager;

	@Override
	protected void onResume() {
		super.onResume();
		// 将书本信息与view绑定
		showBookInfo();
	}

	/**
	 * 将书本信息与view绑定
	 */
	private void showBookInfo() {
		//先尝试着用book 的id从sqlite里面取，如果取不到，则用传来的book
		if (!StringUtil.isEmpty(bookId)) {
			// Querying again on each resume picks up any change made to the stored book while this
			// screen was hidden.
			book = bookManager.getBookById(bookId);
			//如果是空的，就用传来的book
			if (book == null) {
				// Uses the serialized extra "book", a different key from the "bookid" string read
				// in initData.
				book = (Book) getIntent().getSerializableExtra("book");
			}
		}
		if (book != null) {
			Resources res = activity.getResources();
			// 优惠价格
			preferentialPriceText.setText(String.format(
					res.getString(R.string.rate_price), book.getPrice()));
			// 如果折扣后价格与市场原价相等，不显示市场原价
			if (book.getPrice().equals(book.getInitPrice())) {
				originalPriceText.setVisibility(View.GONE);
			} else {
				String origiPrice = String.format(
						res.getString(R.string.origi_price),
						book.getInitPrice());
				// 原来市场价格
				originalPriceText.setText("(" + origiPrice + ")");
			}
			// ratingbar好评度
			ratingBar.setRating(book.getPriceValue());
			// 书籍好评度
			reputationText.setText("好评度 " + book.getGoodRepPer());
		} else {// 如果该书为空
			Toast.makeText(context, "此书无相关信息", Toast.LENGTH_SHORT).show();
			// Nothing can be shown without a book, so the screen closes right after the message.
			finish();
		}
	}

	@Override
	protected void initLayout() {
		setContentView(R.layout.shopping_purchase_book_hint_page);
	}

	@Override
	protected void initData() {
		activity = this;
		bookManager = new BookShelfDao(activity);
		cartManager = new ShopCartDao(activity);
		bookId = getIntent().getStringExtra("bookid");
	}

	@Override
	protected void initViews() {
		preferentialPriceText = (TextView) findViewById(R.id.tv_preferential_price_txt);
		originalPriceText = (TextView) findViewById(R.id.tv_original_price_txt);
		// 修改后的textview带有中划线并抗锯齿
		originalPriceText.getPaint().setFlags(
				Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
		shoppingCartButton = (Button) findViewById(R.id.btn_shopping_not_to_buy_book_shopping_cart);
		head_left = (ImageView) findViewById(R.id.head_left);
		head_left.setVisibility(View.VISIBLE);
		head_title = (TextView) findViewById(R.id.head_title);
		head_title.setVisibility(View.VISIBLE);
		head_title.setText("购买提示");
		reputationText = (TextView) findViewById(R.id.tv_shopping_not_to_buy_good_reputation_txt);
		ratingBar = (RatingBar) findViewById(R.id.ratingbar_shopping_not_to_buy_star);
	}

	@Override
	protected void initListeners() {
		// The activity itself handles both clicks, dispatching on view id in onClick.
		shoppingCartButton.setOnClickListener(this);
		head_left.setOnClickListener(this);
	}

	@Override
	protected void loadData() {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 返回
		case R.id.head_left:
			finish();
			break;
		// 加入购物车
		case R.id.btn_shopping_not_to_buy_book_shopping_cart:
			// 没有书籍id时提示错误
			if (StringUtil.isEmpty(bookId)) {
				// Without an id the cart cannot be checked, so the user only sees an error and
				// stays on this screen.
				AppUtils.showToast(activity, R.drawable.tips_error,
						R.string.read_buy_error);
			} else {
				// 如果购物车里面没有此书
				if (!cartManager.isInCart(bookId)) {
					// 加入购物车
					CartBadgeHelper.saveOrder(activity, book.getBookId(),
							book.getName(), book.getPrice(),
							book.getInitPrice(), book.getUrl());
				}
				// 跳转到已选的所有书籍
				startActivity(new Intent(activity, HasSelectedActivity.class));
				// Closing here means pressing back from the selected-books list skips this prompt.
				finish();
			}
			break;
		}
		super.onClick(v);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
