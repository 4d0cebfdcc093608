// Stands in for the maker's in-house framework (not served by any registry): only the members the app calls.
package com.obdera.encode;

import android.content.Context;
import android.util.Log;

import com.obdera.frame.util.AppUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Locale;

/**
 * A small local HTTP server on 127.0.0.1:PORT that serves a remote video decrypted to the player.
 * The player asks for http://127.0.0.1:PORT/ssec/REST (see UrlUtils.rewriteSecureUrl); the proxy
 * fetches http://HOST/sec/REST from the host given by setHost ("host" or "host:port"), and when the
 * file carries Encode's marker it strips the marker and decrypts the bytes with the app's encode key
 * (AppUtils.getEncodeKey). Plain files pass through unchanged. Byte ranges are passed on.
 */
public class EncodeProxy {

	public static final int PORT = 11211;
	private static final String TAG = "EncodeProxy";

	private final Context context;
	private volatile boolean enabled;
	private volatile String host;
	private ServerSocket server;

	public EncodeProxy(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setHost(String host) {
		this.host = host;
	}

	/** Starts listening (once; a second start while running keeps the running server). */
	public synchronized void start() {
		if (!enabled || server != null) {
			return;
		}
		try {
			final ServerSocket socket = new ServerSocket();
			socket.setReuseAddress(true);
			socket.bind(new InetSocketAddress("127.0.0.1", PORT));
			server = socket;
			Thread acceptor = new Thread(new Runnable() {
				@Override
				public void run() {
					while (!socket.isClosed()) {
						try {
							final Socket client = socket.accept();
							new Thread(new Runnable() {
								@Override
								public void run() {
									serve(client);
								}
							}, "EncodeProxy-conn").start();
						} catch (IOException e) {
							break;
						}
					}
				}
			}, "EncodeProxy");
			acceptor.setDaemon(true);
			acceptor.start();
		} catch (IOException e) {
			Log.e(TAG, "cannot listen on " + PORT + ": " + e);
			server = null;
		}
	}

	public synchronized void stop() {
		if (server != null) {
			try {
				server.close();
			} catch (IOException ignored) {
			}
			server = null;
		}
	}

	private void serve(Socket client) {
		HttpURLConnection conn = null;
		try {
			InputStream in = client.getInputStream();
			OutputStream out = client.getOutputStream();
			String requestLine = readLine(in);
			long[] range = null;
			String line;
			while ((line = readLine(in)) != null && line.length() > 0) {
				int colon = line.indexOf(':');
				if (colon > 0 && "range".equalsIgnoreCase(line.substring(0, colon).trim())) {
					range = parseRange(line.substring(colon + 1).trim());
				}
			}
			String[] parts = requestLine == null ? new String[0] : requestLine.split(" ");
			if (parts.length < 2 || !parts[1].startsWith("/ssec/") || host == null || host.length() == 0) {
				writeHead(out, "404 Not Found", null, 0, null);
				return;
			}
			String remote = "http://" + host + "/sec/" + parts[1].substring("/ssec/".length());
			boolean encrypted = probe(remote);
			int offset = encrypted ? Encode.MARKER.length : 0;
			long start = range == null ? 0 : range[0];
			conn = (HttpURLConnection) new URL(remote).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			if (range != null || offset > 0) {
				conn.setRequestProperty("Range", "bytes=" + (start + offset) + "-"
						+ (range != null && range[1] >= 0 ? String.valueOf(range[1] + offset) : ""));
			}
			int code = conn.getResponseCode();
			if (code >= 400) {
				writeHead(out, code + " Error", null, 0, null);
				return;
			}
			InputStream body = conn.getInputStream();
			long remoteTotal;
			if (code == 206) {
				remoteTotal = totalOf(conn.getHeaderField("Content-Range"));
			} else {
				// No range support: skip to the wanted position ourselves.
				remoteTotal = conn.getContentLength();
				long toSkip = start + offset;
				while (toSkip > 0) {
					long n = body.skip(toSkip);
					if (n <= 0) {
						break;
					}
					toSkip -= n;
				}
			}
			long plainTotal = remoteTotal < 0 ? -1 : remoteTotal - offset;
			long end = range != null && range[1] >= 0 ? range[1] : plainTotal - 1;
			long length = plainTotal < 0 ? -1 : end - start + 1;
			String type = conn.getContentType() == null ? "video/mp4" : conn.getContentType();
			if (range != null) {
				writeHead(out, "206 Partial Content", type, length,
						"bytes " + start + "-" + end + "/" + (plainTotal < 0 ? "*" : String.valueOf(plainTotal)));
			} else {
				writeHead(out, "200 OK", type, length, null);
			}
			byte[] stream = Encode.keyStream(AppUtils.getEncodeKey(context));
			byte[] buf = new byte[32 * 1024];
			long pos = start;
			long left = length;
			int n;
			while ((left < 0 || left > 0)
					&& (n = body.read(buf, 0, left < 0 ? buf.length : (int) Math.min(buf.length, left))) > 0) {
				if (encrypted) {
					Encode.apply(stream, pos, buf, 0, n);
				}
				out.write(buf, 0, n);
				pos += n;
				if (left > 0) {
					left -= n;
				}
			}
			out.flush();
		} catch (IOException e) {
			Log.w(TAG, "proxy connection ended: " + e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
			try {
				client.close();
			} catch (IOException ignored) {
			}
		}
	}

	/** Whether the remote file starts with Encode's marker. */
	private boolean probe(String remote) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(remote).openConnection();
			conn.setConnectTimeout(15000);
			conn.setRequestProperty("Range", "bytes=0-" + (Encode.MARKER.length - 1));
			if (conn.getResponseCode() >= 400) {
				return false;
			}
			InputStream in = conn.getInputStream();
			byte[] head = new byte[Encode.MARKER.length];
			return Encode.readFully(in, head) == head.length && Encode.isMarker(head);
		} catch (IOException e) {
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static void writeHead(OutputStream out, String status, String type, long length, String contentRange)
			throws IOException {
		StringBuilder sb = new StringBuilder();
		sb.append("HTTP/1.1 ").append(status).append("\r\n");
		if (type != null) {
			sb.append("Content-Type: ").append(type).append("\r\n");
		}
		sb.append("Accept-Ranges: bytes\r\n");
		if (length >= 0) {
			sb.append("Content-Length: ").append(length).append("\r\n");
		}
		if (contentRange != null) {
			sb.append("Content-Range: ").append(contentRange).append("\r\n");
		}
		sb.append("Connection: close\r\n\r\n");
		out.write(sb.toString().getBytes("ISO-8859-1"));
	}

	/** "bytes=a-b" or "bytes=a-" to {a, b} (b = -1 when open). */
	private static long[] parseRange(String value) {
		String v = value.toLowerCase(Locale.US);
		if (!v.startsWith("bytes=")) {
			return null;
		}
		String spec = v.substring(6).split(",")[0].trim();
		int dash = spec.indexOf('-');
		if (dash <= 0) {
			return null;
		}
		try {
			long a = Long.parseLong(spec.substring(0, dash).trim());
			String b = spec.substring(dash + 1).trim();
			return new long[] { a, b.length() == 0 ? -1 : Long.parseLong(b) };
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** The total of a "bytes x-y/total" header (-1 when unknown). */
	private static long totalOf(String contentRange) {
		if (contentRange == null) {
			return -1;
		}
		int slash = contentRange.lastIndexOf('/');
		try {
			return slash < 0 ? -1 : Long.parseLong(contentRange.substring(slash + 1).trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private static String readLine(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		int c;
		while ((c = in.read()) >= 0) {
			if (c == '\n') {
				break;
			}
			if (c != '\r') {
				sb.append((char) c);
			}
		}
		return c < 0 && sb.length() == 0 ? null : sb.toString();
	}
}
