/*
 * Runs file downloads as a queued IntentService and reports each stage through local broadcasts.
 * onHandleIntent reads the request extras, downloadFile resolves the target file, holds a Wi-Fi
 * lock and hands the transfer to Downloads.download with a ProgressTracker, and the outcome goes
 * out as a downloading, progress, downloaded, cancelled or error broadcast. Cancel intents are
 * acted on at once in onStartCommand on the main thread, while downloads run one at a time on the
 * worker thread. The two threads share fromUri, timestamp and the cancelled flags, hence the
 * volatile fields; onCreate must set broadcastManager before anything is broadcast.
 */
package com.mivorio.dev442089.app485343;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

	/**
	 * Listener given to Downloads.download: it keeps the total size, picks the chunk size and
	 * turns each progress report into a broadcast, answering with its cancelled flag.
	 */
	final class ProgressTracker implements Downloads.Listener {
		private Intent intent;
		private long totalBytes;
		private String fromUri;
		/**
		 * Written from the main thread by onStartCommand or onDestroy and read on the worker
		 * thread in onProgress.
		 */
		volatile boolean cancelled;

		ProgressTracker(String fromUri, Intent intent) {
			this.fromUri = fromUri;
			this.intent = intent;
		}

		@Override public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}

		/**
		 * For a 100 MB total, 5% is 5 MB and wins over the floor; for 10 MB, 5% is 0.5 MB, so 2 MB
		 * is used; before setTotalBytes runs the total is 0, which also gives 2 MB.
		 */
		@Override public final int getChunkSize() {
			// chunk size is 5% of the total, but at least 2 MB
			return Math.max((int) (totalBytes * .05), 2 * 1024 * 1024);
		}

		/**
		 * Once cancelled, no more progress is broadcast; the flag is returned in both cases.
		 */
		@Override public final boolean onProgress(long progressBytes) {
			if (!cancelled) {
				FileDownloader.this.sendProgress(fromUri, progressBytes, totalBytes, intent);
			}
			return cancelled;
		}
	}

	public static final String INTENT_BROADCAST_CANCELLED = "com.mivorio.dev442089.app485343.FileDownloader.broadcast.CANCELLED";
	public static final String INTENT_BROADCAST_DOWNLOADED = "com.mivorio.dev442089.app485343.FileDownloader.broadcast.DOWNLOADED";
	public static final String INTENT_BROADCAST_ERROR = "com.mivorio.dev442089.app485343.FileDownloader.broadcast.ERROR";
	public static final String INTENT_BROADCAST_PROGRESS = "com.mivorio.dev442089.app485343.FileDownloader.broadcast.PROGRESS";
	public static final String INTENT_BROADCAST_DOWNLOADING = "com.mivorio.dev442089.app485343.FileDownloader.broadcast.DOWNLOADING";
	public static final String INTENT_EXTRA_FROM_URI = "com.mivorio.dev442089.app485343.extra.FROM_URI";
	public static final String INTENT_EXTRA_TO_PATH = "com.mivorio.dev442089.app485343.extra.TO_PATH";
	public static final String INTENT_EXTRA_OVERWRITE = "com.mivorio.dev442089.app485343.extra.OVERWRITE";
	public static final String INTENT_EXTRA_ACCEPT_HEADER = "com.mivorio.dev442089.app485343.extra.ACCEPT_HEADER";
	public static final String INTENT_EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev442089.app485343.extra.UNACCEPTABLE_MIME_TYPES";
	public static final String INTENT_EXTRA_TIMESTAMP = "com.mivorio.dev442089.app485343.extra.TIMESTAMP";
	public static final String INTENT_EXTRA_ERROR_MESSAGE = "com.mivorio.dev442089.app485343.extra.ERROR_MESSAGE";
	public static final String INTENT_EXTRA_PROGRESS_BYTES = "com.mivorio.dev442089.app485343.extra.PROGRESS_BYTES";
	public static final String INTENT_EXTRA_TOTAL_BYTES = "com.mivorio.dev442089.app485343.extra.TOTAL_BYTES";
	public static final String INTENT_ACTION_CANCEL = "com.mivorio.dev442089.app485343.FileDownloader.action.CANCEL";

	/**
	 * URI and timestamp of the request being handled, kept so a cancel in onStartCommand can be
	 * matched against them.
	 */
	private volatile String fromUri;
	private volatile long timestamp;
	/**
	 * Set by a matching cancel or by onDestroy, and checked by onHandleIntent after downloadFile
	 * returns.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced for each download, so a cancel reaches the tracker of the transfer in flight.
	 */
	volatile ProgressTracker progressListener;
	LocalBroadcastManager broadcastManager;

	public FileDownloader() {
		super(FileDownloader.class.getSimpleName());
	}

	/**
	 * Returns the file, or null when an argument is null or an IOException was caught and
	 * reported. If toPath is a directory, the name is guessed from the URI, e.g. a URI whose path
	 * ends in report.pdf gives that directory plus report.pdf; if no name can be guessed,
	 * IllegalArgumentException leaves the method.
	 */
	private File downloadFile(String fromUri, String toPath, String acceptMimeTypes, Collection<String> unacceptableMimeTypes,
	                          boolean overwrite, Intent intent) {
		if (fromUri != null && toPath != null) {
			File file = new File(toPath);
			// if toPath is a existing dir, determine filename
			if (file.isDirectory()) {
				String fileName;
				fileName = URLUtil.guessFileName(fromUri, null, null);
				if (fileName == null) {
					throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
				}
				file = new File(file, fileName);
			}
			// An existing file is returned without fetching and without a downloading broadcast,
			// yet onHandleIntent still sends DOWNLOADED for it.
			if ((overwrite == false) && file.exists()) {
				return file;
			}
			WifiManager.WifiLock wifiLock;
			WifiManager wm = (WifiManager) this.getApplicationContext().getSystemService(WIFI_SERVICE);
			wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
			try {
				if (wifiLock != null) {
					// Not reference counted, so the single release in finally frees the lock.
					wifiLock.setReferenceCounted(false);
					try {
						wifiLock.acquire();
					} catch (UnsupportedOperationException e) {
						e.printStackTrace();
					}
				}
				String toPathResolved = file.getAbsolutePath();
				sendBroadcast(FileDownloader.this, INTENT_BROADCAST_DOWNLOADING, fromUri, toPathResolved, intent);
				// The tracker gets a copy of the request, so progress broadcasts carry the request
				// extras; it is stored before the transfer starts so a cancel arriving meanwhile
				// reaches it.
				progressListener = new ProgressTracker(fromUri, new Intent(intent));
				Downloads.download(fromUri, file, acceptMimeTypes, unacceptableMimeTypes, progressListener);
				return file;
			} catch (IOException e) {
				e.printStackTrace();
				broadcastError(fromUri, e.getMessage(), intent);
			} finally {
				if ((wifiLock != null) && wifiLock.isHeld()) {
					wifiLock.release();
				}
			}
		}
		return null;
	}

	private void sendProgress(String fromUri, long progressBytes, long totalBytes, Intent intent) {
		sendBroadcast(this, INTENT_BROADCAST_PROGRESS, fromUri, progressBytes, totalBytes, intent);
	}

	private void broadcastCancelled(String fromUri, Intent intent) {
		sendBroadcast(this, INTENT_BROADCAST_CANCELLED, fromUri, intent);
	}

	private void broadcastError(String fromUri, String message, Intent intent) {
		Intent newIntent = getIntent(INTENT_BROADCAST_ERROR, fromUri, intent);
		newIntent.putExtra(INTENT_EXTRA_ERROR_MESSAGE, message);
		broadcastManager.sendBroadcast(newIntent);
	}

	private static void sendBroadcast(FileDownloader downloader, String action, String fromUri, long progressBytes, long totalBytes, Intent intent) {
		downloader.broadcastManager.sendBroadcast(getIntent(action, fromUri, progressBytes, totalBytes, intent));
	}

	private static void sendBroadcast(FileDownloader downloader, String action, String fromUri, String toPath,
	                                  Intent intent) {
		Intent newIntent = getIntent(action, fromUri, intent);
		// Replaces the TO_PATH copied from the request with the resolved absolute path, which
		// differs when the request named a directory.
		newIntent.putExtra(INTENT_EXTRA_TO_PATH, toPath);
		downloader.broadcastManager.sendBroadcast(newIntent);
	}

	private static void sendBroadcast(FileDownloader downloader, String action, String fromUri, Intent intent) {
		downloader.broadcastManager.sendBroadcast(getIntent(action, fromUri, intent));
	}

	private static Intent getIntent(String action, String fromUri, long progressBytes, long totalBytes, Intent intent) {
		Intent newIntent = getIntent(action, fromUri, intent);
		newIntent.putExtra(INTENT_EXTRA_PROGRESS_BYTES, progressBytes);
		newIntent.putExtra(INTENT_EXTRA_TOTAL_BYTES, totalBytes);
		return newIntent;
	}

	/**
	 * Builds every outgoing intent: all request extras are copied so receivers get back what they
	 * sent, such as TIMESTAMP, then FROM_URI is set last so the given URI wins over the copied
	 * one.
	 */
	private static Intent getIntent(String action, String fromUri, Intent intent) {
		Intent newIntent = new Intent();
		newIntent.setAction(action);
		newIntent.addCategory(Intent.CATEGORY_DEFAULT);

		if (intent != null && intent.getExtras() != null) {
			newIntent.putExtras(intent.getExtras());
		}
		newIntent.putExtra(INTENT_EXTRA_FROM_URI, fromUri);
		return newIntent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this field, so it has to be set here before any intent is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// If a download is still running, its tracker stops sending progress and onHandleIntent
		// reports it as cancelled.
		cancelled = true;
		if (progressListener != null) progressListener.cancelled = true;
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null) {
				if (action.equals(INTENT_ACTION_CANCEL)) {
					String extraFromUri = intent.getStringExtra(INTENT_EXTRA_FROM_URI);
					long extraTimestamp = intent.getLongExtra(INTENT_EXTRA_TIMESTAMP, 0L);
					// verify request is for the correct URI and the cancel intent is not older than the download intent
					// (compare the timestamps when both are not 0)
					boolean timestampCheck = (extraTimestamp == 0 || timestamp == 0) || extraTimestamp >= timestamp;
					// A cancel with no FROM_URI stops whatever is running; an empty URI never
					// matches.
					if ((extraFromUri == null) || ((extraFromUri.length() > 0)  && extraFromUri.equals(fromUri) && timestampCheck)) {
						cancelled = true;
						if (progressListener != null) progressListener.cancelled = true;
						broadcastCancelled(fromUri, intent);
						// stopSelf() without a start id stops the service even while other
						// requests are still queued.
						stopSelf();
					}
				}
			}
		}
		// Cancel intents are also passed on and queued like any other intent; onHandleIntent
		// skips them.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		File result;

		// A queued cancel has already been acted on in onStartCommand.
		if (INTENT_ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}

		// get arguments from intent
		fromUri = intent.getStringExtra(INTENT_EXTRA_FROM_URI);
		timestamp = intent.getLongExtra(INTENT_EXTRA_TIMESTAMP, 0);
		String toPath = intent.getStringExtra(INTENT_EXTRA_TO_PATH);
		String acceptMimeTypes = intent.getStringExtra(INTENT_EXTRA_ACCEPT_HEADER);
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(INTENT_EXTRA_UNACCEPTABLE_MIME_TYPES);
		// Without the extra, an existing file is downloaded again.
		boolean overwrite = intent.getBooleanExtra(INTENT_EXTRA_OVERWRITE, true);
		// verify required URI and path parameters are present
		if ((fromUri == null) || (toPath == null)) {
			// fromUri may be null in this error broadcast.
			broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
			return;
		}
		result = downloadFile(fromUri, toPath, acceptMimeTypes, unacceptableMimeTypes, overwrite, intent);
		// Checked before the result, so a cancelled transfer is reported as cancelled even if a
		// file came back.
		if (cancelled) {
			broadcastCancelled(fromUri, intent);
			return;
		}
		if (result != null) {
			sendBroadcast(this, INTENT_BROADCAST_DOWNLOADED, fromUri, result.getAbsolutePath(), intent);
		}
	}
}
