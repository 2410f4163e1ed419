package ru.pelraro.games.juggernaut.downloader;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Runs one download on its own thread. Each Handler message has what set to a SimpleDownloader
 * status and arg1 set to the progress percent.
 */
public class AsyncDownloadOperation implements Runnable {
	private Thread downloadThread;

	/**
	 * Last status sent without force, used to drop repeated status messages.
	 */
	private int lastSentStatusMsgType = -1;

	private volatile Object pauseMonitor = new Object();
	private volatile Object cancelMonitor = new Object();
	/**
	 * Set under cancelMonitor when the worker has left its read loop, so a canceller that comes
	 * after the notify does not wait for it.
	 */
	private boolean readLoopLeft;

	protected volatile int downloadProgress;
	protected volatile int downloadStatus;
	protected volatile String fileUrl;
	protected volatile String downloadPath;
	protected volatile Handler eventsHandler;

	protected AsyncDownloadOperation() {

	}

	/**
	 * Non-forced messages go out only when their type differs from the last one. Forced sends
	 * never update that record, so progress messages do not disturb the deduplication. Nothing is
	 * sent without a handler. Returns whether a message was sent.
	 */
	private boolean notifyEventsHandler(int msgArgument, int statusMsgType,
			boolean forceSend) {
		boolean sent = false;
		if ((eventsHandler != null)
				&& ((lastSentStatusMsgType != statusMsgType) || forceSend)) {

			if (!forceSend)
				lastSentStatusMsgType = statusMsgType;

			// send message to the events handler
			Message newMsg = Message.obtain();
			newMsg.arg1 = msgArgument;
			newMsg.what = statusMsgType;
			eventsHandler.sendMessage(newMsg);
			sent = true;
		}
		return sent;
	}

	/**
	 * Starts a new thread only if none is alive. Each start resets progress and deduplication
	 * state.
	 */
	public void startDownload() {

		if ((downloadThread == null)
				|| ((downloadThread != null) && (!downloadThread.isAlive()))) {
			downloadStatus = SimpleDownloader.DOWNLOAD_STATUS_IN_PROGRESS;
			downloadProgress = 0;
			lastSentStatusMsgType = -1;
			readLoopLeft = false;
			downloadThread = new Thread(this);
			downloadThread.start();
		}
	}

	public int getDownloadProgress() {
		return downloadProgress;
	}

	public int getDownloadStatus() {
		return downloadStatus;
	}

	/**
	 * Opens a separate connection. Gives -1 when the server reports no length.
	 */
	public long peekRemoteFileSize() throws Exception {
		// Ask the server for the size of the file.
		URL url = new URL(fileUrl);
		URLConnection ucon = url.openConnection();
		return ucon.getContentLength();
	}

	/**
	 * Wakes a paused worker, then blocks the caller until the worker leaves its read loop or fails.
	 */
	public void cancelDownload() {
		if ((downloadThread != null) && (downloadThread.isAlive())) {
			downloadStatus = SimpleDownloader.DOWNLOAD_STATUS_CANCELED;
			// waiting for cancel completion
			try {
				synchronized (pauseMonitor) {
					pauseMonitor.notifyAll();
				}
				synchronized (cancelMonitor) {
					while (!readLoopLeft)
						cancelMonitor.wait();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Only sets the flag. The worker blocks before writing its next chunk.
	 */
	public void pauseDownload() {
		if ((downloadThread != null) && (downloadThread.isAlive())) {
			downloadStatus = SimpleDownloader.DOWNLOAD_STATUS_PAUSED;
		}
	}

	/**
	 * Status is set before notifying, so the woken worker does not pause again.
	 */
	public void resumeDownload() {
		if ((downloadThread != null) && (downloadThread.isAlive())) {
			downloadStatus = SimpleDownloader.DOWNLOAD_STATUS_IN_PROGRESS;
			// release pause sync
			try {
				synchronized (pauseMonitor) {
					pauseMonitor.notifyAll();
				}
			} catch (Exception ex) {
			}
		}
	}

	@Override
	public void run() {

		File file = new File(downloadPath);
		BufferedInputStream bis = null;
		FileOutputStream fos = null;
		
		// Getting the download url
		try {
			URL url = new URL(fileUrl);
			Log.d("Downloader", "download begining...");
			Log.d("Downloader", "download url:" + url);
			Log.d("Downloader", "download location:" + downloadPath);

			/* Open a connection to that URL. */
			URLConnection ucon = url.openConnection();

			int totalFileSize = ucon.getContentLength();

			/*
			 * Define InputStreams to read from the URLConnection.
			 */

			InputStream is = ucon.getInputStream();
			bis = new BufferedInputStream(is);

			/* Define a buffer for reading the data in chunks. */

			int totalBytesDownloaded = 0;
			byte[] downloadBuffer = new byte[8192];
			int bytesRead;

			fos = new FileOutputStream(file);

			/* Read bytes to the Buffer until there is nothing more to read. */
			while (((bytesRead = bis.read(downloadBuffer)) != -1)
					&& (downloadStatus != SimpleDownloader.DOWNLOAD_STATUS_CANCELED)) {

				if (downloadStatus == SimpleDownloader.DOWNLOAD_STATUS_PAUSED) {
					if (notifyEventsHandler(0,
							SimpleDownloader.DOWNLOAD_STATUS_PAUSED, false))
						Log.d("Downloader",
								"Download operation PAUSED!");
					// pause download
					Log.d("Downloader", "Waiting for pause object...");
					synchronized (pauseMonitor) {
						// The chunk read before pausing is written after resume.
						while (downloadStatus == SimpleDownloader.DOWNLOAD_STATUS_PAUSED)
							pauseMonitor.wait();
					}

				} else if (lastSentStatusMsgType == SimpleDownloader.DOWNLOAD_STATUS_PAUSED) {

					if (notifyEventsHandler(0,
							SimpleDownloader.DOWNLOAD_STATUS_RESUMED, false))
						Log.d("Downloader",
								"Download operation RESUMED!");
				}
				fos.write(downloadBuffer, 0, bytesRead);
				totalBytesDownloaded += bytesRead;
				// Example: 4096 of 8192 bytes gives 50. It stays 0 while the size is unknown.
				downloadProgress = (totalFileSize < 0) ? 0 : (int) ((float) totalBytesDownloaded
						/ totalFileSize * 100);
				notifyEventsHandler(downloadProgress,
						SimpleDownloader.DOWNLOAD_STATUS_IN_PROGRESS, true);
			}
			// release cancel sync
			try {
				// Cancel waiters are released before the streams close.
				synchronized (cancelMonitor) {
					Log.d("Downloader", "Releasing cancelMonitor...");
					readLoopLeft = true;
					cancelMonitor.notifyAll();
				}
			} catch (Exception ex) {
			}

			// Without a size from the server, a stream read to its end is the whole file.
			if ((totalFileSize < 0) && (downloadStatus != SimpleDownloader.DOWNLOAD_STATUS_CANCELED))
				totalFileSize = totalBytesDownloaded;
			downloadProgress = (totalFileSize < 0) ? 0 : (int) ((float) totalBytesDownloaded
					/ totalFileSize * 100);

			fos.close();
			bis.close();

			// A loop that ends short of 100 percent is reported as CANCELED, and the partial file
			// is kept.
			if ((downloadStatus == SimpleDownloader.DOWNLOAD_STATUS_CANCELED)
					|| (downloadProgress < 100)) {
				// download was canceled or did not complete
				if (notifyEventsHandler(0,
						SimpleDownloader.DOWNLOAD_STATUS_CANCELED, false))
					Log.d("Downloader",
							"Download CANCELED!");
			} else {
				// A forced final progress message precedes FINISHED.
				notifyEventsHandler(downloadProgress,
						SimpleDownloader.DOWNLOAD_STATUS_IN_PROGRESS, true);
				if (notifyEventsHandler(0,
						SimpleDownloader.DOWNLOAD_STATUS_FINISHED, false))
					Log.d("Downloader",
							"Download operation FINISHED succesfully!");
			}
		} catch (Exception ex) {

			// Any exception releases cancel waiters, reports FAILED and deletes the partial file.
			synchronized (cancelMonitor) {
				readLoopLeft = true;
				cancelMonitor.notifyAll();
			}
			try {
				if (fos != null)
					fos.close();
				if (bis != null)
					bis.close();
			} catch (Exception e) {
			}
			if (notifyEventsHandler(0,
					SimpleDownloader.DOWNLOAD_STATUS_FAILED, false))
				Log.d("Downloader",
						"Download FAILED!");

			if (file.exists()) {
				Log.d("Downloader",
						"Deleted partially downloaded file...");
				file.delete();
			}

			Log.d("Downloader",
					"Download exception in AsyncDownloadOperation...");
			ex.printStackTrace();
		}

	}

}
