// Part of the stand-in for the app's servers: majors, the shelf/order sync with the recommended
// books, and the more-apps list. Major list as XML (app.request.MajorListRequest), the others as
// JSON (shelf.network.ShelfBooksRequest, app.request.MoreAppRequest).
package standin.server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

final class ShelfApi {

	private final Store store;

	ShelfApi(Store store) {
		this.store = store;
	}

	/** MAJOR_LIST_PATH: the majors in their order. */
	void majors(Http http) throws IOException {
		List<Store.Major> list;
		synchronized (store) {
			list = new ArrayList<Store.Major>(store.majors);
		}
		Collections.sort(list, new Comparator<Store.Major>() {
			@Override
			public int compare(Store.Major a, Store.Major b) {
				return a.order - b.order;
			}
		});
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<res>\n");
		for (Store.Major m : list) {
			sb.append("<classType>")
					.append("<classID>").append(Http.escapeXml(m.id)).append("</classID>")
					.append("<className>").append(Http.escapeXml(m.name)).append("</className>")
					.append("<classbgcolor>").append(Http.escapeXml(m.bgColor)).append("</classbgcolor>")
					.append("<orderNum>").append(m.order).append("</orderNum>")
					.append("<picUrl>").append(Http.escapeXml(m.picUrl)).append("</picUrl>")
					.append("</classType>\n");
		}
		sb.append("</res>\n");
		http.xml(sb.toString());
	}

	/**
	 * ORDER_PATH: uid, classIDs (majors, comma separated), smallClassIDs. recommendList = the
	 * recommended books of those majors (all majors when none is given), userOrderList = the books
	 * the member bought, until their end date. classID is a book's kind (1 = a single book).
	 */
	void orders(Http http) throws IOException {
		List<String> majors = Http.list(http.get("classIDs"), ",");
		List<String> topics = Http.list(http.get("smallClassIDs"), ",");
		String uid = http.get("uid");
		List<Object> recommend = new ArrayList<Object>();
		List<Object> ordered = new ArrayList<Object>();
		synchronized (store) {
			for (Store.Book b : store.books.values()) {
				if (b.recommend && (majors.isEmpty() || majors.contains(b.majorId))
						&& (topics.isEmpty() || topics.contains(b.topicId))) {
					Map<String, Object> o = book(b);
					o.put("accountRat", b.accountRat);
					o.put("picPath", http.memberBase() + ShelfBookApi.BOOKS + b.id + ".png");
					recommend.add(o);
				}
			}
			if (!uid.isEmpty()) {
				for (Store.Purchase p : store.purchasesOf(uid)) {
					Store.Book b = store.books.get(p.bookId);
					if (b != null) {
						Map<String, Object> o = book(b);
						o.put("closeDate", p.closeDate);
						o.put("picPath", http.memberBase() + ShelfBookApi.BOOKS + b.id + ".png");
						ordered.add(o);
					}
				}
			}
		}
		http.json(Json.obj("code", "1", "recommendList", recommend, "userOrderList", ordered));
	}

	static Map<String, Object> book(Store.Book b) {
		return Json.obj("productID", b.id, "classID", b.kind, "smallClassID", b.topicId,
				"productName", b.name, "picPath", "", "author", b.author, "introAuthor", b.introAuthor,
				"publisher", b.publisher, "publishDate", b.publishDate, "page", b.page,
				"content", b.content, "initPrice", b.initPrice, "price", b.price,
				"recommend", b.recommend ? "1" : "0", "canUseCard", b.canUseCard, "oos", b.oos,
				"isbn", b.isbn);
	}

	/** UrlConfig.MORE_APP_URL: the recommended apps in their order, and the time of this list. */
	void moreApps(Http http) throws IOException {
		List<Store.App> list;
		synchronized (store) {
			list = new ArrayList<Store.App>(store.apps);
		}
		Collections.sort(list, new Comparator<Store.App>() {
			@Override
			public int compare(Store.App a, Store.App b) {
				return a.orderShow - b.orderShow;
			}
		});
		List<Object> items = new ArrayList<Object>();
		for (Store.App a : list) {
			items.add(Json.obj("recomid", a.recomId, "appPackageName", a.packageName,
					"appName", a.appName, "appNameRecommend", a.appNameRecommend,
					"platform", a.platform, "siteName", a.siteName, "downloadlink", a.downloadLink,
					"appUrl", a.appUrl, "orderShow", a.orderShow));
		}
		http.json(Json.obj("code", "1", "preTime", Store.now(), "reccommendList", items));
	}
}
