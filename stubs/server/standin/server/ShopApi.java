// Part of the stand-in for the app's servers: the book store and orders (book list, details, cart
// check, order and its amounts, pay sign, external pay, order check, the following-book service,
// learning/book cards; the download addresses of bought books are ShelfBookApi's). JSON with the field names the
// app's shopping.request2.* and shelf.network.RechargeResultRequest read. The books come from the
// store (books.txt), the store's own figures (sales, notes, service) from shop-books.txt.
// Nothing is sold by itself: orders stay unpaid and every card is refused unless a test seeds a
// card (seedCard) or reports an order paid (payOrder, as a payment provider's notify would).
package standin.server;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class ShopApi {

	static final class Order {
		String id, uid;
		List<String> bookIds;
		BigDecimal countMoney, userCard, payMoney;
		boolean paid;
	}

	static final class Card {
		String number;
		/** Learning-coin amount of a recharge card (CARD_VERIFY_URL), or null for a book card. */
		BigDecimal money;
		/** The books a book card grants (one) or lets the member choose from (several). */
		List<String> bookIds;
		boolean used;
	}

	private final Store store;
	/** productID → {saleCnt, recomMsg, accountDeg, service}. */
	private final Map<String, String[]> shopBooks = new LinkedHashMap<String, String[]>();
	private final Map<String, Order> orders = new LinkedHashMap<String, Order>();
	private final Map<String, Card> cards = new LinkedHashMap<String, Card>();
	/** uid → learning coins from recharge cards. */
	private final Map<String, BigDecimal> coins = new LinkedHashMap<String, BigDecimal>();
	private int nextOrder = 1;
	private final int port;

	ShopApi(Store store, int port) throws IOException {
		this.store = store;
		this.port = port;
		File f = new File(store.dataDir, "shop-books.txt");
		if (f.exists()) {
			for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
				if (line.trim().isEmpty() || line.startsWith("#")) {
					continue;
				}
				String[] p = line.split("\\|", -1);
				if (p.length != 5) {
					throw new IOException("shop-books.txt: expected 5 fields: " + line);
				}
				shopBooks.put(p[0].trim(), new String[] { p[1].trim(), p[2].trim(), p[3].trim(), p[4].trim() });
			}
		}
	}

	/** For tests only: a recharge card worth money, or (money null) a book card for the books. */
	public synchronized void seedCard(String number, String money, String... bookIds) {
		Card c = new Card();
		c.number = number;
		c.money = money == null ? null : new BigDecimal(money);
		c.bookIds = Arrays.asList(bookIds);
		cards.put(number, c);
	}

	/**
	 * For tests only (as the payment provider's notify): the order is paid; its books become the
	 * member's. Returns false for an unknown order.
	 */
	public synchronized boolean payOrder(String orderId) {
		Order o = orders.get(orderId);
		if (o == null) {
			return false;
		}
		if (!o.paid) {
			o.paid = true;
			for (String id : o.bookIds) {
				store.seedPurchase(o.uid, id, yearLater());
			}
		}
		return true;
	}

	/** The newest order of the member, or null. */
	public synchronized String lastOrderOf(String uid) {
		String last = null;
		for (Order o : orders.values()) {
			if (o.uid.equals(uid)) {
				last = o.id;
			}
		}
		return last;
	}

	/** BOOK_LIST_PATH: classID, uid, rowNumStart..rowNumEnd (1-based rows, both ends included). */
	void books(Http http) throws IOException {
		String classId = http.get("classID");
		int start = Math.max(1, Http.number(http.get("rowNumStart"), 1));
		int end = Http.number(http.get("rowNumEnd"), start + 11);
		List<Object> list = new ArrayList<Object>();
		synchronized (this) {
			int row = 0;
			for (Store.Book b : books()) {
				if (!b.majorId.equals(classId)) {
					continue;
				}
				row++;
				if (row >= start && row <= end) {
					list.add(listItem(b, http.get("uid")));
				}
			}
		}
		http.json(Json.obj("code", "1", "bookListInfo", list));
	}

	/** BOOK_DETAIL_PATH: productID → the book, its reviews (none kept here) and books of its class. */
	void detail(Http http) throws IOException {
		Store.Book b;
		List<Object> like = new ArrayList<Object>();
		synchronized (this) {
			b = bookById(http.get("productID"));
			if (b == null) {
				http.json(Json.obj("code", "0", "msg", "没有这本书"));
				return;
			}
			for (Store.Book o : books()) {
				if (o.majorId.equals(b.majorId) && !o.id.equals(b.id) && like.size() < 3) {
					like.add(Json.obj("picPath", coverUrl(o), "productName", o.name, "productID", o.id,
							"classID", o.majorId, "price", o.price, "reviewCnt", "0", "accountDeg", figure(o, 2)));
				}
			}
		}
		Map<String, Object> item = listItem(b, http.get("uid"));
		item.put("accountSal", "0");
		http.json(Json.obj("code", "1", "productList", Arrays.asList((Object) item),
				"reviewList", new ArrayList<Object>(), "likeBookList", like));
	}

	/**
	 * SELECTED_BOOKS_PATH (cart check): bookIDs, uid → bookOrderList = the ids that can still be
	 * bought (known, on sale, not bought by the member); -1 for an unknown member.
	 */
	void selectedBooks(Http http) throws IOException {
		String uid = http.get("uid");
		if (!uid.isEmpty() && store.userById(uid) == null) {
			http.json(Json.obj("code", "-1", "msg", "用户购物网站标识错误"));
			return;
		}
		List<Object> ids = new ArrayList<Object>();
		synchronized (this) {
			for (String id : Http.list(http.get("bookIDs"), ",")) {
				Store.Book b = bookById(id);
				if (b != null && !b.oos && !store.bought(uid, id)) {
					ids.add(id);
				}
			}
		}
		http.json(Json.obj("code", "1", "bookOrderList", ids));
	}

	/**
	 * BOOK_ORDER_PATH: sid (session), bookIDs → a new unpaid order and its amounts: countMoney =
	 * the prices, usercard = the member's learning coins, payMoney = what the coins leave to pay.
	 */
	void createOrder(Http http) throws IOException {
		Store.Session s = store.session(http.get("sid"));
		if (s == null) {
			http.json(Json.obj("code", "-1", "msg", "请先登录"));
			return;
		}
		Order o = new Order();
		synchronized (this) {
			o.bookIds = new ArrayList<String>();
			o.countMoney = BigDecimal.ZERO;
			for (String id : Http.list(http.get("bookIDs"), ",")) {
				Store.Book b = bookById(id);
				if (b == null || b.oos || store.bought(s.uid, id)) {
					http.json(Json.obj("code", "0", "msg", "图书" + id + "不能购买"));
					return;
				}
				o.bookIds.add(id);
				o.countMoney = o.countMoney.add(new BigDecimal(b.price));
			}
			if (o.bookIds.isEmpty()) {
				http.json(Json.obj("code", "0", "msg", "没有选择图书"));
				return;
			}
			o.id = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new java.util.Date())
					+ String.format("%04d", nextOrder++);
			o.uid = s.uid;
			o.userCard = coins.containsKey(s.uid) ? coins.get(s.uid) : BigDecimal.ZERO;
			o.payMoney = o.countMoney.subtract(o.userCard).max(BigDecimal.ZERO);
			orders.put(o.id, o);
		}
		http.json(Json.obj("code", "1", "orderID", o.id, "countMoney", o.countMoney.toPlainString(),
				"payMoney", o.payMoney.toPlainString(), "usercard", o.userCard.toPlainString(),
				"cardMoney", "0"));
	}

	/** PAY_SIGN_URL: uid, orderID, totalFee → the signed order for the pay client (code 1). */
	void sign(Http http) throws IOException {
		Order o;
		synchronized (this) {
			o = orders.get(http.get("orderID"));
		}
		if (o == null || !o.uid.equals(http.get("uid")) || http.get("totalFee").isEmpty()
				|| new BigDecimal(http.get("totalFee")).compareTo(o.payMoney) != 0) {
			http.json(Json.obj("code", "0", "msg", "订单信息有误"));
			return;
		}
		String order = "out_trade_no=" + o.id + "&subject=" + http.get("subject") + "&total_fee="
				+ o.payMoney.toPlainString() + "&notify_url=" + http.get("notifyUrl");
		http.json(Json.obj("code", "1", "signBack", order + "&sign=" + Http.md5(order + "standin-pay")));
	}

	/** EXTERNAL_ORDER_PATH: sid (uid), exterNalId (order id) → the order's payment state. */
	void externalPay(Http http) throws IOException {
		Order o;
		synchronized (this) {
			o = orders.get(http.get("exterNalId"));
		}
		if (o == null || !o.uid.equals(http.get("sid"))) {
			http.json(Json.obj("code", "0", "msg", "订单不存在"));
			return;
		}
		http.json(Json.obj("code", "1", "orderID", o.id, "payMoney", o.payMoney.toPlainString(),
				"payState", o.paid ? "1" : "0"));
	}

	/** CHECK_ORDER_PATH: sid (session), orderID → code 1 only for a paid order of the member. */
	void checkOrder(Http http) throws IOException {
		Store.Session s = store.session(http.get("sid"));
		Order o;
		synchronized (this) {
			o = orders.get(http.get("orderID"));
		}
		if (s != null && o != null && o.uid.equals(s.uid) && o.paid) {
			http.json(Json.obj("code", "1", "msg", "已支付"));
		} else {
			http.json(Json.obj("code", "0", "msg", "未支付"));
		}
	}

	/** FOLLOWING_SERVICE_URL: uid, bookID, version → the book's service page, if it has one. */
	void followingService(Http http) throws IOException {
		String version = http.get("version");
		if (version.isEmpty() || "null".equals(version)) {
			http.json(Json.obj("code", "0", "msg", "版本号错误"));
			return;
		}
		String bookId = http.get("bookID");
		List<Object> list = new ArrayList<Object>();
		synchronized (this) {
			String[] f = shopBooks.get(bookId);
			if (f != null && !f[3].isEmpty()) {
				list.add(Json.obj("serviceUrl", "http://127.0.0.1:" + port
						+ StandInServer.MEMBER + "/shop/service?bookID=" + bookId));
			}
		}
		http.json(Json.obj("code", "1", "serviceList", list));
	}

	/** The service page a serviceUrl names. */
	void servicePage(Http http) throws IOException {
		String[] f;
		synchronized (this) {
			f = shopBooks.get(http.get("bookID"));
		}
		if (f == null || f[3].isEmpty()) {
			http.send(404, "text/plain; charset=UTF-8", "no service");
			return;
		}
		http.html("<html><body><h3>随书赠送服务</h3><p>" + Http.escapeXml(f[3]) + "</p></body></html>");
	}

	/** CARD_VERIFY_URL: uid, cardNum → a seeded, unused recharge card adds its coins. */
	void verifyCard(Http http) throws IOException {
		String uid = http.get("uid");
		synchronized (this) {
			Card c = cards.get(http.get("cardNum"));
			if (c == null || c.used || c.money == null || store.userById(uid) == null) {
				http.json(Json.obj("code", "-1", "msg", "卡号无效或已使用"));
				return;
			}
			c.used = true;
			BigDecimal now = (coins.containsKey(uid) ? coins.get(uid) : BigDecimal.ZERO).add(c.money);
			coins.put(uid, now);
			http.json(Json.obj("code", "1", "cardMoney", now.toPlainString(),
					"recharegeMoney", c.money.toPlainString()));
		}
	}

	/**
	 * BOOK_CARD_VALIDATE_PATH: uid, cardNum, productID → a seeded, unused book card gives its book
	 * (code 1); one for several books first answers code 2 with the books to choose from.
	 */
	void validateCard(Http http) throws IOException {
		String uid = http.get("uid");
		String productId = http.get("productID");
		synchronized (this) {
			Card c = cards.get(http.get("cardNum"));
			if (c == null || c.used || c.money != null || store.userById(uid) == null) {
				http.json(Json.obj("code", "-1", "msg", "图书卡无效或已使用"));
				return;
			}
			if (productId.isEmpty() && c.bookIds.size() > 1) {
				List<Object> list = new ArrayList<Object>();
				for (String id : c.bookIds) {
					Store.Book b = bookById(id);
					if (b != null) {
						list.add(listItem(b, uid));
					}
				}
				http.json(Json.obj("code", "2", "msg", "请选择图书", "bookListInfo", list));
				return;
			}
			String id = productId.isEmpty() ? c.bookIds.get(0) : productId;
			if (!c.bookIds.contains(id)) {
				http.json(Json.obj("code", "-2", "msg", "所选图书不在此卡范围内"));
				return;
			}
			c.used = true;
			store.seedPurchase(uid, id, yearLater());
			http.json(Json.obj("code", "1", "msg", "验证成功"));
		}
	}

	/** The cover a picPath names: a plain cover in the colour of the book's class. */
	void cover(Http http) throws IOException {
		Store.Book b = bookById(http.get("productID"));
		if (b == null) {
			http.send(404, "text/plain; charset=UTF-8", "no such book");
			return;
		}
		http.send(200, "image/png", ShelfBookApi.cover(store, b));
	}

	private Map<String, Object> listItem(Store.Book b, String uid) {
		Map<String, Object> o = ShelfApi.book(b);
		o.put("picPath", coverUrl(b));
		o.put("listNum", "1");
		o.put("saleCnt", figure(b, 0));
		o.put("recomMsg", figure(b, 1));
		o.put("accountDeg", figure(b, 2));
		o.put("accountRat", b.accountRat);
		o.put("destine", "");
		o.put("flag", store.bought(uid, b.id) ? 1 : 0);
		return o;
	}

	private String coverUrl(Store.Book b) {
		return "http://127.0.0.1:" + port + StandInServer.MEMBER + "/shop/cover?productID=" + b.id;
	}

	private String figure(Store.Book b, int i) {
		String[] f = shopBooks.get(b.id);
		return f == null ? "" : f[i];
	}

	private List<Store.Book> books() {
		synchronized (store) {
			return new ArrayList<Store.Book>(store.books.values());
		}
	}

	private Store.Book bookById(String id) {
		synchronized (store) {
			return store.books.get(id);
		}
	}

	private static String yearLater() {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.YEAR, 1);
		return Store.time(c.getTime());
	}
}
