/*
 * Downloads a URL to a file path and reports progress while doing so. It first takes the
 * connection types available on the device and keeps only the allowed ones. Then it issues an HTTP
 * GET with Apache HttpClient and checks free external storage against the announced length. It
 * streams the body to the destination and publishes progress at most every two percentage points.
 * Failures are mapped to specific exceptions, and a partial file is deleted on cancellation. The
 * result is a one-element array holding the destination path.
 */
package com.ralvavan.utils.web;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.util.Log;

import com.ralvavan.exceptions.DownloadFailedException;
import com.ralvavan.exceptions.ConnectionTypeNotAllowedException;
import com.ralvavan.exceptions.NoNetworkException;
import com.ralvavan.exceptions.NotEnoughSpaceException;
import com.ralvavan.tasks.Debug;
import com.ralvavan.tasks.SimpleProgress;
import com.ralvavan.tasks.Task;
import com.ralvavan.utils.FileUtils;
import com.ralvavan.utils.R;
import com.ralvavan.utils.net.ConnectionType;
import com.ralvavan.utils.net.NetworkUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.MalformedURLException;
import java.util.EnumSet;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class DownloadUrlTask extends Task<String, SimpleProgress, String[]> {
	/** The default buffer size to use. */
	private static final int DEFAULT_BUFFER_SIZE = 1024 * 4;
	
	/**
	 * Free bytes are the available block count times the block size, both cast to long before
	 * multiplying so large cards don't overflow int. The test is strict, and an unknown length of
	 * -1 passes whenever free space is zero or more.
	 */
	public boolean isSpaceSDCardAvailable(long fileSize) {
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		long availableBytesTemp = (long) stat.getAvailableBlocks() * (long) stat.getBlockSize();
		return availableBytesTemp > fileSize;
	}
	
    protected String _url;
    protected String _destPath;
    protected Context _context;
    /**
     * Default allowed set; the four-argument constructor replaces it entirely.
     */
    protected EnumSet<ConnectionType> _type = EnumSet.of(ConnectionType.WIFI, ConnectionType.MOBILE, ConnectionType.ETHERNET, ConnectionType.WIMAX);
    
	public DownloadUrlTask(Context context, String url, String destPath) throws MalformedURLException {
		super(false, false);
		
		_url = url;
		_destPath = destPath;
		// Keeps the application context rather than the caller's, so the task doesn't hold on to a
		// shorter-lived context.
		_context = context.getApplicationContext();
		
	}
	
	public DownloadUrlTask(Context context, String url, String destPath, EnumSet<ConnectionType> type) throws MalformedURLException {
		super(false, false);
		
		_url = url;
		_destPath = destPath;
		_context = context.getApplicationContext();
		_type = type;
	}
	
	@Override
	protected String[] process(String w_UrlParameters)
			throws Exception {
		long startLoadTime = SystemClock.uptimeMillis();
		EnumSet<ConnectionType> connectionEnumSet = NetworkUtils.getAvailableConnection(_context);
		
		if (connectionEnumSet.size() == 0) {
			throw new NoNetworkException(_context);
		}
		
		// Intersects the available types with the allowed ones, e.g. available {WIFI} and allowed
		// {MOBILE} leaves nothing, giving ConnectionTypeNotAllowedException.
		connectionEnumSet.retainAll(_type);
		
		if (connectionEnumSet.size() == 0) {
			throw new ConnectionTypeNotAllowedException(_context);
		}
		
		BufferedOutputStream out = null;
		int resultCode = -1;
		HttpGet httpget = null;
		
		try {
			// Send the request
			HttpClient httpclient = new DefaultHttpClient();
			httpget = new HttpGet(_url);
			HttpResponse response = httpclient.execute(httpget);
			HttpEntity resEntity = response.getEntity();
			resultCode = response.getStatusLine().getStatusCode();
			
			// This generic exception is caught below and replaced, so callers see an HTTP error
			// message or a mapped exception instead.
			if (resEntity == null || resultCode != 200) {
				throw new Exception(_context.getString(R.string.download_error) + " " + _url);
			}
			
			long length = resEntity.getContentLength();
			
			if (!isSpaceSDCardAvailable(length)) {
				Log.w("DownloadTask", " Memory fulled for downloaded file (" + length / 1024 / 1024 + " mo)");

				throw new NotEnoughSpaceException(_context);
			}
			
			// A content length of -1 means the server gave no length, so progress cannot be shown
			// as a percentage.
			_isIndeterminateProgress = (length == -1);
			
			// Get the response
			BufferedInputStream rd = new BufferedInputStream(resEntity.getContent());
			out = new BufferedOutputStream(new FileOutputStream(_destPath));
			byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
			int n;
			long total = 0;
			float percentCompleted = 0;
			
			publishProgress(new SimpleProgress(_context.getString(R.string.download_task_label_downloading), "", 0));
			
			// Cancellation is checked before each read, and the loop ends when read returns -1 at
			// end of stream.
			while (!isCancelled() && (n = rd.read(buffer)) > 0) {
				out.write(buffer, 0, n);
				total += n;
				
				if (length != -1) {
					float realPercent = (((float) total) / ((float) length)) * 100;
					
					// Throttles updates: with length 1,000,000, reaching total 20,000 gives 2.0%
					// and publishes, and the next update needs at least 4.0%.
					if (realPercent >= (percentCompleted + 2)) {
						percentCompleted = realPercent;
						String message = FileUtils.byteCountToDisplaySize(total) + " / " + FileUtils.byteCountToDisplaySize(length);
						publishProgress(new SimpleProgress(_context.getString(R.string.download_task_label_downloading), message, (int) percentCompleted));
					}
				}
			}
			
			_isIndeterminateProgress = false;
			
			if (!isCancelled()) {
				publishProgress(new SimpleProgress(_context.getString(R.string.download_task_label_download_finished), "", 100));
			}
		}
		catch (Exception exp) {
			// Rethrown unchanged so the space check above isn't remapped by the rules below.
			if (exp instanceof NotEnoughSpaceException) {
				throw exp;
			}
			String message = _context.getString(R.string.download_error);
			
			StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
            long availableBytesTemp = (long) stat.getAvailableBlocks() * (long) stat.getBlockSize();
			
			// Every other exception from the try block is replaced here. Statuses 300 to 600 are
			// reported with their code. Otherwise the choice depends on free space, with 5 MiB as the threshold, and
			// on whether the message mentions "Memory".
			if (resultCode >= 300 && resultCode <= 600) {
				message += "\nHTTP Response Error : " + resultCode;
				exp.printStackTrace();
				throw new Exception(message);
			}
			else {
				
				// For example, with 3 MiB free any non-HTTP failure becomes
				// NotEnoughSpaceException, as does a message containing "Memory" at any free
				// space.
				if (availableBytesTemp >= 5242880 && (exp.getMessage() == null || !exp.getMessage().contains("Memory"))) {
					throw new DownloadFailedException(_context);
				}
				else {
					throw new NotEnoughSpaceException(_context);
				}
			}
		}
		finally {
			if (out != null) {
				try {
					out.close();
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			// Aborting the request releases the connection whether the download finished, failed
			// or was cancelled.
			if (httpget != null) {
				try {
					httpget.abort();
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			// Only a cancelled download removes the destination file.
			if (isCancelled()) {
				File fileToDelete = new File(_destPath);
				fileToDelete.delete();
			}
			
			_isIndeterminateProgress = false;
		}
		
		long endLoadTime = SystemClock.uptimeMillis();
		
		if (Debug.LOGENABLED) {
			// Elapsed uptime in seconds, e.g. 2500 ms logs 2.5.
			Log.e("DownloadUrlTask", "Time : " + (float) (endLoadTime - startLoadTime)/1000);
		}
		
		return new String[] { _destPath };
	}
	
	@Override
	public String toString() {
		return ("[downloadUrlTask url:" + _url + " destPath:" + _destPath + " id:" + getId() + " + tag:" + getTag() + "]");
	}
}
