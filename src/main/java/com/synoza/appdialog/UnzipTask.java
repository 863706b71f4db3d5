package com.synoza.appdialog;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.synoza.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Applies the packages ZipDownloadTask left in the download folder: unpacks full.zip, then
 * incremental.zip, into the app folder and deletes them. The result reaches handler as msg.what,
 * with the codes of ZipDownloadTask (DOWNLOAD_OK, DOWNLOAD_NO_SPACE, DOWNLOAD_ERROR when there is
 * no package); any other code means unpacking failed.
 */
public class UnzipTask implements Runnable {
	public final static int UNZIP_FAILED = 4;

	private final String logTag = this.getClass().getName();

	private AppdialogApplication app;
	private Handler handler;
	private String url;
	private final List<String> unpackedFiles = new ArrayList<>();

	/**
	 * @param url the URL the package was downloaded from; null when the app checks at start for a
	 *            package that was downloaded but not applied
	 */
	public void configure(AppdialogApplication app, Handler handler, String url)
	{
		this.app = app;
		this.handler = handler;
		this.url = url;
	}

	/** Whether the package just applied held a file of this name. */
	public boolean isTargetFile(String fileName)
	{
		for (String name : unpackedFiles) {
			if (name.equals(fileName) || name.endsWith("/" + fileName)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void run() {
		FileUtil files = app.getOperationFileHelper();
		int result = ZipDownloadTask.DOWNLOAD_ERROR;
		for (String name : new String[] {"full.zip", "incremental.zip"}) {
			File zipFile = new File(files.getDownloadDir(), name);
			if (!zipFile.exists()) {
				continue;
			}
			if (files.getAvailableSpace() < zipFile.length()) {
				result = ZipDownloadTask.DOWNLOAD_NO_SPACE;
				break;
			}
			try {
				unpackedFiles.addAll(FileUtil.unzip(zipFile, files.getAppDir()));
				result = ZipDownloadTask.DOWNLOAD_OK;
			} catch (IOException e) {
				Log.w(logTag, "Could not unpack " + zipFile + " from " + url + ": " + e.getLocalizedMessage());
				result = UNZIP_FAILED;
				break;
			}
		}
		if (result == ZipDownloadTask.DOWNLOAD_OK) {
			files.markUnzipped();
		}
		Message msg = new Message();
		msg.what = result;
		handler.sendMessage(msg);
	}
}
