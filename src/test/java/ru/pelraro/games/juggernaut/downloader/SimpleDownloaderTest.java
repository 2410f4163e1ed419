/*
 * Tests SimpleDownloader against a local HttpServer with four endpoints: a whole body at once, a
 * slow body sent in timed chunks, a body with no declared length, and one that hangs until it is
 * released and then closes. Each download reports to handler, which records status (what) and
 * progress (arg1) for the tests to poll with waitUntil. A temp file is the target, and the After
 * step releases the hanging endpoint, stops the server and deletes the file.
 */
package ru.pelraro.games.juggernaut.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.pelraro.games.juggernaut.Example.waitUntil;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SimpleDownloaderTest {
	static final int CHUNK = 1000, CHUNKS = 40;

	HttpServer server;
	/**
	 * 40 chunks of 1000 bytes, 40000 in all, each byte the low byte of its index, so a misplaced
	 * chunk changes the content.
	 */
	byte[] body = new byte[CHUNK * CHUNKS];
	File file;
	final List<Integer> statuses = new ArrayList<Integer>();
	final List<Integer> progress = new ArrayList<Integer>();
	/**
	 * Holds /broken open until it is counted down; the After step counts it too, so the server can
	 * stop.
	 */
	final CountDownLatch answerBroken = new CountDownLatch(1);
	final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			statuses.add(msg.what);
			progress.add(msg.arg1);
		}
	};

	@Before
	public void serve() throws Exception {
		for (int i = 0; i < body.length; i++) {
			body[i] = (byte) i;
		}
		// Port 0 picks a free port, which request reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/fast", exchange -> {
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		// sends a chunk every 25 ms, so a download can be paused or canceled on the way
		server.createContext("/slow", exchange -> {
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			try {
				for (int i = 0; i < CHUNKS; i++) {
					out.write(body, i * CHUNK, CHUNK);
					out.flush();
					// 40 chunks at 25 ms each make the body take about a second, long enough for a
					// pause or cancel to land mid-download; a failed write after the client leaves
					// is swallowed, so the exchange still closes.
					Thread.sleep(25);
				}
			} catch (Exception e) {
			}
			exchange.close();
		});
		// no Content-Length: the body is sent chunked
		server.createContext("/unsized", exchange -> {
			// A length of 0 makes the server send the body chunked, so the client learns no size.
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		// closes the connection without an answer once the test says so
		server.createContext("/broken", exchange -> {
			try {
				answerBroken.await();
			} catch (InterruptedException e) {
			}
			exchange.close();
		});
		server.start();
		file = File.createTempFile("download", ".obb");
	}

	@After
	public void stop() {
		// Cleared so the log hook from the resume test reaches no later test.
		ShadowLog.stream = null;
		answerBroken.countDown();
		server.stop(0);
		file.delete();
	}

	AsyncDownloadOperation request(String path) {
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + path;
		return SimpleDownloader.getInstance().newDownloadRequest(url, file.getPath(), handler);
	}

	@Test
	public void downloadReportsProgressThenFinishedWithTheWholeFile() throws Exception {
		AsyncDownloadOperation download = request("/fast");
		assertEquals(body.length, download.peekRemoteFileSize());
		download.startDownload();
		waitUntil(() -> statuses.contains(SimpleDownloader.DOWNLOAD_STATUS_FINISHED));

		assertEquals(SimpleDownloader.DOWNLOAD_STATUS_IN_PROGRESS, (int) statuses.get(0));
		assertEquals(100, download.getDownloadProgress());
		assertArrayEquals(body, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void aBadAddressFailsAndDeletesThePartialFile() throws Exception {
		// A partial file is written first, so the check shows that a failure removes an existing
		// file; nothing is expected to listen on port 1.
		new FileOutputStream(file).write(body, 0, CHUNK);
		AsyncDownloadOperation download = SimpleDownloader.getInstance()
				.newDownloadRequest("http://127.0.0.1:1/main.obb", file.getPath(), handler);
		download.startDownload();
		waitUntil(() -> statuses.contains(SimpleDownloader.DOWNLOAD_STATUS_FAILED));
		assertFalse(file.exists());
	}

	/** A slow download, started and then paused once it is under way. */
	AsyncDownloadOperation pausedDownload() throws Exception {
		AsyncDownloadOperation download = request("/slow");
		download.startDownload();
		waitUntil(() -> statuses.contains(SimpleDownloader.DOWNLOAD_STATUS_IN_PROGRESS));
		download.pauseDownload();
		waitUntil(() -> statuses.contains(SimpleDownloader.DOWNLOAD_STATUS_PAUSED));
		return download;
	}

	@Test
	public void pauseThenResumeEndsFinished() throws Exception {
		AsyncDownloadOperation download = pausedDownload();
		// The pause must hold: after 200 ms the status is still PAUSED; then the resume finishes,
		// and PAUSED is reported before RESUMED.
		Thread.sleep(200);
		assertEquals(SimpleDownloader.DOWNLOAD_STATUS_PAUSED, download.getDownloadStatus());
		download.resumeDownload();
		waitUntil(() -> statuses.contains(SimpleDownloader.DOWNLOAD_STATUS_FINISHED));

		assertTrue(statuses.indexOf(SimpleDownloader.DOWNLOAD_STATUS_PAUSED)
				< statuses.indexOf(SimpleDownloader.DOWNLOAD_STATUS_RESUMED));
		assertArrayEquals(body, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void cancelReportsCanceled() throws Exception {
		AsyncDownloadOperation download = request("/slow");
		download.startDownload();
		waitUntil(() -> statuses.contains(SimpleDownloader.DOWNLOAD_STATUS_IN_PROGRESS));
		download.cancelDownload();
		waitUntil(() -> statuses.contains(SimpleDownloader.DOWNLOAD_STATUS_CANCELED));

		assertFalse(statuses.contains(SimpleDownloader.DOWNLOAD_STATUS_FINISHED));
		// Progress stays under 100, because the cancel lands while the slow body is still
		// arriving.
		assertTrue(download.getDownloadProgress() < 100);
	}

	@Test
	public void aFileOfUnknownSizeFinishes() throws Exception {
		AsyncDownloadOperation download = request("/unsized");
		download.startDownload();
		waitUntil(() -> statuses.contains(SimpleDownloader.DOWNLOAD_STATUS_FINISHED)
				|| statuses.contains(SimpleDownloader.DOWNLOAD_STATUS_CANCELED));

		assertTrue(statuses.contains(SimpleDownloader.DOWNLOAD_STATUS_FINISHED));
		// With no size known, progress must never go negative, and it still ends at 100.
		assertTrue(Collections.min(progress) >= 0);
		assertEquals(100, download.getDownloadProgress());
		assertArrayEquals(body, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void aResumeJustBeforeTheWorkerWaitsIsKept() throws Exception {
		final AsyncDownloadOperation download = request("/slow");
		// the worker logs this line just before it waits for a resume: the resume comes there
		ShadowLog.stream = new PrintStream(OutputStream.nullOutputStream()) {
			@Override
			public void println(String line) {
				if (line.contains("Waiting for pause object")) {
					download.resumeDownload();
				}
			}
		};
		download.startDownload();
		waitUntil(() -> statuses.contains(SimpleDownloader.DOWNLOAD_STATUS_IN_PROGRESS));
		download.pauseDownload();
		waitUntil(() -> statuses.contains(SimpleDownloader.DOWNLOAD_STATUS_FINISHED));
		assertArrayEquals(body, Files.readAllBytes(file.toPath()));
	}

	/** Cancels on another thread, as cancelDownload blocks, and says whether it returned. */
	static boolean cancelReturns(AsyncDownloadOperation download, Runnable whileWaiting) throws Exception {
		// cancelDownload runs on its own thread; the wait lets it reach WAITING or end before
		// whileWaiting runs, and the 5 s join bounds the check.
		Thread canceller = new Thread(download::cancelDownload);
		canceller.start();
		waitUntil(() -> canceller.getState() == Thread.State.WAITING || !canceller.isAlive());
		whileWaiting.run();
		canceller.join(5000);
		return !canceller.isAlive();
	}

	@Test
	public void cancelReturnsWhilePausedAndWhenTheConnectionFails() throws Exception {
		AsyncDownloadOperation download = pausedDownload();
		// Cancelling a paused download must wake it and return, reporting CANCELED and never
		// FINISHED.
		assertTrue(cancelReturns(download, () -> {}));
		waitUntil(() -> statuses.contains(SimpleDownloader.DOWNLOAD_STATUS_CANCELED));
		assertFalse(statuses.contains(SimpleDownloader.DOWNLOAD_STATUS_FINISHED));

		download = request("/broken");
		download.startDownload();
		// On /broken, cancel starts while the connection hangs; releasing the endpoint lets the
		// connection fail, and cancel must then return, with FAILED reported.
		assertTrue(cancelReturns(download, answerBroken::countDown));
		waitUntil(() -> statuses.contains(SimpleDownloader.DOWNLOAD_STATUS_FAILED));
	}
}
