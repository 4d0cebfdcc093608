// Part of the stand-in for the app's servers: the e-book reader's calls. The book catalog
// (list.xml) and chapter files of the sample books under stubs/server/data/books/<bookId>/, the
// chapter content (plain for the trial chapters, DES-encrypted as the reader's DesCipher reads it
// for a member who bought the book, refused otherwise; {files} in a chapter becomes the address of
// the server's kept files, e.g. a video), the book's files (images), and the
// upload/fetch of the reader's notes, marks and bookmarks, kept in memory per member. JDK only.
package standin.server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;


final class ReadApi {

	/** The app's package; its app code (MD5 cut to 16) is the key of the bought books' files. */
	static final String APP_PACKAGE = "com.obdera.chinaacc.ebook";
	static final String RES = "/api/book/res";

	private static final Pattern UNIT = Pattern.compile("<(Chapter|Section|Page)\\b([^>]*)>");
	private static final Pattern ATTR = Pattern.compile("(\\w+)=\"([^\"]*)\"");

	private final Store store;
	private final File booksDir;
	/** Uploaded actions: uid → phoneKeyID → fields as the fetch answers them. */
	private final Map<String, Map<String, Map<String, Object>>> actions = new LinkedHashMap<String, Map<String, Map<String, Object>>>();
	private int nextActionId = 1;

	ReadApi(Store store) {
		this.store = store;
		this.booksDir = new File(store.dataDir, "books");
	}

	private String base(Http http, String bookId) {
		return http.memberBase() + RES + "?path=" + bookId + "/";
	}

	private String catalogText(String bookId) throws IOException {
		File f = new File(new File(booksDir, bookId.replaceAll("[^0-9A-Za-z_-]", "")), "list.xml");
		return f.isFile() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : null;
	}

	/** EBOOK_CATALOG_PATH: ebookid → the book's list.xml, its links pointing at RES. */
	void catalog(Http http) throws IOException {
		String bookId = http.get("ebookid");
		String text = catalogText(bookId);
		if (text == null) {
			http.json(Json.obj("code", "0", "msg", "没有此书"));
			return;
		}
		http.xml(text.replace("{base}", base(http, bookId)));
	}

	/**
	 * HTML_CONTENT_PATH: uid, ebookID, chapterID, sectionID → fileContext, the chapter's HTML. The
	 * catalog unit with the section id (or the chapter id when that is empty) names the file; a
	 * member who bought the book gets it encrypted, anyone gets the trial units plain.
	 */
	void content(Http http) throws IOException {
		String bookId = http.get("ebookID");
		String unitId = http.get("sectionID").isEmpty() ? http.get("chapterID") : http.get("sectionID");
		String text = catalogText(bookId);
		if (text == null) {
			http.json(Json.obj("code", "0", "msg", "没有此书"));
			return;
		}
		int audition = 0;
		Matcher a = Pattern.compile("<Audition>\\s*(\\d+)\\s*</Audition>").matcher(text);
		if (a.find()) {
			audition = Integer.parseInt(a.group(1));
		}
		// Trial units are counted as BookCatalog counts them: a chapter with a link, and each section.
		String link = null;
		boolean trial = false;
		int counted = 0;
		Matcher m = UNIT.matcher(text);
		while (m.find()) {
			Map<String, String> attrs = new LinkedHashMap<String, String>();
			Matcher at = ATTR.matcher(m.group(2));
			while (at.find()) {
				attrs.put(at.group(1), at.group(2));
			}
			boolean counts = "Section".equals(m.group(1)) || ("Chapter".equals(m.group(1)) && attrs.containsKey("link"));
			boolean inTrial = counts && counted < audition;
			if (counts) {
				counted++;
			}
			if (unitId.equals(attrs.get("id")) && attrs.containsKey("link")) {
				link = attrs.get("link");
				trial = inTrial;
				break;
			}
		}
		if (link == null) {
			http.json(Json.obj("code", "0", "msg", "没有此章节"));
			return;
		}
		File file = new File(new File(booksDir, bookId), "htm/" + link.substring(link.lastIndexOf('/') + 1));
		if (!file.isFile()) {
			http.json(Json.obj("code", "0", "msg", "没有此章节"));
			return;
		}
		// {files}: the address of the server's kept files (a chapter's embedded videos)
		String html = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)
				.replace("{files}", http.memberBase() + AccountApi.FILES);
		if (store.bought(http.get("uid"), bookId)) {
			http.json(Json.obj("code", "1", "fileContext", encrypt(html)));
		} else if (trial) {
			http.json(Json.obj("code", "1", "fileContext", html));
		} else {
			http.json(Json.obj("code", "0", "msg", "非试读章节"));
		}
	}

	/** The book file format of bought books: Base64 of DES (ECB, PKCS5) of the UTF-8 text, keyed by the app code. */
	static String encrypt(String html) {
		return Base64.getMimeEncoder().encodeToString(ShelfBookApi.des(html, Http.md5(APP_PACKAGE).substring(0, 16)));
	}

	/** RES?path=<bookId>/<file>: a file of a sample book (images). */
	void resource(Http http) throws IOException {
		String path = http.get("path");
		File file = new File(booksDir, path).getCanonicalFile();
		if (path.contains("..") || !file.getPath().startsWith(booksDir.getCanonicalPath()) || !file.isFile()) {
			http.send(404, "text/plain; charset=UTF-8", "no such file: " + path);
			return;
		}
		http.send(200, path.endsWith(".png") ? "image/png" : "application/octet-stream", Files.readAllBytes(file.toPath()));
	}

	/**
	 * ACTION_NOTE_UPLOAD_PATH: actionList = {"actionList":[...]}, each keyed by its phoneKeyID
	 * under its userID. Answers each with its actionID, ebookInnerID and uid.
	 */
	void upload(Http http) throws IOException {
		Object parsed = Json.read(http.get("actionList"), true);
		List<Object> reply = new ArrayList<Object>();
		String time = Store.now();
		synchronized (this) {
			for (Object o : (List<?>) ((Map<?, ?>) parsed).get("actionList")) {
				Map<?, ?> item = (Map<?, ?>) o;
				String uid = str(item.get("userID"));
				String key = str(item.get("phoneKeyID"));
				Map<String, Map<String, Object>> mine = actions.get(uid);
				if (mine == null) {
					mine = new LinkedHashMap<String, Map<String, Object>>();
					actions.put(uid, mine);
				}
				Map<String, Object> kept = mine.get(key);
				if (kept == null) {
					kept = new LinkedHashMap<String, Object>();
					kept.put("actionID", str(item.get("actionID")).isEmpty() ? String.valueOf(nextActionId++) : str(item.get("actionID")));
					kept.put("ebookInnerID", str(item.get("productID")) + "-" + kept.get("actionID"));
					mine.put(key, kept);
				}
				for (String f : new String[] { "actionType", "chapterID", "chapterName", "content", "endPtag", "pieceID",
						"pieceName", "productID", "productName", "quoteContent", "sectionID", "startPtag", "userID" }) {
					kept.put(f, str(item.get(f)));
				}
				kept.put("actionType", num(item.get("actionType")));
				kept.put("startPosition", num(item.get("startPosition")));
				kept.put("endPosition", num(item.get("endPosition")));
				// execFlag 3 is a deletion; the fetch tells it as isVal 2
				kept.put("isVal", num(item.get("execFlag")) == 3 ? 2 : 1);
				kept.put("sectionName", "");
				kept.put("phoneKeyID", key);
				kept.put("updateTime", time);
				reply.add(Json.obj("phoneKeyID", key, "actionID", kept.get("actionID"), "ebookInnerID",
						kept.get("ebookInnerID"), "uid", uid));
			}
		}
		http.json(Json.obj("code", "1", "msg", "", "actionList", reply));
	}

	/**
	 * ACTION_NOTE_GET_PATH: userID, productID, updateTime (changed since), actionType, startIndex
	 * and endIndex (1-based, inclusive) → ActionList and the server's currentDate.
	 */
	void list(Http http) throws IOException {
		String since = http.get("updateTime");
		String type = http.get("actionType");
		int start = http.get("startIndex").isEmpty() ? 1 : Integer.parseInt(http.get("startIndex"));
		int end = http.get("endIndex").isEmpty() ? Integer.MAX_VALUE : Integer.parseInt(http.get("endIndex"));
		List<Object> items = new ArrayList<Object>();
		String time = Store.now();
		synchronized (this) {
			Map<String, Map<String, Object>> mine = actions.get(http.get("userID"));
			int n = 0;
			for (Map<String, Object> a : mine == null ? new ArrayList<Map<String, Object>>() : mine.values()) {
				if (!http.get("productID").equals(a.get("productID"))
						|| (!since.isEmpty() && since.compareTo((String) a.get("updateTime")) > 0)
						|| (!type.isEmpty() && !type.equals(String.valueOf(a.get("actionType"))))) {
					continue;
				}
				n++;
				if (n >= start && n <= end) {
					Map<String, Object> copy = new LinkedHashMap<String, Object>(a);
					copy.remove("updateTime");
					items.add(copy);
				}
			}
		}
		http.json(Json.obj("code", "1", "msg", "", "currentDate", time, "ActionList", items));
	}

	private static String str(Object o) {
		return o == null ? "" : String.valueOf(o);
	}

	private static int num(Object o) {
		if (o instanceof Number) {
			return ((Number) o).intValue();
		}
		try {
			return Integer.parseInt(str(o));
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
