/*
 * Downloads one URI per queued intent into a file or directory on the IntentService worker thread,
 * and reports each stage as a local broadcast that also carries the starting intent's extras. The
 * stages are downloading, progress, downloaded, error and cancelled. Cancel intents are matched in
 * onStartCommand on the main thread, which sets volatile flags on the service and on the current
 * DownloadProgressTracker. The tracker returns its flag from each onProgress call to
 * HttpDownloader.download. The current fromUri and timestamp are shared between the two threads so
 * that cancels can be matched to the running download. onCreate must run before any broadcast,
 * because it sets broadcastManager.
 */
package com.zennerel.oreoandroid8.sounds;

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

public class FileDownloader extends IntentService
{
	/**
	 * Written on the worker thread when a download starts and read on the main thread by
	 * onStartCommand to match cancel requests.
	 */
	private volatile String fromUri;
	private volatile long timestamp;
	/**
	 * Set by a matching cancel or by onDestroy, and cleared at the start of each download.
	 */
	private volatile boolean cancelled;
	LocalBroadcastManager broadcastManager;
	/**
	 * Replaced for each download, and kept in a field so that a cancel or onDestroy can reach the
	 * running transfer.
	 */
	volatile DownloadProgressTracker progressTracker;

	public FileDownloader()
	{
		super("FileDownloader");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A transfer still running sees this through the tracker and reports it on its next
		// progress call.
		cancelled = true;
		if (progressTracker != null)
		{
			progressTracker.cancelled = true;
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// a cancel was handled in onStartCommand; it only takes its turn here
		if ("com.zennerel.oreoandroid8.sounds.FileDownloader.action.CANCEL".equals(intent.getAction()))
		{
			return;
		}
		// a cancel of an earlier download does not carry over to this one
		cancelled = false;
		// get params
		fromUri = intent.getStringExtra("com.zennerel.oreoandroid8.sounds.extra.FROM_URI");
		// A missing timestamp gives 0, which turns off the age check on cancels.
		timestamp = intent.getLongExtra("com.zennerel.oreoandroid8.sounds.extra.TIMESTAMP", 0);
		String toPath = intent.getStringExtra("com.zennerel.oreoandroid8.sounds.extra.TO_PATH");
		String acceptHeader = intent.getStringExtra("com.zennerel.oreoandroid8.sounds.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.zennerel.oreoandroid8.sounds.extra.UNACCEPTABLE_MIME_TYPES");
		// When the extra is absent, an existing file is downloaded again.
		boolean overwrite = intent.getBooleanExtra("com.zennerel.oreoandroid8.sounds.extra.OVERWRITE", true);

		// validate params
		if ((fromUri == null) || (toPath == null))
		{
			// fromUri may be null here, so the error broadcast can carry a null URI.
			broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
			return;
		}

		// download file; null means it failed or was skipped
		File toFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

		// broadcast result
		if (cancelled)
		{
			broadcastCancelled(fromUri, intent);
		}
		else if (toFile != null)
		{
			// This is also sent when overwrite is false and the file already existed, even though
			// nothing was fetched.
			broadcastDownloaded(fromUri, toFile.getAbsolutePath(), intent);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// handle cancel
		if (intent != null)
		{
			String action = intent.getAction();
			if ((action != null) && action.equals("com.zennerel.oreoandroid8.sounds.FileDownloader.action.CANCEL"))
			{
				// get the uri to cancel; null cancels the current download
				String fromUri = intent.getStringExtra("com.zennerel.oreoandroid8.sounds.extra.FROM_URI");

				// a cancel request older than the current download is ignored
				long timestamp = intent.getLongExtra("com.zennerel.oreoandroid8.sounds.extra.TIMESTAMP", 0);
				// Example: a cancel stamped 100 against a current download stamped 200 gives 100
				// >= 200, which is false, so it is ignored. A zero on either side skips the
				// comparison.
				boolean timestampOk = (timestamp == 0) || (this.timestamp == 0) || (timestamp >= this.timestamp);

				// cancel
				if ((fromUri == null) || ((fromUri.length() > 0) && fromUri.equals(this.fromUri) && timestampOk))
				{
					cancelled = true;
					if (progressTracker != null)
					{
						progressTracker.cancelled = true;
					}
				}
			}
		}

		// Cancel intents are also passed on, so the service stops itself only once the downloads
		// queued before them have run.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns the destination file, either after a download or at once when overwrite is false and
	 * the file exists. Returns null after broadcasting an IOException as an error.
	 */
	private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent)
	{
		// validate params
		if ((fromUri == null) || (toPath == null))
		{
			return null;
		}

		// initialize return value
		File result = null;

		// determine actual destination filename
		String toFilename = null;
		result = new File(toPath);
		// A directory destination gets a filename guessed from the URI. Any other path is used as
		// the file itself.
		if (result.isDirectory())
		{
			toFilename = URLUtil.guessFileName(fromUri, null, null);
			if (toFilename == null)
			{
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}
			result = new File(result, toFilename);
		}

		// don't download if no overwrite and file exists
		if (!overwrite && result.exists())
		{
			return result;
		}

		// initialize Wifi lock
		WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
		try
		{
			if (wifiLock != null)
			{
				// Without reference counting, a single release frees the lock however often it was
				// acquired.
				wifiLock.setReferenceCounted(false);
				try
				{
					wifiLock.acquire();
				}
				catch (UnsupportedOperationException e)
				{
					// the lock could not be acquired; download without it
					e.printStackTrace();
				}
			}

			// download file
			broadcastDownloading(fromUri, result.getAbsolutePath(), originalIntent);
			// The tracker is stored before the transfer starts so that a cancel arriving during
			// the download can reach it. It gets its own copy of the intent.
			progressTracker = new DownloadProgressTracker(fromUri, new Intent(originalIntent));
			HttpDownloader.download(fromUri, result, acceptHeader, unacceptableMimeTypes, progressTracker);
		}
		catch (IOException e)
		{
			// broadcast error message
			e.printStackTrace();
			broadcastError(fromUri, e.getMessage(), originalIntent);
			return null;
		}
		finally
		{
			// release the wifi lock if it is still held
			if ((wifiLock != null) && wifiLock.isHeld())
			{
				wifiLock.release();
			}
		}

		// Returned even after a cancel, because onHandleIntent checks the cancelled flag before
		// using this value.
		return result;
	}

	private void broadcastDownloading(String fromUri, String toPath, Intent originalIntent)
	{
		Intent intent = new Intent();
		intent.setAction("com.zennerel.oreoandroid8.sounds.FileDownloader.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null)
		{
			// The original extras go in first, so the FROM_URI and TO_PATH put afterwards replace
			// any values of the same key.
			intent.putExtras(originalIntent.getExtras());
		}
		intent.putExtra("com.zennerel.oreoandroid8.sounds.extra.FROM_URI", fromUri);
		intent.putExtra("com.zennerel.oreoandroid8.sounds.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastDownloaded(String fromUri, String toPath, Intent originalIntent)
	{
		Intent intent = new Intent();
		intent.setAction("com.zennerel.oreoandroid8.sounds.FileDownloader.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null)
		{
			intent.putExtras(originalIntent.getExtras());
		}
		intent.putExtra("com.zennerel.oreoandroid8.sounds.extra.FROM_URI", fromUri);
		intent.putExtra("com.zennerel.oreoandroid8.sounds.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String fromUri, String error, Intent originalIntent)
	{
		Intent intent = new Intent();
		intent.setAction("com.zennerel.oreoandroid8.sounds.FileDownloader.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null)
		{
			intent.putExtras(originalIntent.getExtras());
		}
		intent.putExtra("com.zennerel.oreoandroid8.sounds.extra.FROM_URI", fromUri);
		intent.putExtra("com.zennerel.oreoandroid8.sounds.extra.ERROR_MESSAGE", error);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastCancelled(String fromUri, Intent originalIntent)
	{
		Intent intent = new Intent();
		intent.setAction("com.zennerel.oreoandroid8.sounds.FileDownloader.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null)
		{
			intent.putExtras(originalIntent.getExtras());
		}
		intent.putExtra("com.zennerel.oreoandroid8.sounds.extra.FROM_URI", fromUri);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sends PROGRESS broadcasts for one download and carries that download's cancel flag back to
	 * the downloader.
	 */
	private final class DownloadProgressTracker implements HttpDownloader.DownloadListener
	{
		private long totalBytes;
		private String fromUri;
		private Intent originalIntent;
		/**
		 * Written from the main thread by onStartCommand or onDestroy and read on the worker
		 * thread.
		 */
		volatile boolean cancelled;

		DownloadProgressTracker(String fromUri, Intent originalIntent)
		{
			this.fromUri = fromUri;
			this.originalIntent = originalIntent;
		}

		@Override
		public final int getProgressInterval()
		{
			// Example: 100 MiB total gives 5 MiB, which beats the 2 MiB floor. 10 MiB total gives
			// 0.5 MiB, so 2 MiB is used. Before setTotalBytes is called, totalBytes is 0 and the
			// interval is 2 MiB.
			return Math.max((int) (this.totalBytes * .05), 1024 * 1024 * 2);
		}

		@Override
		public final boolean onProgress(long downloadedBytes)
		{
			// Once cancelled, no more progress broadcasts are sent. The true return value is what
			// tells the caller about the cancel.
			if (!cancelled)
			{
				Intent intent = new Intent();
				intent.setAction("com.zennerel.oreoandroid8.sounds.FileDownloader.broadcast.PROGRESS");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				if (this.originalIntent != null)
				{
					intent.putExtras(this.originalIntent.getExtras());
				}
				intent.putExtra("com.zennerel.oreoandroid8.sounds.extra.FROM_URI", this.fromUri);
				intent.putExtra("com.zennerel.oreoandroid8.sounds.extra.PROGRESS_BYTES", downloadedBytes);
				// The total reported is whatever setTotalBytes last gave, or 0 if it was never
				// called.
				intent.putExtra("com.zennerel.oreoandroid8.sounds.extra.TOTAL_BYTES", this.totalBytes);
				FileDownloader.this.broadcastManager.sendBroadcast(intent);
			}
			return cancelled;
		}

		@Override
		public final void setTotalBytes(long totalBytes)
		{
			this.totalBytes = totalBytes;
		}
	}
}
