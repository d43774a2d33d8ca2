/*
 * Robolectric tests of Downloader and DownloadService against a local HttpServer. addQueue puts
 * tasks of URL, path and id on the static DownloadService.taskQueue, Downloader.start requests the
 * service, and runService builds and starts it. The service downloads the queue and reports
 * through GameNative log lines such as didWriteData, didFinishDownloading and
 * didFinishAllDownloading. The server records each request path in arrivals, and the gate
 * semaphore lets a test hold responses to see how many downloads run at once.
 */
package jp.co.gu3.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	HttpServer server;
	String base;
	/**
	 * Synchronized because the server's pool threads add to it while the test thread reads it.
	 */
	List<String> arrivals = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Each 200 response takes one permit; 1000 permits do not run out in the ordinary tests, while
	 * a test that swaps in zero permits holds every response until it releases some.
	 */
	Semaphore gate = new Semaphore(1000);

	static byte[] body(String path) {
		// The path repeated 2000 times; for example /b gives 4000 bytes, which matches the
		// expected didWriteData line.
		return path.repeat(2000).getBytes();
	}

	@Before
	public void setUp() throws Exception {
		// The queue is static, so tasks left by an earlier test are cleared.
		DownloadService.taskQueue.clear();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			// Checked before the path is recorded, so only the first request for /f0 gets the 500
			// and a retry succeeds.
			boolean first = !arrivals.contains(path);
			arrivals.add(path);
			if (path.equals("/missing")) {
				// A length of -1 sends the status with no body.
				ex.sendResponseHeaders(404, -1);
			} else if (path.equals("/f0") && first) {
				ex.sendResponseHeaders(500, -1);
			} else {
				// Blocks this server thread before any header is sent, until a permit is free.
				gate.acquireUninterruptibly();
				ex.sendResponseHeaders(200, body(path).length);
				try (OutputStream out = ex.getResponseBody()) {
					out.write(body(path));
				}
			}
			ex.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		// Downloader gets its context before any start call.
		Downloader.setContext(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	List<String> log() {
		List<String> lines = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GameNative")) {
			lines.add(item.msg);
		}
		return lines;
	}

	/**
	 * start only requests the service, which Robolectric records without running, so the test
	 * builds the service from that Intent and delivers one start command.
	 */
	void runService() throws Exception {
		Downloader.start();
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(DownloadService.class.getName(), intent.getComponent().getClassName());
		Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
	}

	void waitFor(String line) throws Exception {
		// Polls for up to 30 seconds, idling the main looper so results posted there run.
		for (int i = 0; i < 300 && !log().contains(line); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		assertTrue(line, log().contains(line));
	}

	void awaitArrivals(int n) throws Exception {
		for (int i = 0; i < 100 && arrivals.size() < n; i++) {
			Thread.sleep(50);
		}
		// An extra half second lets any request beyond n arrive before the exact count is checked.
		Thread.sleep(500);
		assertEquals(n, arrivals.size());
	}

	@Test
	public void downloadsEachFileAndReports() throws Exception {
		// a's parent directories do not exist and b already holds 3 bytes; the test expects the
		// directories to be created and b to be overwritten with the new body.
		File a = new File(tmp.getRoot(), "new/dir/a.bin");
		File b = tmp.newFile("b.bin");
		Files.write(b.toPath(), "old".getBytes());
		Downloader.addQueue(base + "/a", a.getPath(), 11);
		Downloader.addQueue(base + "/b", b.getPath(), 12);
		runService();
		waitFor("didFinishAllDownloading");
		List<String> log = log();
		// The all-done line comes last, after every per-file report.
		assertEquals("didFinishAllDownloading", log.get(log.size() - 1));
		assertTrue(log.contains("didFinishDownloading 11 /a " + a.getAbsolutePath()));
		assertTrue(log.contains("didFinishDownloading 12 /b " + b.getAbsolutePath()));
		assertTrue(log.contains("didWriteData 12 /b 4000 4000"));
		assertEquals(new String(body("/a")), new String(Files.readAllBytes(a.toPath())));
		assertEquals(new String(body("/b")), new String(Files.readAllBytes(b.toPath())));
	}

	@Test
	public void finishesOnEmptyQueueAndDropsMissingFile() throws Exception {
		// An empty queue still reports completion.
		runService();
		waitFor("didFinishAllDownloading");
		ShadowLog.clear();
		Downloader.addQueue(base + "/missing", new File(tmp.getRoot(), "m").getPath(), 1);
		runService();
		waitFor("didFinishAllDownloading");
		// The 404 file is requested once and not retried, and completion is still reported.
		assertEquals(Collections.singletonList("/missing"), arrivals);
	}

	@Test
	public void addQueueFromTwoThreadsKeepsEveryTask() throws Exception {
		// The barrier releases both threads at the same moment so their addQueue calls overlap;
		// each of three rounds of 2 × 50000 adds must leave exactly 100000 tasks, so no concurrent
		// add is lost.
		CyclicBarrier together = new CyclicBarrier(2);
		Runnable add = () -> {
			try {
				together.await();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			for (int i = 0; i < 50000; i++) {
				Downloader.addQueue(base + "/q", "q", i);
			}
		};
		for (int round = 0; round < 3; round++) {
			Thread other = new Thread(add);
			other.start();
			add.run();
			other.join();
			assertEquals(100000, DownloadService.taskQueue.size());
			DownloadService.taskQueue.clear();
		}
	}

	@Test
	public void tenAtOnceAndFailedRetriedFirst() throws Exception {
		// Zero permits: every 200 response waits until the test releases some.
		gate = new Semaphore(0);
		for (int i = 0; i < 12; i++) {
			Downloader.addQueue(base + "/f" + i, new File(tmp.getRoot(), "f" + i).getPath(), i);
		}
		runService();
		// f0 fails at once; ten more wait at the server, the eleventh stays queued
		awaitArrivals(11);
		// One permit lets a single download finish, which frees one slot.
		gate.release();
		// one done: the next taken is the failed f0
		awaitArrivals(12);
		assertEquals("/f0", arrivals.get(11));
		// Enough permits for the rest, so all twelve files, including the retried f0, finish.
		gate.release(1000);
		waitFor("didFinishAllDownloading");
		for (int i = 0; i < 12; i++) {
			assertTrue(log().contains("didFinishDownloading " + i + " /f" + i + " " + new File(tmp.getRoot(), "f" + i)));
		}
	}
}
