/*
 * Shows one store book and acts on it. The Book passed in the intent fills the page at once;
 * loadData then requests the full detail, which replaces the book, refreshes the fields and fills
 * the comment and recommendation lists. Buttons add the book to the cart, buy through the cart
 * page, open a trial read, open the book's service page, or download and parse the catalog into
 * rows for the catalog page. isBuy is fixed from the intent's book and decides which buttons are
 * enabled, which folder holds the catalog, and what the reader and catalog pages are told.
 */
package com.obdera.chinaacc.ebook.shopping.ui;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.config.AppConstants;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.ui.AppBaseActivity;
import com.obdera.chinaacc.ebook.app.util.AppConfig;
import com.obdera.chinaacc.ebook.app.util.AppUtils;
import com.obdera.chinaacc.ebook.app.util.DateUtils;
import com.obdera.chinaacc.ebook.app.util.EventTracker;
import com.obdera.chinaacc.ebook.read.data.BookCatalog;
import com.obdera.chinaacc.ebook.read.data.CatalogChapter;
import com.obdera.chinaacc.ebook.read.data.CatalogSection;
import com.obdera.chinaacc.ebook.read.data.ChapterContent;
import com.obdera.chinaacc.ebook.read.data.ReaderSettings;
import com.obdera.chinaacc.ebook.read.ui.ReadActivity;
import com.obdera.chinaacc.ebook.shelf.model.Book;
import com.obdera.chinaacc.ebook.shopping.db.ShopCartDao;
import com.obdera.chinaacc.ebook.shopping.helper.CartBadgeHelper;
import com.obdera.chinaacc.ebook.shopping.model.BitmapHolder;
import com.obdera.chinaacc.ebook.shopping.model.BookInfo;
import com.obdera.chinaacc.ebook.shopping.request2.BookDetailRequest;
import com.obdera.chinaacc.ebook.shopping.request2.FileSaveRequest;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.frame.crypto.HashUtil;
import com.obdera.frame.util.NetworkUtil;
import com.obdera.frame.util.StringUtil;
import com.obdera.frame.util.VersionUtil;


import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 图书详情：书的信息、加入购物车、购买、试读、目录、随书服务、书评与推荐图书
 */
public class BookDetailsActivity extends AppBaseActivity {

	private Book book;
	/**
	 * Taken once from the intent's book and never changed, even when the detail reply replaces
	 * book.
	 */
	private boolean isBuy;
	private ShopCartDao cartDao;
	private ImageView coverView;
	private TextView nameText, authorText, publisherText, priceText, initPriceText, introText;
	private Button addCartButton;
	private LinearLayout commentsLayout, recommendLayout;
	private TextView recommendTitle;

	@Override
	protected void initData() {
		// initViews reads book through showBook, so this must have run before it.
		book = (Book) getIntent().getSerializableExtra("book");
		isBuy = book.getIsBuy() == 1;
		cartDao = new ShopCartDao(this);
	}

	@Override
	protected void initLayout() {
		super.initLayout();
		setContentView(R.layout.activity_book_details);
	}

	@Override
	protected void initViews() {
		coverView = (ImageView) findViewById(R.id.iv_book_cover);
		nameText = (TextView) findViewById(R.id.tv_book_name);
		authorText = (TextView) findViewById(R.id.tv_book_author);
		publisherText = (TextView) findViewById(R.id.tv_book_publisher);
		priceText = (TextView) findViewById(R.id.tv_book_price);
		initPriceText = (TextView) findViewById(R.id.tv_book_init_price);
		introText = (TextView) findViewById(R.id.tv_book_intro);
		addCartButton = (Button) findViewById(R.id.btn_add_cart);
		commentsLayout = (LinearLayout) findViewById(R.id.ll_comments);
		recommendLayout = (LinearLayout) findViewById(R.id.ll_recommend_books);
		recommendTitle = (TextView) findViewById(R.id.tv_recommend_title);
		// A cover bitmap left in the shared BitmapHolder is shown first. Otherwise the cover is
		// loaded from the book's url, and with neither the view keeps its layout image.
		if (BitmapHolder.bitmap != null) {
			coverView.setImageBitmap(BitmapHolder.bitmap);
		} else if (StringUtil.isNotEmpty(book.getUrl())) {
			ImageLoader.getInstance().displayImage(book.getUrl(), coverView);
		}
		// The page is filled from the intent's book right away, before the detail reply arrives.
		showBook();
	}

	@Override
	protected void initListeners() {
		findViewById(R.id.head_left).setOnClickListener(this);
		addCartButton.setOnClickListener(this);
		findViewById(R.id.btn_buy).setOnClickListener(this);
		findViewById(R.id.btn_try_read).setOnClickListener(this);
		findViewById(R.id.btn_catalog).setOnClickListener(this);
		findViewById(R.id.btn_service).setOnClickListener(this);
	}

	@Override
	protected void loadData() {
		requestDetail();
	}

	private void showBook() {
		nameText.setText(book.getName());
		authorText.setText(StringUtil.isNotEmpty(book.getAuthor()) ? "作者：" + book.getAuthor() : "");
		publisherText.setText(StringUtil.isNotEmpty(book.getPublisher()) ? book.getPublisher() : "");
		priceText.setText(String.format(getString(R.string.rate_price), book.getPrice()));
		// The original price is shown struck through only when it is present and differs from the
		// current one, for example 30 against 25. Otherwise the label is left as it was.
		if (StringUtil.isNotEmpty(book.getInitPrice()) && !book.getInitPrice().equals(book.getPrice())) {
			initPriceText.setText(String.format(getString(R.string.origi_price), book.getInitPrice()));
			initPriceText.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
		}
		introText.setText(StringUtil.isNotEmpty(book.getContent()) ? book.getContent() : "");
		// A bought book disables both the cart and buy buttons; a book already in the cart
		// disables only the add button. Nothing here re-enables them, so later calls can only lock
		// more.
		if (isBuy) {
			addCartButton.setText(R.string.shopping_item_has_buy);
			addCartButton.setEnabled(false);
			findViewById(R.id.btn_buy).setEnabled(false);
		} else if (cartDao.isInCart(book.getBookId())) {
			addCartButton.setText(R.string.shopping_item_in_cart);
			addCartButton.setEnabled(false);
		}
	}

	private void requestDetail() {
		if (!NetworkUtil.isNetworkAvailable(this)) {
			AppUtils.showToast(this, R.drawable.tips_warning, R.string.please_online_fault);
			return;
		}
		String time = DateUtils.formatDateTime(new Date());
		Map<String, String> params = new HashMap<String, String>();
		// The pkey hashes uid, book id, time and the personal key, joined in that order.
		params.put("pkey", HashUtil.hash(PageExtra.getUserId() + book.getBookId() + time + AppConfig.getPersonalKey()));
		params.put("time", time);
		params.put("uid", PageExtra.getUserId());
		params.put("productID", book.getBookId());
		params.put("version", VersionUtil.getVersionName(this));
		params.put("platformSource", "1");
		String url = StringUtil.buildUrl(AppConfig.getMemberApi() + AppConstants.BOOK_DETAIL_PATH, params);
		BaseApplication.getInstance().getRequestQueue().add(new BookDetailRequest(url,
				new Response.Listener<HashMap<String, Object>>() {
					@Override
					public void onResponse(HashMap<String, Object> response) {
						// A reply without is_success "1" leaves the page as it is. Its msg is
						// shown when present; otherwise the failure is silent.
						if (response == null || !"1".equals(response.get("is_success"))) {
							if (response != null && response.get("msg") != null) {
								AppUtils.showToastText(BookDetailsActivity.this, R.drawable.tips_warning,
										(String) response.get("msg"));
							}
							return;
						}
						showDetail(response);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						AppUtils.showToast(BookDetailsActivity.this, R.drawable.tips_error, R.string.please_date_fault);
					}
				}));
	}

	@SuppressWarnings("unchecked")
	private void showDetail(HashMap<String, Object> response) {
		Book detail = (Book) response.get("book");
		if (detail != null) {
			// The bought flag is not part of the detail reply; the one the caller knew stays.
			detail.setIsBuy(book.getIsBuy());
			book = detail;
			showBook();
		}
		List<BookInfo> comments = (List<BookInfo>) response.get("comments");
		// Both lists are cleared first, so a repeated reply replaces the rows rather than adding
		// to them.
		commentsLayout.removeAllViews();
		if (comments != null) {
			for (BookInfo comment : comments) {
				TextView text = new TextView(this);
				// Each comment becomes one line made of its title and its coverUrl value.
				text.setText(comment.getTitle() + "：" + comment.getCoverUrl());
				commentsLayout.addView(text);
			}
		}
		List<Book> likeBooks = (List<Book>) response.get("alikebooks");
		recommendLayout.removeAllViews();
		// The heading shows only when at least one recommendation came back.
		recommendTitle.setVisibility(likeBooks != null && likeBooks.size() > 0 ? View.VISIBLE : View.GONE);
		if (likeBooks != null) {
			for (final Book like : likeBooks) {
				// The row layout is shared with a list: its checkbox and rating bar are hidden
				// below, and its author label carries the price.
				View row = View.inflate(this, R.layout.shopping_book_recomm_list_item, null);
				((TextView) row.findViewById(R.id.tv_recomm_book_title_txt)).setText(like.getName());
				((TextView) row.findViewById(R.id.tv_recomm_book_author))
						.setText(String.format(getString(R.string.rate_price), like.getPrice()));
				row.findViewById(R.id.cb_recomm_book).setVisibility(View.GONE);
				row.findViewById(R.id.ratingbar_recomm_book_star).setVisibility(View.GONE);
				ImageLoader.getInstance().displayImage(like.getUrl(), (ImageView) row.findViewById(R.id.iv_recomm_book_icon));
				row.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						EventTracker.trackScTsxqTjsj(BookDetailsActivity.this);
						// Cleared so the new page loads the recommended book's own cover instead
						// of the bitmap this page left in BitmapHolder.
						BitmapHolder.bitmap = null;
						Intent intent = new Intent(BookDetailsActivity.this, BookDetailsActivity.class);
						intent.putExtra("book", like);
						startActivity(intent);
					}
				});
				recommendLayout.addView(row);
			}
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.head_left:
			EventTracker.trackScTsxqFh(this);
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			break;
		case R.id.btn_add_cart:
			EventTracker.trackScTsxqAdd(this);
			// The book is saved and showBook runs again, which now finds the book in the cart and
			// locks the add button.
			CartBadgeHelper.saveOrder(this, book.getBookId(), book.getName(), book.getPrice(),
					book.getInitPrice(), book.getUrl());
			AppUtils.showToast(this, R.drawable.tips_smile, R.string.shopping_booklist_successhas);
			showBook();
			break;
		case R.id.btn_buy:
			EventTracker.trackScTsxqGwc(this);
			// Buying goes through the cart: the book is stored first, then the cart selection page
			// opens.
			CartBadgeHelper.saveOrder(this, book.getBookId(), book.getName(), book.getPrice(),
					book.getInitPrice(), book.getUrl());
			startActivity(new Intent(this, HasSelectedActivity.class));
			break;
		case R.id.btn_try_read:
			EventTracker.trackScTsxqSd(this);
			Intent read = new Intent(this, ReadActivity.class);
			// The trial read starts at position 0 and page 0 and passes along isBuy as this page
			// knows it.
			read.putExtra("position", 0);
			read.putExtra("bookId", book.getBookId());
			read.putExtra("pageIndex", 0);
			read.putExtra("isBuy", isBuy);
			read.putExtra("bookName", book.getName());
			startActivity(read);
			break;
		case R.id.btn_catalog:
			EventTracker.trackScTsxqContents(this);
			requestCatalog();
			break;
		case R.id.btn_service:
			EventTracker.trackScTsxqFw(this);
			Intent service = new Intent(this, FollowingBookServiceAct.class);
			service.putExtra("bookID", book.getBookId());
			startActivity(service);
			break;
		}
	}

	/**
	 * 下载目录（与阅读页相同的 list.xml 位置），再打开目录页
	 */
	private void requestCatalog() {
		if (!NetworkUtil.isNetworkAvailable(this)) {
			AppUtils.showToast(this, R.drawable.tips_warning, R.string.please_online_fault);
			return;
		}
		// Being logged in and having bought the book together decide the storage folder. The
		// request and the path rebuilt below both use shared and isBuy.
		final boolean shared = PageExtra.isLoggedIn();
		String time = DateUtils.formatDateTime(new Date());
		Map<String, String> params = new HashMap<String, String>();
		// Unlike the detail request, this pkey leaves out the uid: it hashes book id, time and the
		// personal key.
		params.put("pkey", HashUtil.hash(book.getBookId() + time + AppConfig.getPersonalKey()));
		params.put("time", time);
		params.put("ebookid", book.getBookId());
		String url = StringUtil.buildUrl(AppConfig.getMemberApi() + AppConstants.EBOOK_CATALOG_PATH, params);
		showLoadingDialog("正在加载");
		BaseApplication.getInstance().getRequestQueue().add(new FileSaveRequest(book.getBookId(), shared, isBuy, url,
				new Response.Listener<Boolean>() {
					@Override
					public void onResponse(Boolean saved) {
						dismissLoadingDialog();
						// A logged-in member who bought the book reads from the book folder;
						// anything else reads from the trial folder. For example, a logged-in
						// member without the book gets the trial path, then the book id, then the
						// list file name.
						String dir = shared && isBuy ? AppConfig.getBookPath() : AppConfig.getTryPath();
						File file = new File(Environment.getExternalStorageDirectory(), dir + File.separator
								+ book.getBookId() + File.separator + AppConfig.getListFileName());
						// A failed save or a network error still opens the catalog page, only with
						// no rows.
						openCatalog(saved ? file : null);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						dismissLoadingDialog();
						openCatalog(null);
					}
				}));
	}

	/**
	 * Catalog rows as BookCatalogActivity reads them, from the catalog as the reader parses it: a
	 * group per chapter (level 1) and per section (level 2), the pages of a section as its children.
	 * Title, chapter id, subject (chapter name) and section id; the page marker (link) on a group
	 * that is a page of its own; the exam flag (qflag); free for the trial pages (hidden).
	 */
	private void openCatalog(File file) {
		ArrayList<ReaderSettings> groups = new ArrayList<ReaderSettings>();
		ArrayList<List<ReaderSettings>> children = new ArrayList<List<ReaderSettings>>();
		if (file != null && file.exists()) {
			// BookCatalog is a shared singleton. It is reset before parsing so another book's
			// catalog doesn't mix in, and reset again afterwards so it isn't left holding this
			// one.
			BookCatalog.reset();
			BookCatalog catalog = BookCatalog.getInstance();
			catalog.parseCatalog(file.getPath(), null);
			try {
				// Ids of hidden pages, used to mark the chapters and empty sections that stand for
				// such a page.
				Set<String> free = new HashSet<String>();
				for (ChapterContent page : catalog.getPages()) {
					if (page.hidden) {
						free.add(page.bookId);
					}
				}
				for (CatalogChapter chapter : catalog.chapters) {
					ReaderSettings group = catalogRow(chapter.name, 1, chapter, null, false);
					// A chapter with no sections that carries a link is a page of its own, so the
					// link and its free flag go on the group row.
					if (chapter.sections.isEmpty() && StringUtil.isNotEmpty(chapter.link)) {
						group.setUserId(chapter.link);
						group.setFullScreen(free.contains(chapter.id));
					}
					groups.add(group);
					// groups and children stay index-aligned, so each chapter gets an empty child
					// list. A chapter A with sections S1 (pages p1, p2) and S2 (no pages) gives
					// groups A, S1, S2 and children [], [p1, p2], [].
					children.add(new ArrayList<ReaderSettings>());
					for (CatalogSection section : chapter.sections) {
						ReaderSettings sectionRow = catalogRow(section.name, 2, chapter, section.id, section.flagged);
						// A section is free when its first page is hidden, or, if it has no pages,
						// when its own id is in the free set.
						sectionRow.setFullScreen(section.pages.isEmpty() ? free.contains(section.id)
								: section.pages.get(0).hidden);
						List<ReaderSettings> pages = new ArrayList<ReaderSettings>();
						for (ChapterContent page : section.pages) {
							// Page rows are level 3 and carry the page's loaded flag as their exam
							// flag.
							ReaderSettings pageRow = catalogRow(page.contentName, 3, chapter, section.id, page.loaded);
							pageRow.setFullScreen(page.hidden);
							pages.add(pageRow);
						}
						if (pages.isEmpty() && StringUtil.isNotEmpty(section.link)) {
							sectionRow.setUserId(section.link);
						}
						groups.add(sectionRow);
						children.add(pages);
					}
				}
			} catch (Exception e) {
				// A failure midway keeps the rows built so far. They stay aligned because each
				// group is added together with its child list.
				e.printStackTrace();
			}
			BookCatalog.reset();
		}
		// The groups, children, isBuy, the book id and the book itself travel in one bundle under
		// data.
		Bundle data = new Bundle();
		data.putSerializable("group", groups);
		data.putSerializable("child", children);
		data.putBoolean("isBuy", isBuy);
		data.putString("bookId", book.getBookId());
		data.putSerializable("newBook", (Serializable) book);
		Intent intent = new Intent(this, BookCatalogActivity.class);
		intent.putExtra("data", data);
		startActivity(intent);
	}

	private ReaderSettings catalogRow(String title, int level, CatalogChapter chapter, String sectionId,
			boolean exam) {
		// ReaderSettings fields carry the row values: level in lineSpacing, title in bookId,
		// chapter id in backgroundImage, chapter name in fontName, section id in fontFile and the
		// exam flag in showBrightness. The link and the free flag go into userId and fullScreen
		// later.
		ReaderSettings row = new ReaderSettings();
		row.setLineSpacing(level);
		row.setBookId(title);
		row.setBackgroundImage(chapter.id);
		row.setFontName(chapter.name);
		row.setFontFile(sectionId);
		row.setShowBrightness(exam);
		return row;
	}
}
