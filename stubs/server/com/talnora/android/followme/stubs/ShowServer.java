// Stand-in for the show server (tests and the start command); see the class comment.
package com.talnora.android.followme.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

/**
 * STAND-IN for the show's outside services, for tests and the start command: one small HTTP server
 * on 127.0.0.1:8765 (the app's show.json "server"; system property showServer.port moves it, and
 * show.json must then follow). start() also points the JVM's http proxy at it, so the handout
 * splitter host that PDFViewer calls (http://m.handouts.example/pdf/split) reaches it; loopback
 * addresses bypass the proxy.
 * - GET /pdf/split?url=U: fetches the PDF at U, renders each page to a PNG (Apache PDFBox), serves
 *   them under /pdf/pages/&lt;n&gt;/&lt;i&gt;.png and answers {"status":"done","pages":[URLs]}.
 * - /unlock: a licence server stand-in that always refuses: {"success":false}.
 * - /userinfo: this device has no lead-capture package: {"exhibitorDevice":"0"}.
 * - POST /leads: keeps the uploaded leads JSON (getReceivedLeads) and answers {"success":true}.
 */
public class ShowServer {
	public static final int PORT = Integer.getInteger("showServer.port", 8765);
	public static final String BASE = "http://127.0.0.1:" + PORT;

	private static HttpServer server;
	private static ExecutorService executor;
	private static String oldProxyHost, oldProxyPort;
	private static final Map<String, byte[]> pages = new ConcurrentHashMap<String, byte[]>();
	private static final List<String> leads = new CopyOnWriteArrayList<String>();
	private static final AtomicInteger splits = new AtomicInteger();

	public static synchronized void start() throws IOException {
		if (server != null) {
			return;
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
		server.createContext("/pdf/split", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				split(ex);
			}
		});
		server.createContext("/pdf/pages/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				byte[] png = pages.get(ex.getRequestURI().getPath());
				reply(ex, png == null ? 404 : 200, "image/png", png == null ? new byte[0] : png);
			}
		});
		server.createContext("/unlock", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				readBody(ex);
				json(ex, 200, "{\"success\":false}");
			}
		});
		server.createContext("/userinfo", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				readBody(ex);
				json(ex, 200, "{\"exhibitorDevice\":\"0\"}");
			}
		});
		server.createContext("/leads", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				String body = readBody(ex);
				if ("POST".equals(ex.getRequestMethod())) {
					leads.add(body);
				}
				json(ex, 200, "{\"success\":true}");
			}
		});
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		server.start();
		oldProxyHost = System.getProperty("http.proxyHost");
		oldProxyPort = System.getProperty("http.proxyPort");
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(PORT));
	}

	public static synchronized void stop() {
		if (server == null) {
			return;
		}
		server.stop(0);
		executor.shutdownNow();
		server = null;
		restore("http.proxyHost", oldProxyHost);
		restore("http.proxyPort", oldProxyPort);
		pages.clear();
		leads.clear();
	}

	/** The bodies of the POSTs to /leads since start, oldest first. */
	public static List<String> getReceivedLeads() {
		return new ArrayList<String>(leads);
	}

	private static void split(HttpExchange ex) throws IOException {
		String pdfUrl = null;
		String query = ex.getRequestURI().getRawQuery();
		if (query != null) {
			for (String pair : query.split("&")) {
				if (pair.startsWith("url=")) {
					pdfUrl = URLDecoder.decode(pair.substring(4), "UTF-8");
				}
			}
		}
		if (pdfUrl == null) {
			json(ex, 400, "{\"status\":\"error\"}");
			return;
		}
		StringBuilder out = new StringBuilder("{\"status\":\"done\",\"pages\":[");
		try {
			byte[] pdf;
			InputStream in = new URL(pdfUrl).openConnection(Proxy.NO_PROXY).getInputStream();
			try {
				pdf = in.readAllBytes();
			} finally {
				in.close();
			}
			int n = splits.incrementAndGet();
			PDDocument doc = Loader.loadPDF(pdf);
			try {
				PDFRenderer renderer = new PDFRenderer(doc);
				for (int i = 0; i < doc.getNumberOfPages(); i++) {
					ByteArrayOutputStream png = new ByteArrayOutputStream();
					ImageIO.write(renderer.renderImageWithDPI(i, 96), "png", png);
					String path = "/pdf/pages/" + n + "/" + i + ".png";
					pages.put(path, png.toByteArray());
					out.append(i == 0 ? "" : ",").append('"').append(BASE).append(path).append('"');
				}
			} finally {
				doc.close();
			}
		} catch (IOException e) {
			json(ex, 502, "{\"status\":\"error\"}");
			return;
		}
		json(ex, 200, out.append("]}").toString());
	}

	private static String readBody(HttpExchange ex) throws IOException {
		return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
	}

	private static void json(HttpExchange ex, int code, String body) throws IOException {
		reply(ex, code, "application/json", body.getBytes(StandardCharsets.US_ASCII));
	}

	private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream os = ex.getResponseBody();
		os.write(body);
		os.close();
	}

	private static void restore(String key, String value) {
		if (value == null) {
			System.clearProperty(key);
		} else {
			System.setProperty(key, value);
		}
	}
}
