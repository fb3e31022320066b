/*
 * Stand-in for the vendor's servers, which can't be reached here: the map server that IMapHandler
 * asks for the latest map package, the TMC file host and a CCTV camera. A small HTTP server on the
 * JDK's HttpServer, on 127.0.0.1; runs reach it as the JVM's HTTP proxy, so the app's URLs stay as
 * written. It serves what the run puts in its folder:
 *   map.zip (and map.version, "1" when absent)  the map package, answered at imap.vendor.example
 *   PRS_MTMC8A.bin                               the TMC file, at w3.vendor.example
 *   cctv/*.jpg                                   every other URL: those frames as an MJPEG stream
 * Files go out at about 1.6 MB/s, a mobile link's pace, and honour "Range: bytes=N-".
 */
package vendor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class VendorServer {
	public static final String MAP_HOST = "imap.vendor.example";
	public static final String TMC_HOST = "w3.vendor.example";
	private static final int CHUNK = 16384;
	private static final int MAX_FRAMES = 600;

	private final File folder;
	private final HttpServer server;

	public VendorServer(File folder) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "vendor-server");
			t.setDaemon(true);
			return t;
		}));
		server.createContext("/", ex -> {
			try {
				handle(ex);
			} catch (IOException | InterruptedException e) {
				// the client went away
			} finally {
				ex.close();
			}
		});
		server.start();
	}

	/** Points the JVM's HTTP proxy setting at this server. */
	public void useAsProxy() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException, InterruptedException {
		String host = ex.getRequestURI().getHost();
		if (host == null)
			host = ex.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
		String path = ex.getRequestURI().getPath();
		if (host.equals(MAP_HOST) && path.equals("/latest"))
			latest(ex);
		else if (host.equals(MAP_HOST) || host.equals(TMC_HOST))
			file(ex, new File(folder, new File(path).getName()));
		else
			camera(ex);
	}

	private static void send(HttpExchange ex, int code, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		ex.getResponseBody().write(bytes);
	}

	/** The latest package: refused without the app's name and credential, or with no package. */
	private void latest(HttpExchange ex) throws IOException {
		Map<String, String> q = new HashMap<>();
		String query = ex.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			String[] kv = pair.split("=", 2);
			q.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
		}
		File zip = new File(folder, "map.zip");
		if (q.getOrDefault("app", "").isEmpty() || q.getOrDefault("cred", "").isEmpty() || !zip.isFile()) {
			send(ex, 403, "refused");
			return;
		}
		long required = 0;
		try (ZipFile z = new ZipFile(zip)) {
			for (Enumeration<? extends ZipEntry> e = z.entries(); e.hasMoreElements();)
				required += Math.max(0, e.nextElement().getSize());
		}
		File v = new File(folder, "map.version");
		String version = v.isFile() ? new String(Files.readAllBytes(v.toPath()), StandardCharsets.UTF_8).trim() : "1";
		send(ex, 200, "version=" + version + "\nsize=" + zip.length() + "\nrequired=" + required
				+ "\nurl=http://" + MAP_HOST + "/map.zip\n");
	}

	private void file(HttpExchange ex, File f) throws IOException, InterruptedException {
		if (!f.isFile()) {
			send(ex, 404, "not found");
			return;
		}
		String range = ex.getRequestHeaders().getFirst("Range");
		long from = range == null ? 0 : Long.parseLong(range.replaceAll("bytes=(\\d+)-.*", "$1"));
		ex.sendResponseHeaders(range == null ? 200 : 206, f.length() - from);
		try (RandomAccessFile in = new RandomAccessFile(f, "r"); OutputStream out = ex.getResponseBody()) {
			in.seek(from);
			byte[] buf = new byte[CHUNK];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
				out.flush();
				Thread.sleep(10);
			}
		}
	}

	/** The folder's frames in turn, ten a second, until the client leaves or MAX_FRAMES went out. */
	private void camera(HttpExchange ex) throws IOException, InterruptedException {
		File[] frames = new File(folder, "cctv").listFiles((d, n) -> n.endsWith(".jpg"));
		if (frames == null || frames.length == 0) {
			send(ex, 404, "no camera");
			return;
		}
		Arrays.sort(frames);
		ex.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace;boundary=frame");
		ex.sendResponseHeaders(200, 0);
		OutputStream out = ex.getResponseBody();
		for (int i = 0; i < MAX_FRAMES; i++) {
			byte[] jpeg = Files.readAllBytes(frames[i % frames.length].toPath());
			out.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n")
					.getBytes(StandardCharsets.US_ASCII));
			out.write(jpeg);
			out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
			out.flush();
			Thread.sleep(100);
		}
	}
}
