/*
 * A process-wide singleton that creates download operations, and the status codes those operations
 * post as Message.what to their events handler.
 */
package ru.pelraro.games.juggernaut.downloader;

import android.os.Handler;

public class SimpleDownloader {

	public static final int DOWNLOAD_STATUS_FINISHED = 0;
	public static final int DOWNLOAD_STATUS_IN_PROGRESS = 1;
	public static final int DOWNLOAD_STATUS_FAILED = 2;
	public static final int DOWNLOAD_STATUS_CANCELED = 3;
	public static final int DOWNLOAD_STATUS_PAUSED = 4;
	public static final int DOWNLOAD_STATUS_RESUMED = 5;
	public static final int GPU_TYPE_QUERY_FINISHED = 6;
	public static final int DOWNLOAD_STATUS_COUNT = 6;

	/**
	 * Creation happens under lockObj, so concurrent first calls still share one instance.
	 */
	public static SimpleDownloader getInstance() {
		synchronized (lockObj) {
			if (instance == null) {
				instance = new SimpleDownloader();
			}
			return instance;
		}
	}

	private static Object lockObj = new Object();
	private static SimpleDownloader instance;

	private SimpleDownloader() {

	}
	
	/**
	 * Only fills the operation's fields; nothing runs until the caller calls startDownload on the
	 * result.
	 */
	public AsyncDownloadOperation newDownloadRequest(String _fileUrl, String _downloadPath,
			Handler _eventsHandler) {
		AsyncDownloadOperation downloadOperation = new AsyncDownloadOperation();

		downloadOperation.eventsHandler = _eventsHandler;
		downloadOperation.fileUrl = _fileUrl;
		downloadOperation.downloadPath = _downloadPath;

		return downloadOperation;

	}

}
