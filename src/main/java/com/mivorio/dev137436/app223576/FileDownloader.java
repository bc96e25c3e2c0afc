/*
 * Downloads one URL per queued intent into a local file on the IntentService worker thread and
 * reports each stage through in-process broadcasts that carry the request's extras. onHandleIntent
 * reads the request, downloadFile resolves the target path, holds a Wi-Fi lock and hands the
 * connection to HttpDownloader with a ProgressListener, and the outcome becomes a DOWNLOADED,
 * ERROR or CANCELLED broadcast. A CANCEL action is intercepted in onStartCommand on the main
 * thread; it checks its URI and timestamp against the current request and, on a match, flags both
 * the service and the live ProgressListener. broadcastManager is set in onCreate, so broadcasts
 * rely on that having run.
 */
package com.mivorio.dev137436.app223576;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Set by cancellation from onStartCommand or onDestroy and read on the worker thread after a
	 * download returns.
	 */
	private volatile boolean cancelled;

	/**
	 * Written by onHandleIntent on the worker thread and read by onStartCommand on the main thread
	 * to match cancel requests, hence volatile.
	 */
	private volatile String fromUri;
	private volatile long timestamp;

	/**
	 * Listener of the download in progress, kept here so cancellation paths can flag it.
	 */
	ProgressListener progressListener;

	/**
	 * Returns the target file on success or when an existing file is kept, and null on missing
	 * arguments or an I/O failure.
	 */
	private File downloadFile(String from, String to, String acceptHeader,
			Collection<String> unacceptableMimeTypes, boolean overwrite,
			Intent requestIntent) {
		File result = null;
		if (from != null && to != null) {
			File tentativeTo = new File(to);
			// A directory target gets a name guessed from the URL, so a URL ending in b.zip with
			// target dir becomes dir/b.zip.
			if (tentativeTo.isDirectory()) {
				String filename = URLUtil.guessFileName(from, null, null);
				if (filename == null)
					throw new IllegalArgumentException(
							getString(R.string.unable_to_determine_filename));
				tentativeTo = new File(tentativeTo, filename);
			}
			// With overwrite false and the file already present, nothing is fetched and the
			// existing file is reported as downloaded.
			if (!overwrite && tentativeTo.exists()) {
				result = tentativeTo;
			} else {
				WifiManager wm = (WifiManager) this.getApplicationContext()
						.getSystemService(Context.WIFI_SERVICE);
				WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL,
						"Builder-FileDownloader");
				try {
					if (wifiLock != null) {
						// Not reference counted, so the single release in finally frees the lock.
						wifiLock.setReferenceCounted(false);
						try {
							// A failed acquire is only logged and the download continues without
							// the lock.
							wifiLock.acquire();
						} catch (UnsupportedOperationException e) {
							e.printStackTrace();
						}
					}
					String toAbsolutePath = tentativeTo.getAbsolutePath();
					broadcastDownloading(from, toAbsolutePath, requestIntent);
					// The listener gets its own copy of the request intent for its progress
					// broadcasts.
					progressListener = new ProgressListener(from, new Intent(requestIntent));
					HttpURLConnection connection = HttpDownloader.openConnection(from,
							acceptHeader,
							null,
							30000,
							60000);
					if (connection != null) {
						if (unacceptableMimeTypes != null
								&& HttpDownloader.hasUnacceptableContentType(connection,
										unacceptableMimeTypes))
							throw new FileNotFoundException("Unacceptable content-type.");
						HttpDownloader.downloadToFile(connection, tentativeTo, progressListener);
					}
					result = tentativeTo;
				} catch (IOException e) {
					e.printStackTrace();
					broadcastError(from, e.getMessage(), requestIntent);
				} finally {
					// Runs on every path out of the try, so the Wi-Fi lock is not left held after
					// a failure.
					if (wifiLock != null && wifiLock.isHeld())
						wifiLock.release();
				}
			}
		}
		return result;
	}

	private void broadcastCancelled(String from, Intent requestIntent) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev137436.app223576.FileDownloader.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (requestIntent != null)
			intent.putExtras(requestIntent);
		// Put after the request's extras are copied, so this value replaces any FROM_URI already
		// present.
		intent.putExtra("com.mivorio.dev137436.app223576.extra.FROM_URI", from);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastDownloading(String from, String to,
			Intent requestIntent) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev137436.app223576.FileDownloader.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (requestIntent != null)
			intent.putExtras(requestIntent.getExtras());
		intent.putExtra("com.mivorio.dev137436.app223576.extra.FROM_URI", from);
		intent.putExtra("com.mivorio.dev137436.app223576.extra.TO_PATH", to);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String from, String error, Intent requestIntent) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev137436.app223576.FileDownloader.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (requestIntent != null)
			intent.putExtras(requestIntent);
		intent.putExtra("com.mivorio.dev137436.app223576.extra.FROM_URI", from);
		intent.putExtra("com.mivorio.dev137436.app223576.extra.ERROR_MESSAGE", error);
		broadcastManager.sendBroadcast(intent);
	}

	LocalBroadcastManager broadcastManager;

	@Override
	public void onCreate() {
		super.onCreate();
		// LocalBroadcastManager delivers only within this app's process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Flags the listener too, so its next progress call returns true instead of broadcasting.
		cancelled = true;
		if (progressListener != null)
			progressListener.cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		fromUri = intent
				.getStringExtra("com.mivorio.dev137436.app223576.extra.FROM_URI");
		timestamp = intent
				.getLongExtra("com.mivorio.dev137436.app223576.extra.TIMESTAMP", 0);
		String toPath = intent
				.getStringExtra("com.mivorio.dev137436.app223576.extra.TO_PATH");
		String acceptHeader = intent
				.getStringExtra("com.mivorio.dev137436.app223576.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableMimeTypes = intent
				.getStringArrayListExtra("com.mivorio.dev137436.app223576.extra.UNACCEPTABLE_MIME_TYPES");
		boolean overwrite = intent.getBooleanExtra(
				"com.mivorio.dev137436.app223576.extra.OVERWRITE", true);
		// Without a source URI or target path nothing is fetched; only an ERROR broadcast is sent.
		if (fromUri == null || toPath == null) {
			broadcastError(fromUri, getString(R.string.error_invalid_parameters),
					intent);
		} else {
			File downloadedFile = downloadFile(fromUri, toPath, acceptHeader,
					unacceptableMimeTypes, overwrite, intent);
			// Checked before the result, so a cancelled download reports CANCELLED even if a file
			// was returned.
			if (cancelled)
				broadcastCancelled(fromUri, intent);
			else if (downloadedFile != null) {
				String localPath = downloadedFile.getAbsolutePath();
				Intent downloaded = new Intent();
				downloaded.setAction("com.mivorio.dev137436.app223576.FileDownloader.broadcast.DOWNLOADED");
				downloaded.addCategory(Intent.CATEGORY_DEFAULT);
				if (intent != null)
					downloaded.putExtras(intent.getExtras());
				downloaded.putExtra("com.mivorio.dev137436.app223576.extra.FROM_URI", fromUri);
				downloaded.putExtra("com.mivorio.dev137436.app223576.extra.TO_PATH", localPath);
				broadcastManager.sendBroadcast(downloaded);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null
					&& action
							.equals("com.mivorio.dev137436.app223576.FileDownloader.action.CANCEL")) {
				String cancelUri = intent
						.getStringExtra("com.mivorio.dev137436.app223576.extra.FROM_URI");
				long cancelTimestamp = intent.getLongExtra(
						"com.mivorio.dev137436.app223576.extra.TIMESTAMP", 0);
				// A zero on either side skips the check; otherwise the cancel must not predate the
				// running request, e.g. cancel 5 against request 3 is valid, cancel 2 against 3 is
				// not.
				boolean timestampValid = cancelTimestamp == 0
						|| timestamp == 0 || cancelTimestamp >= timestamp;
				// A null URI cancels whatever is running; an empty URI cancels nothing; otherwise
				// it must equal the current fromUri.
				if (cancelUri == null
						|| (cancelUri.length() > 0
								&& cancelUri.equals(fromUri) && timestampValid)) {
					cancelled = true;
					if (progressListener != null)
						progressListener.cancelled = true;

					broadcastCancelled(fromUri, intent);
					stopSelf();
				}
			}
		}
		// Every intent, cancel included, still goes to the superclass, which queues it for
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	private final class ProgressListener implements HttpDownloader.IDownloadProgressListener {
		private long totalBytes;
		private String fromUri;
		private Intent requestIntent;
		boolean cancelled;

		ProgressListener(String fromUri, Intent requestIntent) {
			this.fromUri = fromUri;
			this.requestIntent = requestIntent;
		}

		@Override
		public boolean progress(long bytesDownloaded) {
			if (!cancelled) {
				FileDownloader.this.broadcastProgress(fromUri,
						requestIntent, bytesDownloaded, totalBytes);
			}
			// Returning the flag reports cancellation back to HttpDownloader.
			return cancelled;
		}

		@Override
		public void setTotalBytes(long value) {
			totalBytes = value;
		}

		@Override
		public int getProgressInterval() {
			// Five percent of the total, but at least 2097152; e.g. 100 MiB gives 5 MiB, 10 MiB
			// gives 0.5 MiB and so 2 MiB, and an unset total of 0 gives 2 MiB.
			return Math.max(
					(int) (totalBytes * 0.05),
					2097152);
		}
	}

	/**
	 * Called from the listener on the worker thread, with the request extras copied first and
	 * FROM_URI and the byte counts put over them.
	 */
	private void broadcastProgress(String from, Intent requestIntent,
			long bytesDownloaded, long totalBytes) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev137436.app223576.FileDownloader.broadcast.PROGRESS");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (requestIntent != null)
			intent.putExtras(requestIntent.getExtras());
		intent.putExtra("com.mivorio.dev137436.app223576.extra.FROM_URI", from);
		intent.putExtra("com.mivorio.dev137436.app223576.extra.PROGRESS_BYTES",
				bytesDownloaded);
		intent.putExtra("com.mivorio.dev137436.app223576.extra.TOTAL_BYTES",
				totalBytes);
		broadcastManager.sendBroadcast(intent);
	}
}
