// Part of the stand-in for the app's servers: the server's own store. Seeded from the small data
// files in stubs/server/data/ (one record a line, fields separated by '|', '#' starts a comment)
// and changed by the requests that write (register, login devices, sessions). JDK only.
package standin.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

public final class Store {

	static final class Major {
		String id, name, bgColor, picUrl;
		int order;
	}

	static final class User {
		String uid, userName, password, trueName, mobile, imgUrl;
		/** Devices the member is logged in on: mid → device name, in login order. */
		final Map<String, String> devices = new LinkedHashMap<String, String>();
	}

	static final class Book {
		String id, majorId, topicId, name, author, introAuthor, publisher, publishDate, page,
				initPrice, price, isbn, content, accountRat, kind;
		boolean recommend, canUseCard, oos;
	}

	static final class Chapter {
		String bookId, chapterId, chapterName, sectionId, sectionName, text;
	}

	static final class App {
		String recomId, packageName, appName, appNameRecommend, platform, siteName, downloadLink,
				appUrl;
		int orderShow;
	}

	static final class Session {
		String sid, uid, mid;
		boolean reported;
	}

	static final class Purchase {
		String uid, bookId, closeDate;
	}

	final File dataDir;
	final Properties settings = new Properties();
	final List<Major> majors = new ArrayList<Major>();
	final Map<String, User> users = new LinkedHashMap<String, User>();
	final Map<String, Book> books = new LinkedHashMap<String, Book>();
	final List<Chapter> chapters = new ArrayList<Chapter>();
	final List<App> apps = new ArrayList<App>();
	final Map<String, Session> sessions = new LinkedHashMap<String, Session>();
	/** Sessions that were ended by the server: sid → why. */
	final Map<String, String> endedSessions = new LinkedHashMap<String, String>();
	final List<Purchase> purchases = new ArrayList<Purchase>();
	/** Files the server keeps (uploads): name → bytes. */
	final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
	/** Feedback received: {content, contact, version}. */
	final List<String[]> feedback = new ArrayList<String[]>();
	private int nextUid = 100001;

	Store(File dataDir) throws IOException {
		this.dataDir = dataDir;
		Reader r = new InputStreamReader(new FileInputStream(new File(dataDir, "settings.properties")),
				StandardCharsets.UTF_8);
		try {
			settings.load(r);
		} finally {
			r.close();
		}
		for (String[] f : rows("majors.txt", 5)) {
			Major m = new Major();
			m.id = f[0];
			m.name = f[1];
			m.bgColor = f[2];
			m.order = Integer.parseInt(f[3]);
			m.picUrl = f[4];
			majors.add(m);
		}
		for (String[] f : rows("users.txt", 6)) {
			User u = new User();
			u.uid = f[0];
			u.userName = f[1];
			u.password = f[2];
			u.trueName = f[3];
			u.mobile = f[4];
			u.imgUrl = f[5];
			users.put(u.uid, u);
			nextUid = Math.max(nextUid, Integer.parseInt(u.uid) + 1);
		}
		for (String[] f : rows("devices.txt", 3)) {
			users.get(f[0]).devices.put(f[1], f[2]);
		}
		for (String[] f : rows("books.txt", 18)) {
			Book b = new Book();
			b.id = f[0];
			b.majorId = f[1];
			b.topicId = f[2];
			b.name = f[3];
			b.author = f[4];
			b.introAuthor = f[5];
			b.publisher = f[6];
			b.publishDate = f[7];
			b.page = f[8];
			b.initPrice = f[9];
			b.price = f[10];
			b.isbn = f[11];
			b.recommend = "1".equals(f[12]);
			b.canUseCard = "1".equals(f[13]);
			b.oos = "1".equals(f[14]);
			b.accountRat = f[15];
			b.content = f[16];
			b.kind = f[17];
			books.put(b.id, b);
		}
		for (String[] f : rows("chapters.txt", 6)) {
			Chapter c = new Chapter();
			c.bookId = f[0];
			c.chapterId = f[1];
			c.chapterName = f[2];
			c.sectionId = f[3];
			c.sectionName = f[4];
			c.text = f[5];
			chapters.add(c);
		}
		for (String[] f : rows("apps.txt", 9)) {
			App a = new App();
			a.recomId = f[0];
			a.packageName = f[1];
			a.appName = f[2];
			a.appNameRecommend = f[3];
			a.platform = f[4];
			a.siteName = f[5];
			a.downloadLink = f[6];
			a.appUrl = f[7];
			a.orderShow = Integer.parseInt(f[8]);
			apps.add(a);
		}
	}

	/** The rows of a data file: fields split at '|' and trimmed; blank and '#' lines skipped. */
	List<String[]> rows(String file, int fields) throws IOException {
		List<String[]> rows = new ArrayList<String[]>();
		File f = new File(dataDir, file);
		if (!f.exists()) {
			return rows;
		}
		for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
			if (line.trim().isEmpty() || line.startsWith("#")) {
				continue;
			}
			String[] parts = line.split("\\|", -1);
			if (parts.length != fields) {
				throw new IOException(file + ": expected " + fields + " fields: " + line);
			}
			for (int i = 0; i < parts.length; i++) {
				parts[i] = parts[i].trim();
			}
			rows.add(parts);
		}
		return rows;
	}

	static String now() {
		return time(new Date());
	}

	/** A time as the app's replies carry it. */
	static String time(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(date);
	}

	String setting(String key) {
		return settings.getProperty(key, "");
	}

	synchronized User userByName(String userName) {
		for (User u : users.values()) {
			if (u.userName.equalsIgnoreCase(userName)) {
				return u;
			}
		}
		return null;
	}

	synchronized User userById(String uid) {
		return users.get(uid);
	}

	synchronized User addUser(String userName, String password, String trueName, String mobile) {
		User u = new User();
		u.uid = String.valueOf(nextUid++);
		u.userName = userName;
		u.password = password;
		u.trueName = trueName;
		u.mobile = mobile;
		u.imgUrl = "";
		users.put(u.uid, u);
		return u;
	}

	/** A new session of the member on the device; an older session on that device ends. */
	synchronized Session openSession(String uid, String mid) {
		for (Session s : new ArrayList<Session>(sessions.values())) {
			if (s.uid.equals(uid) && s.mid.equals(mid)) {
				sessions.remove(s.sid);
				endedSessions.put(s.sid, "您的账号已重新登录");
			}
		}
		Session s = new Session();
		s.sid = UUID.randomUUID().toString().replace("-", "");
		s.uid = uid;
		s.mid = mid;
		sessions.put(s.sid, s);
		return s;
	}

	synchronized Session session(String sid) {
		return sessions.get(sid);
	}

	/** Why the server ended this session, or null while it runs (or is unknown here). */
	synchronized String endedReason(String sid) {
		return endedSessions.get(sid);
	}

	/** Frees the device: the member's sessions on it end. */
	synchronized boolean releaseDevice(String uid, String mid) {
		User u = users.get(uid);
		if (u == null || u.devices.remove(mid) == null) {
			return false;
		}
		for (Session s : new ArrayList<Session>(sessions.values())) {
			if (s.uid.equals(uid) && s.mid.equals(mid)) {
				sessions.remove(s.sid);
				endedSessions.put(s.sid, "您的账号已在其他设备登录，本设备已下线");
			}
		}
		return true;
	}

	/** Keeps the file and returns its name under the files address. */
	synchronized String putFile(String ext, byte[] data) {
		String name = "upload/" + (files.size() + 1) + ext;
		files.put(name, data);
		return name;
	}

	synchronized byte[] file(String name) {
		return files.get(name);
	}

	synchronized int addFeedback(String content, String contact, String version) {
		feedback.add(new String[] { content, contact, version });
		return feedback.size();
	}

	/** The member's purchases whose end date has not passed. */
	synchronized List<Purchase> purchasesOf(String uid) {
		List<Purchase> list = new ArrayList<Purchase>();
		for (Purchase p : purchases) {
			if (p.uid.equals(uid) && p.closeDate.compareTo(now()) > 0) {
				list.add(p);
			}
		}
		return list;
	}

	/** Whether the member holds a purchase of the product (a book id, or "scanboard-" + board) not yet ended. */
	synchronized boolean bought(String uid, String productId) {
		for (Purchase p : purchasesOf(uid)) {
			if (p.bookId.equals(productId)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * For tests only: records that the member bought the book (the server itself sells nothing).
	 * closeDate "yyyy-MM-dd HH:mm:ss" is the end of the book's use.
	 */
	public synchronized void seedPurchase(String uid, String bookId, String closeDate) {
		Purchase p = new Purchase();
		p.uid = uid;
		p.bookId = bookId;
		p.closeDate = closeDate;
		purchases.add(p);
	}
}
