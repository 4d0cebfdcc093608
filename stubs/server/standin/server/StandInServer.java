// The stand-in for the app's servers (member API, course pages): a small HTTP server on
// 127.0.0.1 built on the JDK's com.sun.net.httpserver. One handler per path the app calls; the
// replies are computed from the request and the server's own store (Store), which is seeded from
// stubs/server/data/ (or the folder named by -Dstandin.data) and changed by writes.
// The app's config (src/main/assets/@portal-e.example.properties) points memberapi at
// http://127.0.0.1:18080/member and courseapi at http://127.0.0.1:18080/course.
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StandInServer {

	/** The port the app's config names. */
	public static final int PORT = 18080;
	static final String MEMBER = "/member";
	static final String COURSE = "/course";

	interface Handler {
		void handle(Http http) throws IOException;
	}

	private static HttpServer server;
	private static ExecutorService executor;
	private static Store store;
	private static ShopApi shop;
	private static ExamApi exam;
	private static FaqApi faq;

	private StandInServer() {
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
		start(port);
		System.out.println("stand-in server on http://127.0.0.1:" + port + " (data: "
				+ store.dataDir.getAbsolutePath() + ")");
	}

	/** Starts the server on 127.0.0.1:port with a fresh store from the data files. */
	public static synchronized void start(int port) throws IOException {
		if (server != null) {
			stop();
		}
		store = new Store(dataDir());
		MemberApi member = new MemberApi(store);
		ShelfApi shelf = new ShelfApi(store);
		RegisterPage register = new RegisterPage(member);
		AccountApi account = new AccountApi(store);
		shop = new ShopApi(store, port);
		ReadApi read = new ReadApi(store);
		faq = new FaqApi(store);
		ScanApi scan = new ScanApi(store);
		exam = new ExamApi(store);

		final Map<String, Handler> routes = new LinkedHashMap<String, Handler>();
		routes.put(MEMBER + "/api/major/list", shelf::majors);
		routes.put(MEMBER + "/api/shelf/orders", shelf::orders);
		routes.put(MEMBER + "/api/app/more", shelf::moreApps);
		ShelfBookApi shelfBooks = new ShelfBookApi(store);
		routes.put(MEMBER + "/api/book/downloadPath", shelfBooks::downloadPaths);
		routes.put(MEMBER + "/api/book/key", shelfBooks::key);
		routes.put(MEMBER + "/api/book/corrigendum", shelfBooks::corrigendum);
		routes.put(MEMBER + "/api/book/corrigendum/report", shelfBooks::corrigendumReport);
		routes.put(MEMBER + ShelfBookApi.BOOKS, shelfBooks::file);
		routes.put(MEMBER + "/api/member/login", member::login);
		routes.put(MEMBER + "/api/member/releaseDevice", member::releaseDevice);
		routes.put(MEMBER + "/api/member/register", member::register);
		routes.put(MEMBER + "/api/member/checkUserName", member::checkUserName);
		routes.put(MEMBER + "/api/member/offlineTime", member::offlineTime);
		routes.put(MEMBER + "/api/session/upload", member::reportSession);
		routes.put(MEMBER + "/api/session/check", member::checkSession);
		routes.put(MEMBER + "/api/file/upload", account::upload);
		routes.put(MEMBER + "/api/member/headImage", account::headImage);
		routes.put(MEMBER + "/api/feedback", account::feedback);
		routes.put(MEMBER + "/api/app/version", account::version);
		routes.put(MEMBER + "/api/user/warning", account::warning);
		routes.put(MEMBER + AccountApi.FILES, account::file);
		routes.put(MEMBER + "/api/faq/list", faq::list);
		routes.put(MEMBER + "/api/faq/submit", faq::submit);
		routes.put(MEMBER + "/api/faq/answerCount", faq::answerCount);
		routes.put(MEMBER + "/api/faq/markRead", faq::markRead);
		routes.put(MEMBER + "/api/faq/checkQuestionIds", faq::checkQuestionIds);
		routes.put(MEMBER + "/api/book/catalog", read::catalog);
		routes.put(MEMBER + "/api/book/content", read::content);
		routes.put(MEMBER + ReadApi.RES, read::resource);
		routes.put(MEMBER + "/api/note/upload", read::upload);
		routes.put(MEMBER + "/api/note/list", read::list);
		routes.put(MEMBER + "/api/shop/books", shop::books);
		routes.put(MEMBER + "/api/shop/bookDetail", shop::detail);
		routes.put(MEMBER + "/api/shop/selectedBooks", shop::selectedBooks);
		routes.put(MEMBER + "/api/order/create", shop::createOrder);
		routes.put(MEMBER + "/api/order/external", shop::externalPay);
		routes.put(MEMBER + "/api/order/check", shop::checkOrder);
		routes.put(MEMBER + "/api/pay/sign", shop::sign);
		routes.put(MEMBER + "/api/book/followingService", shop::followingService);
		routes.put(MEMBER + "/shop/service", shop::servicePage);
		routes.put(MEMBER + "/shop/cover", shop::cover);
		routes.put(MEMBER + "/api/card/verify", shop::verifyCard);
		routes.put(MEMBER + "/api/card/validate", shop::validateCard);
		routes.put(MEMBER + "/api/card/books", shelfBooks::downloadPaths);
		routes.put(MEMBER + "/api/scan/result", scan::result);
		routes.put(MEMBER + "/api/scan/questionAnalysis", scan::questionAnalysis);
		routes.put(MEMBER + "/api/scan/pointAnalysis", scan::pointAnalysis);
		routes.put(MEMBER + "/api/scan/courses", scan::courses);
		routes.put(MEMBER + "/api/scan/videoUrl", scan::videoUrl);
		routes.put(MEMBER + "/api/scan/coursePoints", scan::searchPoints);
		routes.put(MEMBER + "/api/scan/recommendBooks", scan::recommendBooks);
		routes.put(MEMBER + "/api/scan/faq/questionList", scan::questionFaqs);
		routes.put(MEMBER + "/api/scan/faq/pointList", scan::pointFaqs);
		routes.put(MEMBER + "/api/scan/faq/canAsk", scan::canAsk);
		routes.put(MEMBER + "/api/scan/faq/upload", scan::upload);
		routes.put(MEMBER + "/api/exam/myBooks", exam::myBooks);
		routes.put(MEMBER + "/api/exam/deleteBook", exam::deleteBook);
		routes.put(MEMBER + "/api/exam/memberQuestionCount", exam::memberQuestions);
		routes.put(MEMBER + "/api/exam/memberQuestions", exam::memberQuestions);
		routes.put(MEMBER + "/api/exam/questions", exam::questions);
		routes.put(MEMBER + "/api/exam/favQuestionIds", exam::favQuestionIds);
		routes.put(MEMBER + "/api/exam/questionOperate", exam::questionOperate);
		routes.put(MEMBER + "/api/exam/submit", exam::submit);
		routes.put(MEMBER + "/api/exam/uploadQuestions", exam::uploadQuestions);
		routes.put(MEMBER + "/api/exam/errorRecord", exam::errorRecord);
		routes.put(MEMBER + "/api/exam/image", exam::image);
		routes.put(COURSE + "/member/register", register::handle);
		routes.put(COURSE + "/member/agreement", register::agreement);
		routes.put(COURSE + "/select.html", scan::coursePage);

		HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		s.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				dispatch(routes, exchange);
			}
		});
		executor = Executors.newCachedThreadPool();
		s.setExecutor(executor);
		s.start();
		server = s;
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			executor.shutdownNow();
			server = null;
			executor = null;
		}
	}

	/** The running server's store and orders (tests seed cards and paid orders through it). */
	public static synchronized ShopApi shop() {
		return shop;
	}

	/** The running server's exam API (tests read and seed members' questions through it). */
	public static synchronized ExamApi exam() {
		return exam;
	}

	/** The running server's FAQs (tests read the reported read answers through it). */
	public static synchronized FaqApi faq() {
		return faq;
	}

	/** The running server's store (tests seed purchases through it). */
	public static synchronized Store store() {
		return store;
	}

	private static File dataDir() throws IOException {
		String dir = System.getProperty("standin.data");
		File f = new File(dir != null ? dir : "stubs/server/data");
		if (!new File(f, "settings.properties").isFile()) {
			throw new IOException("no stand-in data in " + f.getAbsolutePath()
					+ " (run from the project folder or set -Dstandin.data)");
		}
		return f;
	}

	private static void dispatch(Map<String, Handler> routes, HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			Handler h = routes.get(path);
			if (h == null && path.startsWith(MEMBER + AccountApi.FILES)) {
				h = routes.get(MEMBER + AccountApi.FILES);
			}
			if (h == null && path.startsWith(MEMBER + ShelfBookApi.BOOKS)) {
				h = routes.get(MEMBER + ShelfBookApi.BOOKS);
			}
			Http http = new Http(exchange);
			if (h == null) {
				http.send(404, "text/plain; charset=UTF-8", "no such path: " + exchange.getRequestURI().getPath());
			} else {
				h.handle(http);
			}
		} catch (Exception e) {
			StringWriter w = new StringWriter();
			e.printStackTrace(new PrintWriter(w));
			try {
				byte[] text = w.toString().getBytes("UTF-8");
				exchange.sendResponseHeaders(500, text.length);
				exchange.getResponseBody().write(text);
			} catch (IOException ignored) {
				// the reply was already under way
			}
			exchange.close();
		}
	}
}
