/*
 * Downloads a URI to a file or directory on a background worker and reports each stage as a local
 * broadcast: DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR. onHandleIntent reads the
 * request extras and calls downloadFile, which holds a Wi-Fi lock and passes UrlDownloader a fresh
 * DownloadCallback; that callback's onProgress return value is how cancellation reaches the
 * transfer. A CANCEL request is matched in onStartCommand against the URI and timestamp of the
 * running job, and the shared cancel flags are volatile because they are read across threads.
 * onCreate must set broadcastManager before any broadcast is sent.
 */
package com.fenvenix.lbrfcse.app035;

import android.app.IntentService;
import android.content.Context;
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
	 * Replaced for each download; onDestroy and a matching CANCEL set its flag so the running
	 * transfer can see it through onProgress.
	 */
	DownloadCallback callback;
	LocalBroadcastManager broadcastManager;
	/**
	 * These three are written on the worker thread and read in onStartCommand on the main thread,
	 * hence volatile.
	 */
	private volatile boolean cancelled;
	private volatile String fromUri;
	private volatile long timestamp;

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Downloads fromUri to toPath while holding a Wi-Fi lock; returns the file, or null on error.
	 */
	private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent requestIntent) {
		if (fromUri != null && toPath != null) {

			File localFile;

			File targetFile = new File(toPath);
			// A directory target gets a file name guessed from the URI inside it; any other path
			// is used as the file itself.
			if (targetFile.isDirectory()) {
				String filename = URLUtil.guessFileName(fromUri, null, null);
				if (filename == null) {
					throw new IllegalArgumentException(this.getString(R.string.unable_to_determine_filename));
				}
				localFile = new File(targetFile, filename);
			} else {
				localFile = targetFile;
			}

			// With overwrite off, an existing file is returned without downloading, and
			// onHandleIntent then reports it as DOWNLOADED.
			if (!overwrite && localFile.exists()) {
				return localFile;
			}

			WifiManager wm = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			// A full-mode Wi-Fi lock keeps the Wi-Fi radio on while the transfer runs.
			WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

			try {

				// disable wifi reference counting
				if (wifiLock != null) {
					// Without reference counting, the single release in the finally block frees
					// the lock however many times it was acquired.
					wifiLock.setReferenceCounted(false);

					// acquire wifi lock
					try {
						wifiLock.acquire();
					} catch (UnsupportedOperationException e) {
						e.printStackTrace();
					}
				}

				// report the path we're storing output to
				String localFilePath = localFile.getAbsolutePath();
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.fenvenix.lbrfcse.app035.FileDownloader.broadcast.DOWNLOADING");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				if (requestIntent != null) {
					// Request extras come first so that the FROM_URI and TO_PATH put afterwards
					// override them; TO_PATH becomes the resolved file path.
					broadcastIntent.putExtras(requestIntent.getExtras());
				}
				broadcastIntent.putExtra("com.fenvenix.lbrfcse.app035.extra.FROM_URI", fromUri);
				broadcastIntent.putExtra("com.fenvenix.lbrfcse.app035.extra.TO_PATH", localFilePath);
				broadcastManager.sendBroadcast(broadcastIntent);

				// download file
				callback = new DownloadCallback(fromUri, new Intent(requestIntent));
				UrlDownloader.download(fromUri, localFile, acceptHeader, unacceptableMimeTypes, callback);

				// Returned even when the transfer was cancelled; onHandleIntent checks the cancel
				// flag before treating this as success.
				return localFile;
			} catch (IOException e) {
				e.printStackTrace();
				// On I/O failure an ERROR is broadcast and null is returned, so no DOWNLOADED
				// follows.
				broadcastError(fromUri, e.getMessage(), requestIntent);
			} finally {
				// Runs on every exit path, including the early return above.
				if (wifiLock != null && wifiLock.isHeld()) {
					wifiLock.release();
				}
			}

		}
		return null;
	}

	private void broadcastCancelled(String uri, Intent requestIntent) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.fenvenix.lbrfcse.app035.FileDownloader.broadcast.CANCELLED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (requestIntent != null) {
			broadcastIntent.putExtras(requestIntent.getExtras());
		}
		broadcastIntent.putExtra("com.fenvenix.lbrfcse.app035.extra.FROM_URI", uri);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(String uri, String errorMessage, Intent requestIntent) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.fenvenix.lbrfcse.app035.FileDownloader.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (requestIntent != null) {
			broadcastIntent.putExtras(requestIntent.getExtras());
		}
		broadcastIntent.putExtra("com.fenvenix.lbrfcse.app035.extra.FROM_URI", uri);
		broadcastIntent.putExtra("com.fenvenix.lbrfcse.app035.extra.ERROR_MESSAGE", errorMessage);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Setting both flags makes a transfer that is still running stop at its next progress
		// check.
		this.cancelled = true;
		if (this.callback != null) {
			this.callback.cancelled = true;
		}
		super.onDestroy();
	}

	/**
	 * Downloads the file described by the request's extras and broadcasts the result.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// A CANCEL is handled in onStartCommand; its queued copy does nothing here.
		if ("com.fenvenix.lbrfcse.app035.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			return;
		}
		// Kept in fields so that onStartCommand can decide whether a CANCEL targets this job.
		fromUri = intent.getStringExtra("com.fenvenix.lbrfcse.app035.extra.FROM_URI");
		timestamp = intent.getLongExtra("com.fenvenix.lbrfcse.app035.extra.TIMESTAMP", 0);

		String toPath = intent.getStringExtra("com.fenvenix.lbrfcse.app035.extra.TO_PATH");
		String acceptHeader = intent.getStringExtra("com.fenvenix.lbrfcse.app035.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.fenvenix.lbrfcse.app035.extra.UNACCEPTABLE_MIME_TYPES");
		// Overwrite defaults to true when the extra is absent.
		boolean overwrite = intent.getBooleanExtra("com.fenvenix.lbrfcse.app035.extra.OVERWRITE", true);

		if (fromUri != null && toPath != null) {
			File localFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
			// The cancel flag is checked first, so a cancelled job reports CANCELLED even if a
			// file was returned.
			if (cancelled) {
				broadcastCancelled(fromUri, intent);
				return;
			}
			if (localFile != null) {
				Intent resultBroadcast = new Intent();
				resultBroadcast.setAction("com.fenvenix.lbrfcse.app035.FileDownloader.broadcast.DOWNLOADED");
				resultBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
				if (intent != null) {
					resultBroadcast.putExtras(intent.getExtras());
				}
				resultBroadcast.putExtra("com.fenvenix.lbrfcse.app035.extra.FROM_URI", fromUri);
				resultBroadcast.putExtra("com.fenvenix.lbrfcse.app035.extra.TO_PATH", localFile.getAbsolutePath());
				broadcastManager.sendBroadcast(resultBroadcast);
			}
		} else {
			// A missing source or target produces an ERROR and nothing else.
			broadcastError(fromUri, this.getString(R.string.error_invalid_parameters), intent);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null) {
				if (action.equals("com.fenvenix.lbrfcse.app035.FileDownloader.action.CANCEL")) {
					String fromUri = intent.getStringExtra("com.fenvenix.lbrfcse.app035.extra.FROM_URI");
					long timestamp = intent.getLongExtra("com.fenvenix.lbrfcse.app035.extra.TIMESTAMP", 0);
					// A zero timestamp on either side always matches; otherwise the cancel must be
					// no older than the job. With a job stamped 100, a cancel stamped 90 is
					// ignored and one stamped 120 applies.
					boolean isLatest = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;
					// A null URI cancels whatever is running; an empty URI never matches.
					if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && isLatest)) {
						cancelled = true;
						if (this.callback != null) {
							this.callback.cancelled = true;
						}
						broadcastCancelled(this.fromUri, intent);
						stopSelf();
					}
				}
			}
		}
		// The super call still queues the intent, including a CANCEL, which is why onHandleIntent
		// returns early for that action.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Receives progress from UrlDownloader for one download and turns it into PROGRESS broadcasts
	 * that carry the request's extras.
	 */
	final class DownloadCallback implements UrlDownloader.ProgressListener {
		volatile boolean cancelled;

		private Intent requestIntent;
		private String fromUri;
		private long totalBytes;

		DownloadCallback(String fromUri, Intent requestIntent) {
			this.fromUri = fromUri;
			this.requestIntent = requestIntent;
		}

		/**
		 * Broadcasts progress unless cancelled; returns whether the download was cancelled.
		 */
		@Override
		public final boolean onProgress(long downloadedBytes) {
			if (!cancelled) {
				broadcastProgress(fromUri, downloadedBytes, totalBytes, requestIntent);
			}
			return cancelled;
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			// Stays zero until the downloader sets it, so the step uses the 2 MB floor until then.
			this.totalBytes = totalBytes;
		}

		/**
		 * Number of bytes between progress reports: 5% of the total, at least 2 MB.
		 */
		@Override
		public final int getProgressStep() {
			// For 100 MB the step is 5 MB; for 10 MB, 5% is 0.5 MB, so the 2 MB floor applies; an
			// unknown total of zero also gives 2 MB.
			return Math.max((int) (0.05 * totalBytes), 2 * 1024 * 1024);
		}

		private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent requestIntent) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.fenvenix.lbrfcse.app035.FileDownloader.broadcast.PROGRESS");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			if (requestIntent != null) {
				broadcastIntent.putExtras(requestIntent.getExtras());
			}
			broadcastIntent.putExtra("com.fenvenix.lbrfcse.app035.extra.FROM_URI", fromUri);
			broadcastIntent.putExtra("com.fenvenix.lbrfcse.app035.extra.PROGRESS_BYTES", progressBytes);
			broadcastIntent.putExtra("com.fenvenix.lbrfcse.app035.extra.TOTAL_BYTES", totalBytes);
			broadcastManager.sendBroadcast(broadcastIntent);
		}

	}
}
