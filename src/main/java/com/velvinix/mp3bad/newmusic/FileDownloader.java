/*
 * Downloads one URI per queued intent on the IntentService worker thread and reports each stage
 * through local broadcasts: DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR. Each broadcast
 * copies the extras of the request intent and then adds FROM_URI and stage-specific extras. Cancel
 * intents are handled at once in onStartCommand on the main thread. They set volatile flags that
 * onHandleIntent and the current BroadcastProgressListener read. The listener returns its flag to
 * Downloader.download, and onHandleIntent checks the service flag afterwards to report CANCELLED
 * instead of DOWNLOADED.
 */
package com.velvinix.mp3bad.newmusic;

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
	 * Action and extras handled by FileDownloader
	 */
	static final String CANCEL_DOWNLOAD_ACTION 
					= "com.velvinix.mp3bad.newmusic.FileDownloader.action.CANCEL";
	
	/**
	 * Request extras: FROM_URI and TO_PATH are required, OVERWRITE defaults to true and TIMESTAMP
	 * defaults to 0 when absent.
	 */
	static final String FROM_URI 			= "com.velvinix.mp3bad.newmusic.extra.FROM_URI";
	static final String TO_PATH 			= "com.velvinix.mp3bad.newmusic.extra.TO_PATH";
	static final String ACCEPT_HEADER 		= "com.velvinix.mp3bad.newmusic.extra.ACCEPT_HEADER";
	static final String UNACCEPTABLE_MIME_TYPES 
									= "com.velvinix.mp3bad.newmusic.extra.UNACCEPTABLE_MIME_TYPES";
	static final String OVERWRITE 			= "com.velvinix.mp3bad.newmusic.extra.OVERWRITE";
	/**
	 * These three are only written onto outgoing broadcasts, never read from requests.
	 */
	static final String PROGRESS_BYTES 		= "com.velvinix.mp3bad.newmusic.extra.PROGRESS_BYTES";
	static final String TOTAL_BYTES 		= "com.velvinix.mp3bad.newmusic.extra.TOTAL_BYTES";
	static final String ERROR_MESSAGE 		= "com.velvinix.mp3bad.newmusic.extra.ERROR_MESSAGE";
	static final String TIMESTAMP			= "com.velvinix.mp3bad.newmusic.extra.TIMESTAMP";
	
	/**
	 * Names of all broadcast messages sent by FileDownloader
	 */
	static final String DOWNLOADING 		= "com.velvinix.mp3bad.newmusic.FileDownloader"
										    + ".broadcast.DOWNLOADING";
	static final String PROGRESS 			= "com.velvinix.mp3bad.newmusic.FileDownloader"
										    + ".broadcast.PROGRESS";
	static final String DOWNLOADED 			= "com.velvinix.mp3bad.newmusic.FileDownloader"
										    + ".broadcast.DOWNLOADED";

	static final String CANCELLED 			= "com.velvinix.mp3bad.newmusic.FileDownloader"
										    + ".broadcast.CANCELLED";
	static final String ERROR 				= "com.velvinix.mp3bad.newmusic.FileDownloader"
										    + ".broadcast.ERROR";

	/**
	 * Assigned in onCreate, so every broadcast helper depends on onCreate having run first.
	 */
	LocalBroadcastManager broadcastManager;
	/**
	 * These fields are volatile because onStartCommand and onHandleIntent share them across the
	 * main and worker threads.
	 */
	private volatile String downloadUri;
	/**
	 * Timestamp of the request being downloaded; 0 means none was given.
	 */
	private volatile long timestamp;
	/**
	 * Set by onDestroy or a matching cancel, and read by the worker after downloadFile returns.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced for each download, so cancel paths reach only the transfer currently running.
	 */
	volatile BroadcastProgressListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }
    
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Marking both flags lets a running transfer see cancellation when the service is
		// destroyed.
		cancelled = true;
		if (progressListener != null)
			progressListener.cancelled = true;
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null) {
	            if (action.equals(CANCEL_DOWNLOAD_ACTION)) {
	                String fromUri = intent.getStringExtra(FROM_URI);
	                long broadcastTimestamp = intent.getLongExtra(TIMESTAMP, 0L);
	                
	            	// A cancel is ignored if it is older than the running request. For example, a
	            	// cancel stamped 100 against a download stamped 200 fails, but a 0 on either
	            	// side always passes.
	            	boolean timestampValid = broadcastTimestamp == 0L
	                                     	 || timestamp == 0L
	                                     	 || broadcastTimestamp >= timestamp;

	                // A null URI cancels whatever download is running
	                if (fromUri == null
	                	|| fromUri.length() > 0 && fromUri.equals(downloadUri) && timestampValid) {
	                	// An empty fromUri never matches, while a null one cancels even when
	                	// nothing is running, in which case downloadUri may be null.
	                	cancelled = true;
	                	if (progressListener != null)
	                		progressListener.cancelled = true;
	                	broadcastCancelled(downloadUri, intent);
	                	// stopSelf() without a start id stops the service even with other intents
	                	// queued, and this leads to onDestroy.
	                	stopSelf();
	                }
	            }
			}
		}		
		// The base class queues every intent, cancels included, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A cancel was handled in onStartCommand; IntentService queues it here as well.
		if (CANCEL_DOWNLOAD_ACTION.equals(intent.getAction()))
			return;
		// Stored before validation so that a cancel arriving during the transfer can match this
		// URI and timestamp.
		downloadUri = intent.getStringExtra(FROM_URI);
		timestamp = intent.getLongExtra(TIMESTAMP, 0L);
        
        String toPath = intent.getStringExtra(TO_PATH);
        String acceptHeader = intent.getStringExtra(ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes 
        		= intent.getStringArrayListExtra(UNACCEPTABLE_MIME_TYPES);
        boolean overwrite = intent.getBooleanExtra(OVERWRITE, true);
        // With a missing extra, no download starts and only an ERROR broadcast is sent, with
        // FROM_URI possibly null.
        if (downloadUri == null || toPath == null) {
        	String message = getString(R.string.error_invalid_parameters);
        	broadcastError(downloadUri, message, intent);
        	return;
        }
        
    	// Returns null after an IOException has already been broadcast as ERROR, and can throw
    	// IllegalArgumentException if no filename can be guessed.
    	File downloadTo = downloadFile(downloadUri, toPath, acceptHeader, unacceptableMimeTypes,
    									       overwrite, intent);
    	// Cancellation is checked first because downloadFile returns the file even when the
    	// listener stopped the transfer.
    	if (cancelled) {
    		broadcastCancelled(downloadUri, intent);
    	} else if (downloadTo != null)
    		broadcastDownloaded(downloadUri, downloadTo.getAbsolutePath(), intent);
	}
	
	/**
	 * Download a file. 
	 * 
	 * @param fromUri
	 *            The URI to download from.
	 * @param toPath
	 *            The destination path to download to. If this is a directory, a filename will be
	 *            guessed from the URI.
	 * @param acceptHeader
	 *            (Optional) Accept header passed to the downloader.
	 * @param unacceptableMimeTypes
	 *            (Optional) Mime types that are not accepted.
	 * @param overwriteExisting
	 *            If true, downloads file even if the destination already exists.
	 * @return The downloaded file, or null on error.
	 */
	private File downloadFile(String fromUri, String toPath,
						      String acceptHeader, Collection<String> unacceptableMimeTypes,
						      boolean overwriteExisting, Intent intent) 
	{
		if (fromUri == null || toPath == null)
			return null;

		File toFile = new File(toPath);
		// For a directory, the name comes from the URI. For example, "/sdcard/Music" with
		// ".../song.mp3" becomes "/sdcard/Music/song.mp3".
		if (toFile.isDirectory()) {
			String fileName = URLUtil.guessFileName(fromUri, null, null);
			if (fileName == null)
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));

			toFile = new File(toFile, fileName);
		}
		// An existing file counts as success without DOWNLOADING or PROGRESS broadcasts, and the
		// caller still sends DOWNLOADED.
		if (!overwriteExisting && toFile.exists())
			return toFile;

		
		WifiManager wifiManager = (WifiManager)getApplicationContext()
										.getSystemService(Context.WIFI_SERVICE);
		// The lock keeps Wi-Fi fully active during the transfer, and because it is not reference
		// counted, one release frees it.
		WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, 
													   "Andromo-FileDownloader");
		try {
			if (wifiLock != null) {
				wifiLock.setReferenceCounted(false);
				try {
					// A failed acquire is only logged, and the download continues without the
					// lock.
					wifiLock.acquire();
				} catch (UnsupportedOperationException e) {
					// Best attempt to lock
					e.printStackTrace();
				}
			}
			
			String toFilePath = toFile.getAbsolutePath();
			broadcastDownloading(fromUri, toFilePath, intent);
	
			// The listener gets a copy of the request intent so that progress broadcasts carry its
			// extras.
			progressListener = new BroadcastProgressListener(fromUri, new Intent(intent));
	
			Downloader.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressListener);
			return toFile;
		} catch (IOException e) {
			e.printStackTrace();
			String message = e.getMessage();
			broadcastError(fromUri, message, intent);
		} finally {
			// Runs on every exit path, and isHeld skips the release when acquire failed.
			if (wifiLock != null && wifiLock.isHeld())
				wifiLock.release();
		}
		
		return null;
	}
	
	/**
	 * The request extras are copied first, so the FROM_URI set afterwards overrides any copied
	 * value.
	 */
	private void broadcastCancelled(String fromUri, Intent fromIntent) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(CANCELLED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (fromIntent != null)
			broadcastIntent.putExtras(fromIntent);
		broadcastIntent.putExtra(FROM_URI, fromUri);
		broadcastManager.sendBroadcast(broadcastIntent);	
	}

	private void broadcastDownloading(String fromUri, String toPath, Intent fromIntent) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(DOWNLOADING);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (fromIntent != null)
			broadcastIntent.putExtras(fromIntent);
		broadcastIntent.putExtra(FROM_URI, fromUri);
		broadcastIntent.putExtra(TO_PATH, toPath);
		broadcastManager.sendBroadcast(broadcastIntent);	
	}
	
	private void broadcastDownloaded(String fromUri, String toPath, Intent fromIntent) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(DOWNLOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (fromIntent != null)
			broadcastIntent.putExtras(fromIntent);
		broadcastIntent.putExtra(FROM_URI, fromUri);
		broadcastIntent.putExtra(TO_PATH, toPath);
		broadcastManager.sendBroadcast(broadcastIntent);	
	}

	private void broadcastError(String fromUri, String message, Intent fromIntent) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (fromIntent != null)
			broadcastIntent.putExtras(fromIntent);
		broadcastIntent.putExtra(FROM_URI, fromUri);
		broadcastIntent.putExtra(ERROR_MESSAGE, message);
		broadcastManager.sendBroadcast(broadcastIntent);	
	}
	
    private final class BroadcastProgressListener implements Downloader.ProgressListener 
    {
    	private String fromUri;
    	private Intent sourceIntent;
    	/**
    	 * Written from the main thread and read by the worker inside onProgress.
    	 */
    	volatile boolean cancelled;
    	private long totalBytes;
    	
    	BroadcastProgressListener(String fromUri, Intent sourceIntent) {
    		this.fromUri = fromUri;   
    		this.sourceIntent = sourceIntent;
    	}
    	
    	/**
    	 * For example, a 100 MB total gives 5% = 5 MB, while a 10 MB total or an unset total of 0
    	 * falls back to 2 MB.
    	 */
    	@Override
		public final int getChunkSize() {
			// 5% increments, at least 2 MB
    		return Math.max((int)(totalBytes * 0.05), 2048 * 1024);
		}
    	
		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}

		@Override
		public final boolean onProgress(long bytes) {
			// Once cancelled, no further PROGRESS broadcasts are sent.
			if (!cancelled) {
				Intent intent = new Intent();
				intent.setAction(PROGRESS);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				if (sourceIntent != null)
					intent.putExtras(sourceIntent.getExtras());
				intent.putExtra(FROM_URI, fromUri);
				intent.putExtra(PROGRESS_BYTES, bytes);
				intent.putExtra(TOTAL_BYTES, totalBytes);
				broadcastManager.sendBroadcast(intent);
			}
			// Returning true tells Downloader.download that this transfer was cancelled.
			return cancelled;
		}
    }
}
