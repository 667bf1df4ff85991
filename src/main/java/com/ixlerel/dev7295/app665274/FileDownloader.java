package com.ixlerel.dev7295.app665274;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Downloads run one at a time on the IntentService worker thread, while cancel requests arrive in
 * onStartCommand on the main thread. The fields both sides touch are volatile for that reason.
 */
public class FileDownloader extends IntentService{

	
	public FileDownloader(){
		super( "FileDownloader" );
	}


	/**
	 * Downloads the file from the source Uri to the destination path specified in
	 * {@link #onHandleIntent(Intent)}.
	 * 
	 * @param sourceUri
	 *            The source Uri where the file must be downloaded from.
	 * @param destinationPath
	 *            The destination path where this file must be stored. This can be a file or
	 *            directory depending on the path.
	 * @param acceptHeader
	 *            The Accept header containing the mime types accepted.
	 * @param unacceptableMimeTypes
	 *            {@link Collection} of unacceptable mime type strings.
	 * @param overwrite
	 *            Set to <code>true</code> to overwrite file if it already exists,
	 *            <code>false</code> otherwise.
	 * @param originalIntent
	 *            The original intent used to initiate the download.
	 * @return The downloaded file, <code>null</code> if there was an error downloading.
	 */
	private File downloadFile(String sourceUri, String destinationPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent){
		if(sourceUri == null || destinationPath == null){
			return null;
		}

		File destinationFile = new File( destinationPath );
		// A directory destination gets a file name guessed from the URI. A plain file path is used
		// as it is.
		if(destinationFile.isDirectory()){
			String filename = URLUtil.guessFileName( sourceUri, null, null );
			if(filename == null){
				throw new IllegalArgumentException( getString( R.string.unable_to_determine_filename ) );
			}
			destinationFile = new File( destinationFile, filename );
		}
		// With overwrite off, an existing file is returned untouched and later reported as ready,
		// without any DOWNLOADING broadcast.
		if( !overwrite && destinationFile.exists()){
			return destinationFile;
		}

		WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService( Context.WIFI_SERVICE );
		WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-" +  FileDownloader.class.getSimpleName() );
		try {
			if(wifiLock != null){
				// The lock is not reference counted, so the single release in finally frees it.
				// Devices that refuse the lock still download without it.
				wifiLock.setReferenceCounted(false);
				try{
					wifiLock.acquire();
				}
				catch(UnsupportedOperationException e){
					e.printStackTrace();
				}
			}

			String destinationFilePath = destinationFile.getAbsolutePath();

			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction( FILE_DOWNLOADING );
			broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
			// Caller extras go in first, so the URI and resolved absolute path below override any
			// keys of the same name.
			if(originalIntent != null){
				Bundle extras = originalIntent.getExtras();
				if(extras != null){
					broadcastIntent.putExtras( extras );
				}
			}
			broadcastIntent.putExtra( EXTRA_FROM_URI, sourceUri );
			broadcastIntent.putExtra( EXTRA_TO_PATH, destinationFilePath );
			localBroadcastManager.sendBroadcast( broadcastIntent );

			// This is stored in a field before the download starts, so onDestroy and a cancel
			// request can flag the running listener.
			listener = new DownloadProgressListener( sourceUri, new Intent( originalIntent ) );
			FileDownloadTask.download( sourceUri, destinationFile, acceptHeader, unacceptableMimeTypes, listener );

			// This is also reached after a cancel; onHandleIntent checks the cancelled flag before
			// reporting success.
			return destinationFile;
		}
		catch(IOException e){
			e.printStackTrace();
			sendError( sourceUri, e.getMessage(), originalIntent );
		}
		finally{
			// The lock is released only if held, because acquire may have thrown or never run.
			if((wifiLock != null) && wifiLock.isHeld()){
				wifiLock.release();
			}
		}

		return null;
	}


	/**
	 * Encapsulates information on how to report the download progress information to
	 * subscribers.
	 * <p>
	 * 
	 * This listener is responsible for actually sending the progress information to the
	 * subscribers via broadcasts using the {@link FileDownloader#localBroadcastManager}. It also
	 * collects the progress and determines if the download has been cancelled.
	 */
	final class DownloadProgressListener
			implements FileDownloadTask.DownloadListener{

		private String fromUri;
		private Intent originalIntent;
		private long totalBytes;
		/**
		 * This is set from the main thread on cancel or destroy and read during the download's
		 * progress callbacks.
		 */
		volatile boolean cancelled;


		/**
		 * @param fromUri
		 *            The source Uri where the file must be downloaded from.
		 * @param originalIntent
		 *            The original intent used to initiate the download.
		 */
		DownloadProgressListener(String fromUri, Intent originalIntent){
			super();

			this.fromUri = fromUri;
			this.originalIntent = originalIntent;
		}


		@Override
		public final int getBufferSize(){
			// The buffer is 5% of the expected total but never below 2 MiB. For example,
			// 100,000,000 bytes gives a 5,000,000-byte buffer, while 10,000,000 bytes gives
			// 500,000 and is raised to 2,097,152. An unknown total of 0 also yields 2 MiB.
			return Math.max( (int)(this.totalBytes * PREFERRED_READ_BUFFER_CAPACITY_FRACTION), DEFAULT_READ_BUFFER_CAPACITY );
		}


		@Override
		public final void setTotalBytes(long totalBytes){
			this.totalBytes = totalBytes;
		}
		

		@Override
		public final boolean onProgress(long bytes){
			// Once cancelled, no more progress broadcasts go out, and the flag is returned to the
			// download task.
			if( !cancelled ){
				sendProgress( this.fromUri, bytes, this.totalBytes, this.originalIntent );
			}

			return cancelled;
		}
	}
	
	
	/* broadcasting */
	LocalBroadcastManager localBroadcastManager;
	volatile DownloadProgressListener listener;
	private volatile boolean cancelled;
	private volatile String sourceUri;
	private volatile long timestamp;
	
	private static final String ACTION_CANCEL_DOWNLOADING = "com.ixlerel.dev7295.app665274.FileDownloader.action.CANCEL";

	private static final String FILE_DOWNLOADING = "com.ixlerel.dev7295.app665274.FileDownloader.broadcast.DOWNLOADING";
	private static final String FILE_DOWNLOADED = "com.ixlerel.dev7295.app665274.FileDownloader.broadcast.DOWNLOADED";
	private static final String FILE_DOWNLOAD_PROGRESS = "com.ixlerel.dev7295.app665274.FileDownloader.broadcast.PROGRESS";
	private static final String FILE_DOWNLOAD_CANCELLED = "com.ixlerel.dev7295.app665274.FileDownloader.broadcast.CANCELLED";
	private static final String FILE_DOWNLOAD_ERROR = "com.ixlerel.dev7295.app665274.FileDownloader.broadcast.ERROR";

	/* parameters */
	private static final String EXTRA_FROM_URI = "com.ixlerel.dev7295.app665274.extra.FROM_URI";
	private static final String EXTRA_TO_PATH = "com.ixlerel.dev7295.app665274.extra.TO_PATH";
	private static final String EXTRA_ACCEPT_HEADER = "com.ixlerel.dev7295.app665274.extra.ACCEPT_HEADER";
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.ixlerel.dev7295.app665274.extra.UNACCEPTABLE_MIME_TYPES";
	private static final String EXTRA_OVERWRITE = "com.ixlerel.dev7295.app665274.extra.OVERWRITE";
	private static final String EXTRA_PROGRESS_BYTES = "com.ixlerel.dev7295.app665274.extra.PROGRESS_BYTES";
	private static final String EXTRA_TOTAL_BYTES = "com.ixlerel.dev7295.app665274.extra.TOTAL_BYTES";
	private static final String EXTRA_TIMESTAMP = "com.ixlerel.dev7295.app665274.extra.TIMESTAMP";
	private static final String EXTRA_ERROR_MESSAGE = "com.ixlerel.dev7295.app665274.extra.ERROR_MESSAGE";

	/**
	 * 2 MiB, the floor for the read buffer size.
	 */
	private static final int DEFAULT_READ_BUFFER_CAPACITY = 1024 * 1024 * 2;
	private static final double PREFERRED_READ_BUFFER_CAPACITY_FRACTION = 0.05d; // 5% (Preferred buffer size in bytes will be 5% of the total data expected)
	
	
	/**
	 * send a broadcast notifying the downloaded file
	 */
	private void sendFileReady(String uri, String path, Intent intent){
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction( FILE_DOWNLOADED );
		broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
		if(intent != null){
			Bundle extras = intent.getExtras();
			if(extras != null){
				broadcastIntent.putExtras( extras );
			}
		}
		broadcastIntent.putExtra( EXTRA_FROM_URI, uri );
		broadcastIntent.putExtra( EXTRA_TO_PATH, path );
		localBroadcastManager.sendBroadcast( broadcastIntent );
	}


	/**
	 * send a broadcast when download has been cancelled
	 */
	private void sendCancelled(String uri, Intent intent){
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction( FILE_DOWNLOAD_CANCELLED );
		broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
		if(intent != null){
			Bundle extras = intent.getExtras();
			if(extras != null){
				broadcastIntent.putExtras( extras );
			}
		}
		broadcastIntent.putExtra( EXTRA_FROM_URI, uri );
		localBroadcastManager.sendBroadcast( broadcastIntent );
	}


	/**
	 * send a broadcast for download progress
	 */
	private void sendProgress(String uri, long progressBytes, long totalBytes, Intent intent){
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction( FILE_DOWNLOAD_PROGRESS );
		broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
		if(intent != null){
			Bundle extras = intent.getExtras();
			if(extras != null){
				broadcastIntent.putExtras( extras );
			}
		}
		broadcastIntent.putExtra( EXTRA_FROM_URI, uri );
		broadcastIntent.putExtra( EXTRA_PROGRESS_BYTES, progressBytes );
		broadcastIntent.putExtra( EXTRA_TOTAL_BYTES, totalBytes );
		localBroadcastManager.sendBroadcast( broadcastIntent );
	}


	/**
	 * send a broadcast with error message
	 */
	private void sendError(String uri, String error, Intent intent){
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction( FILE_DOWNLOAD_ERROR );
		broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
		if(intent != null){
			Bundle extras = intent.getExtras();
			if(extras != null){
				broadcastIntent.putExtras( extras );
			}
		}
		broadcastIntent.putExtra( EXTRA_FROM_URI, uri );
		broadcastIntent.putExtra( EXTRA_ERROR_MESSAGE, error );
		localBroadcastManager.sendBroadcast( broadcastIntent );
	}
	

	@Override
	public void onCreate(){
		super.onCreate();
		// This must be set before any broadcast, because every send method uses it without a null
		// check.
		localBroadcastManager = LocalBroadcastManager.getInstance( this );
	}
	
	
	@Override
	public void onDestroy(){
		// Flags both the service and the running listener, so the download's progress callback
		// sees the cancel.
		cancelled = true;
		if( listener != null ){
			listener.cancelled = true;
		}
		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent){
		// A cancel request was handled in onStartCommand.
		if(ACTION_CANCEL_DOWNLOADING.equals( intent.getAction() )){
			return;
		}
		// These are kept in fields so a cancel request can be matched against the download that is
		// now running.
		sourceUri = intent.getStringExtra( EXTRA_FROM_URI );
		timestamp = intent.getLongExtra( EXTRA_TIMESTAMP, 0 );
		String destinationPath = intent.getStringExtra( EXTRA_TO_PATH );
		String acceptHeader = intent.getStringExtra( EXTRA_ACCEPT_HEADER );
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra( EXTRA_UNACCEPTABLE_MIME_TYPES );
		// Overwrite defaults to true when the extra is absent.
		boolean overwrite = intent.getBooleanExtra( EXTRA_OVERWRITE, true );

		if((sourceUri != null) && (destinationPath != null)){
			File downloadedFile = downloadFile( sourceUri, destinationPath, acceptHeader, unacceptableMimeTypes, overwrite, intent );
			// Cancellation wins: a cancelled download is never reported as ready, even if a file
			// was returned.
			if(cancelled){
				sendCancelled( sourceUri, intent );
			}
			else{
				// A null result here means an IOException was already reported through sendError.
				if(downloadedFile != null){
					sendFileReady( sourceUri, downloadedFile.getAbsolutePath(), intent );
				}
			}
		}
		else{
			// sourceUri may be null here, so the error broadcast can carry a null URI.
			sendError( sourceUri, getString( R.string.error_invalid_parameters ), intent );
		}
	}

	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		if(intent != null){
			String action = intent.getAction();
			// Cancel requests are handled here on the main thread, because onHandleIntent is busy
			// with the running download.
			if((action != null) && action.equals( ACTION_CANCEL_DOWNLOADING )){
				String fromUri = intent.getStringExtra( EXTRA_FROM_URI );
				long timestamp = intent.getLongExtra( EXTRA_TIMESTAMP, 0 );
				
				// a cancel request older than the current download is ignored
				boolean isMatchingTimestamp = true;
				// A timestamp of 0 on either side skips this check.
				if( (timestamp != 0) && (this.timestamp != 0) && (timestamp < this.timestamp) ){
					isMatchingTimestamp = false;
				}

				// without a source Uri every download is cancelled
				if( (fromUri == null) || (fromUri.length() > 0 && fromUri.equals( this.sourceUri ) && isMatchingTimestamp) ){
					cancelled = true;
					if( listener != null ){
						listener.cancelled = true;
					}
					// This reports the current download's URI, not the request's, so a cancel with
					// no URI still names what was stopped.
					sendCancelled( this.sourceUri, intent );
					stopSelf();
				}
			}
		}
		
		return super.onStartCommand( intent, flags, startId );
	}

}
