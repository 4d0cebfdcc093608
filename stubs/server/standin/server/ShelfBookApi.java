// Part of the stand-in for the app's servers: the files of the books on the shelf. Download
// addresses of bought books (shopping.request2.DownloadPathRequest), the book key (BookFileDownloader,
// BookshelfActivity), the book zip (list.xml + htm/<sectionID>.html, each html DES-encrypted with the
// key the app gets: the first 4 + the last 4 characters of the server key, Base64 text), covers,
// and the errata (shelf.network.CorrigendumFetcher / CorrigendumReporter, shelf.db.ChapterDownloader).
// Books are built from the store's chapters; errata come from data/shelf-errata.txt. JDK only.
package standin.server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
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
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.imageio.ImageIO;

final class ShelfBookApi {

	/** Prefix of the book files: <id>.zip, <id>.png, <id>/htm/<sectionID>.html. */
	static final String BOOKS = "/books/";
	private static final String KEY_SECRET = "standin-book-key";

	static final class Erratum {
		String bookId, pieceId, pieceName, chapterId, chapterName, sectionId, sectionName, before, after, date;
	}

	private final Store store;
	private final List<Erratum> errata = new ArrayList<Erratum>();

	ShelfBookApi(Store store) throws IOException {
		this.store = store;
		File f = new File(store.dataDir, "shelf-errata.txt");
		if (f.exists()) {
			for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
				if (line.trim().isEmpty() || line.startsWith("#")) {
					continue;
				}
				String[] p = line.split("\\|", -1);
				Erratum e = new Erratum();
				e.bookId = p[0].trim();
				e.pieceId = p[1].trim();
				e.pieceName = p[2].trim();
				e.chapterId = p[3].trim();
				e.chapterName = p[4].trim();
				e.sectionId = p[5].trim();
				e.sectionName = p[6].trim();
				e.before = p[7].trim();
				e.after = p[8].trim();
				e.date = p[9].trim();
				errata.add(e);
			}
		}
	}

	/** DOWNLOAD_PATH_URL_PATH: uid, ebookIDs (comma separated) → the bought ones with their zip address. */
	void downloadPaths(Http http) throws IOException {
		String uid = http.get("uid");
		List<Object> list = new ArrayList<Object>();
		for (String id : Http.list(http.get("ebookIDs"), ",")) {
			Store.Book b = store.books.get(id);
			if (b != null && store.bought(uid, id)) {
				list.add(Json.obj("ebookID", id, "ebookName", b.name, "downURL", http.memberBase() + BOOKS + id + ".zip",
						"videoURL", ""));
			}
		}
		http.json(Json.obj("code", "1", "ebookList", list));
	}

	/** The server's key of a book (the app keeps its first 4 and last 4 characters). */
	static String serverKey(String bookId) {
		return Http.md5(KEY_SECRET + bookId);
	}

	static String appKey(String bookId) {
		String k = serverKey(bookId);
		return k.substring(0, 4) + k.substring(k.length() - 4);
	}

	/** bookKeyApi / ERRATUM_KEY_PATH: uid, ebookid → the key, for a member who bought the book. */
	void key(Http http) throws IOException {
		String bookId = http.get("ebookid");
		if (!store.books.containsKey(bookId) || !store.bought(http.get("uid"), bookId)) {
			http.json(Json.obj("code", "-1", "msg", "未购买该书"));
			return;
		}
		http.json(Json.obj("code", "1", "key", serverKey(bookId)));
	}

	/** GET of a book file under BOOKS. */
	void file(Http http) throws IOException {
		String path = http.exchange.getRequestURI().getPath().substring((StandInServer.MEMBER + BOOKS).length());
		String id = path.replaceAll("[./].*$", "");
		Store.Book book = store.books.get(id);
		if (book == null) {
			http.send(404, "text/plain; charset=UTF-8", "no such book: " + path);
		} else if (path.equals(id + ".zip")) {
			http.sendRange("application/zip", zip(book, http.memberBase()));
		} else if (path.equals(id + ".png")) {
			http.send(200, "image/png", cover(store, book));
		} else if (path.startsWith(id + "/htm/") && path.endsWith(".html")) {
			String sectionId = path.substring((id + "/htm/").length(), path.length() - ".html".length());
			String html = sectionHtml(id, sectionId);
			if (html == null) {
				http.send(404, "text/plain; charset=UTF-8", "no such section: " + path);
			} else {
				http.send(200, "text/html; charset=UTF-8", encrypt(html, appKey(id)));
			}
		} else {
			http.send(404, "text/plain; charset=UTF-8", "no such file: " + path);
		}
	}

	/** The section's text, with the errata applied. */
	private String sectionHtml(String bookId, String sectionId) {
		for (Store.Chapter c : store.chapters) {
			if (c.bookId.equals(bookId) && c.sectionId.equals(sectionId)) {
				String text = c.text;
				for (Erratum e : errata) {
					if (e.bookId.equals(bookId) && e.sectionId.equals(sectionId)) {
						text = text.replace(e.before, e.after);
					}
				}
				return "<html><head><meta charset=\"UTF-8\"/></head><body><h2>" + Http.escapeXml(c.sectionName)
						+ "</h2><p>" + Http.escapeXml(text) + "</p></body></html>";
			}
		}
		return null;
	}

	/** <id>/list.xml and <id>/htm/<sectionID>.html (encrypted), as the reader reads them (read.md D). */
	byte[] zip(Store.Book book, String base) throws IOException {
		Map<String, List<Store.Chapter>> chapters = new LinkedHashMap<String, List<Store.Chapter>>();
		for (Store.Chapter c : store.chapters) {
			if (c.bookId.equals(book.id)) {
				if (!chapters.containsKey(c.chapterId)) {
					chapters.put(c.chapterId, new ArrayList<Store.Chapter>());
				}
				chapters.get(c.chapterId).add(c);
			}
		}
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Book>\n");
		xml.append("<Id>").append(book.id).append("</Id>\n<Name>").append(Http.escapeXml(book.name))
				.append("</Name>\n<Audition>1</Audition>\n<Creator>").append(Http.escapeXml(book.author))
				.append("</Creator>\n<type>2</type>\n<padUrl></padUrl>\n<pathurl></pathurl>\n<Catalog>\n");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		String key = appKey(book.id);
		for (List<Store.Chapter> sections : chapters.values()) {
			Store.Chapter first = sections.get(0);
			xml.append("<Chapter id=\"").append(first.chapterId).append("\" name=\"")
					.append(Http.escapeXml(first.chapterName)).append("\">\n");
			for (Store.Chapter s : sections) {
				xml.append("<Section id=\"").append(s.sectionId).append("\" name=\"")
						.append(Http.escapeXml(s.sectionName)).append("\" link=\"").append(base).append(BOOKS)
						.append(book.id).append("/htm/").append(s.sectionId).append(".html\" size=\"1\"/>\n");
				zip.putNextEntry(new ZipEntry(book.id + "/htm/" + s.sectionId + ".html"));
				zip.write(encrypt(sectionHtml(book.id, s.sectionId), key).getBytes(StandardCharsets.UTF_8));
				zip.closeEntry();
			}
			xml.append("</Chapter>\n");
		}
		xml.append("</Catalog>\n</Book>\n");
		zip.putNextEntry(new ZipEntry(book.id + "/list.xml"));
		zip.write(xml.toString().getBytes(StandardCharsets.UTF_8));
		zip.closeEntry();
		zip.close();
		return bytes.toByteArray();
	}

	/** Base64 text of DES (ECB, PKCS5) of the UTF-8 html, as read.media.DesCipher reads it. */
	static String encrypt(String text, String key) {
		return Base64.getEncoder().encodeToString(des(text, key));
	}

	/** DES (ECB, PKCS5) of the UTF-8 text under the UTF-8 key, the cipher of the book file format. */
	static byte[] des(String text, String key) {
		try {
			Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES")
					.generateSecret(new DESKeySpec(key.getBytes(StandardCharsets.UTF_8))));
			return cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** A plain cover: the book's major colour with its id. */
	static byte[] cover(Store store, Store.Book book) throws IOException {
		Color color = new Color(0x3d8fd9);
		synchronized (store) {
			for (Store.Major m : store.majors) {
				if (m.id.equals(book.majorId) && m.bgColor.startsWith("#")) {
					color = Color.decode(m.bgColor);
				}
			}
		}
		BufferedImage img = new BufferedImage(120, 160, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(color);
		g.fillRect(0, 0, 120, 160);
		g.setColor(Color.WHITE);
		g.fillRect(10, 60, 100, 30);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	/**
	 * CORRIGENDUM_FETCH_PATH: productID, corrigendumTime → the book's errata newer than that time
	 * (all when it is empty), and the server's date.
	 */
	void corrigendum(Http http) throws IOException {
		String bookId = http.get("productID");
		String since = http.get("corrigendumTime");
		List<Object> list = new ArrayList<Object>();
		for (Erratum e : errata) {
			if (e.bookId.equals(bookId) && (since.isEmpty() || e.date.compareTo(since) > 0)) {
				list.add(Json.obj("productID", e.bookId, "pieceID", e.pieceId, "pieceName", e.pieceName,
						"chapterID", e.chapterId, "chapterName", e.chapterName, "sectionID", e.sectionId,
						"sectionName", e.sectionName, "contextBefore", e.before, "contextAfter", e.after,
						"hrmlUrl", http.memberBase() + BOOKS + e.bookId + "/htm/" + e.sectionId + ".html"));
			}
		}
		http.json(Json.obj("code", "1", "currentDate", Store.now(), "corrigendumList", list));
	}

	/**
	 * CORRIGENDUM_REPORT_PATH: corrigendMessage = {"corrigendumList":[{productID, corrigendumTime}]}
	 * → productList: the reported books that have errata newer than the time given.
	 */
	void corrigendumReport(Http http) throws IOException {
		String message = http.get("corrigendMessage");
		if (!message.contains("corrigendumList")) {
			http.json(Json.obj("code", "-1", "msg", "参数错误"));
			return;
		}
		List<Object> list = new ArrayList<Object>();
		Matcher m = REPORTED.matcher(message);
		while (m.find()) {
			String bookId = m.group(1);
			String since = m.group(2);
			for (Erratum e : errata) {
				if (e.bookId.equals(bookId) && (since.isEmpty() || e.date.compareTo(since) > 0)) {
					list.add(Json.obj("productID", bookId));
					break;
				}
			}
		}
		http.json(Json.obj("code", "1", "productList", list));
	}

	/** One {"productID":"..","corrigendumTime":".."} of the report (the app writes them in this order). */
	private static final Pattern REPORTED = Pattern
			.compile("\\{\"productID\":\"([^\"]*)\",\"corrigendumTime\":\"([^\"]*)\"\\}");

}
