package com.ralvavan.zip;

import android.content.Context;

import com.ralvavan.tasks.SimpleProgress;
import com.ralvavan.tasks.Task;
import com.ralvavan.utils.FileUtils;
import com.ralvavan.utils.R;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Unpacks the zip file _zipPath into the folder _destDir (made if missing) and returns _destDir. With _deleteZip the zip is
 * deleted once unpacked. Progress is the share of entries written. A cancelled or failed unzip deletes the folder again if
 * this task made it, so a half-unpacked folder is never taken for a readable issue.
 */
public class UnzipTask extends Task<Object, SimpleProgress, String> {
	protected Context _context;
	protected String _zipPath;
	protected String _destDir;
	protected boolean _deleteZip;
	
	public UnzipTask(Context context, String zipPath, String destDir, boolean deleteZip) {
		super(false, false);
		
		_context = context.getApplicationContext();
		_zipPath = zipPath;
		_destDir = destDir;
		_deleteZip = deleteZip;
	}
	
	@Override
	protected String process(Object input) throws Exception {
		File destDir = new File(_destDir);
		boolean madeDestDir = !destDir.exists();
		String label = _context.getString(R.string.unzip_task_label_unzipping);
		
		boolean unpacked = false;
		
		try (ZipFile zipFile = new ZipFile(_zipPath)) {
			int count = zipFile.size(), index = 0, published = -1;
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			destDir.mkdirs();
			String destPath = destDir.getCanonicalPath() + File.separator;
			
			while (!isCancelled() && entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File file = new File(destDir, entry.getName());
				if (!(file.getCanonicalPath() + File.separator).startsWith(destPath)) {
					throw new IOException("Zip entry outside target folder: " + entry.getName());
				}
				
				if (entry.isDirectory()) {
					file.mkdirs();
				}
				else {
					file.getParentFile().mkdirs();
					try (InputStream in = zipFile.getInputStream(entry); OutputStream out = new FileOutputStream(file)) {
						IOUtils.copy(in, out);
					}
				}
				
				int progress = ++index * 100 / count;
				if (progress != published) {
					publishProgress(new SimpleProgress(label, entry.getName(), published = progress));
				}
			}
			unpacked = !isCancelled();
		}
		finally {
			if (!unpacked && madeDestDir) {
				FileUtils.deleteDirectory(_destDir);
			}
		}
		
		if (unpacked && _deleteZip) {
			new File(_zipPath).delete();
		}
		
		return _destDir;
	}
}
