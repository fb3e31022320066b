/*
 * Plain JUnit tests of HttpDownload against a local HttpServer on a free port serving 100000
 * patterned bytes. /map.zip honours a Range header with a 206 from the requested offset.
 * /whole.zip ignores the header and always sends everything with 200, and other paths get the
 * server's 404. Each test may leave a partial file, runs one download to completion or error, then
 * checks status, size, the Range sent and the file's bytes.
 */
package tw.com.velrenia.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class HttpDownloadTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	private final byte[] body = new byte[100000];
	private HttpServer server;
	/**
	 * Last Range header seen. It is volatile because the server's thread writes it and the test
	 * thread reads it.
	 */
	private volatile String range;

	@Before
	public void serve() throws Exception {
		// i × 31 cut to a byte gives a repeating pattern, so bytes written at a wrong offset fail
		// the final compare.
		for (int i = 0; i < body.length; i++)
			body[i] = (byte) (i * 31);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/map.zip", ex -> {
			range = ex.getRequestHeaders().getFirst("Range");
			// Drops every non-digit, so "bytes=32768-" gives 32768; with no header the whole body
			// is sent.
			int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
			ex.sendResponseHeaders(range == null ? 200 : 206, body.length - from);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body, from, body.length - from);
			}
		});
		server.createContext("/whole.zip", ex -> {
			range = ex.getRequestHeaders().getFirst("Range");
			ex.sendResponseHeaders(200, body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	private HttpDownload download(String path) throws Exception {
		URL url = new URL("http://127.0.0.1:" + server.getAddress().getPort() + path);
		// Writes into the temporary folder. The observer counts down on COMPLETE or ERROR, so the
		// helper returns on either end and fails the test if neither comes within 10 s.
		HttpDownload d = new HttpDownload(1, url, 2000, 2000, null, 10, dir.getRoot().getPath(), false);
		CountDownLatch done = new CountDownLatch(1);
		d.addObserver((o, arg) -> {
			if (d.getStatus() == HttpDownload.STATUS.COMPLETE || d.getStatus() == HttpDownload.STATUS.ERROR)
				done.countDown();
		});
		d.beginDownload();
		assertTrue(done.await(10, TimeUnit.SECONDS));
		return d;
	}

	@Test
	public void downloadsTheWholeFile() throws Exception {
		HttpDownload d = download("/map.zip");
		assertEquals(HttpDownload.STATUS.COMPLETE, d.getStatus());
		assertEquals(body.length, d.getTotalSize());
		assertEquals(100f, d.getProgress(), 0.01f);
		assertArrayEquals(body, Files.readAllBytes(new File(d.getLocalDestFullPath()).toPath()));
	}

	@Test
	public void resumesAPartialFileOneBufferBack() throws Exception {
		Files.write(new File(dir.getRoot(), "map.zip").toPath(), Arrays.copyOf(body, 70000));
		HttpDownload d = download("/map.zip");
		// 70000 bytes were already on disk, yet the request starts at 32768, one buffer back. The
		// full file must still match byte for byte.
		assertEquals("bytes=32768-", range);
		assertEquals(HttpDownload.STATUS.COMPLETE, d.getStatus());
		assertArrayEquals(body, Files.readAllBytes(new File(d.getLocalDestFullPath()).toPath()));
	}

	@Test
	public void writesTheWholeFileAgainWhenTheServerIgnoresTheRange() throws Exception {
		Files.write(new File(dir.getRoot(), "whole.zip").toPath(), Arrays.copyOf(body, 70000));
		HttpDownload d = download("/whole.zip");
		// The Range is still sent, but a 200 reply means the file is written again from its start,
		// giving exactly 100000 bytes and no appended copy.
		assertEquals("bytes=32768-", range);
		assertEquals(body.length, d.getTotalSize());
		assertArrayEquals(body, Files.readAllBytes(new File(d.getLocalDestFullPath()).toPath()));
	}

	@Test
	public void reportsARefusalAsAnError() throws Exception {
		// No handler serves /missing.zip, so the server answers 404, and the download must end in
		// ERROR carrying an HttpDownloadException.
		HttpDownload d = download("/missing.zip");
		assertEquals(HttpDownload.STATUS.ERROR, d.getStatus());
		assertTrue(d.getException() instanceof HttpDownloadException);
	}
}
