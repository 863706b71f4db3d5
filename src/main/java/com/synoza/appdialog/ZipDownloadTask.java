/*
 * Runnable that downloads a full or incremental update archive described by a DownloadInfo, checks
 * its SHA-1 and reports the outcome to a Handler. configure sets the application object, handler
 * and download description and resets progress; it must precede run. run resolves a relative URL
 * against the application's base URL and rejects unknown types. downloadFile then streams the body
 * into a .part file, hashes it and posts DOWNLOAD_PROGRESS messages, and getProgress exposes the
 * last percentage. On success run renames the part file to full.zip or incremental.zip in the
 * download directory and checks it against the maximum download size before sending DOWNLOAD_OK.
 */
package com.synoza.appdialog;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.synoza.util.DownloadInfo;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;

public class ZipDownloadTask implements Runnable {
	
	private final String logTag = this.getClass().getName();
	
	private AppdialogApplication app;
	private DownloadInfo downloadInfo;
	private Handler handler;
	private int progress;
		
    /**
     * Message.what values posted to the handler; run also posts the bare value 6 when the server
     * answers 404.
     */
    public final static int DOWNLOAD_OK = 0;
    public final static int DOWNLOAD_NO_SPACE = 1;
    public final static int DOWNLOAD_PROGRESS = 2;
    public final static int DOWNLOAD_ERROR = 3;
    
	/**
	 * Download file from HTTP
	 * 
	 * @param String sUrl URL to file
	 * @param File tmpFile  Filehandler for target file
	 *
	 * @return Download result code
	 */	
	private int downloadFile(File tmpFile, String sUrl)
	{
		
		
		try{
			//set Size beforehand
			long downloadSize = downloadInfo.getSize();
			
			HttpURLConnection conn = (HttpURLConnection)new URL(sUrl).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(120000);
			// Reading the response code sends the GET; a 404 maps to 6, and every other code
			// except 200 maps to 2.
			if (conn.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND)
			{
				Log.d(this.logTag, "got 404 from http for "+sUrl);
				conn.disconnect();
				return 6;
			}
			else if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				Log.d(this.logTag, "got non-200 from http for "+sUrl+": " + conn.getResponseCode());
				conn.disconnect();
				return 2;
			}
			
	        InputStream input = new BufferedInputStream(conn.getInputStream(), 10240);
	        if (!tmpFile.exists()) {
	        	tmpFile.createNewFile();
	        }
	        FileOutputStream output = new FileOutputStream(tmpFile, false);

	        // The digest is fed exactly the bytes written to the file, so the hash covers the file
	        // as stored.
	        MessageDigest m = MessageDigest.getInstance("SHA-1");

	        
	        byte data[] = new byte[4096];
	        int total = 0;
	        int count;
	        while ((count = input.read(data)) != -1) {
	            total += count;
	           
	            output.write(data, 0, count);
	            m.update(data, 0, count);
	            //update progress bar
	            int newProgress = (int) (((float)total/(float)downloadSize) * 100);
	            if (newProgress != progress)
	            {
	            	progress = newProgress;
	            	Message msg = new Message();
	            	msg.what = DOWNLOAD_PROGRESS;
	            	this.handler.sendMessage(msg);
	            }
	        }
	        conn.disconnect();
	        input.close();
	        output.close();
	        
	    	byte[] sha1hash = m.digest();
	    	String sha1sum = app.getOperationFileHelper().toHex(sha1hash);
	    	
	    	int compRes = app.getOperationFileHelper().compareHash(downloadInfo.getSha1(), sha1sum);
	    	
	    	Log.d(logTag, "downloading sha1 "+ sha1sum + " original sha1: "+ downloadInfo.getSha1());
	    	// A matching hash returns 1; if DownloadInfo has no SHA-1, the check is skipped and
	    	// the download is accepted. A mismatch returns 4.
	    	if (compRes == 0 || (downloadInfo.getSha1() == null || downloadInfo.getSha1().equals("")))
	    	{
	    	Log.d(this.logTag, "downloading finish");
	    		return 1;
	    	}
	    	else
	    	{
	    		Log.d(logTag, "downloading sha1 "+ sha1sum + " original sha1: "+ downloadInfo.getSha1());
	    		return 4;
	    	}
	        
		}catch (MalformedURLException e) {
			e.printStackTrace();
			return 3;
		}catch(Exception e){
			e.printStackTrace();
			return 2;
		}

	}
	
	/**
	 * Returns the last percentage posted by downloadFile, which is 0 right after configure.
	 */
	public int getProgress()
	{
		return progress;
	}
	/**
	 * Configure task
	 */		
	public void configure(AppdialogApplication app, Handler handler, DownloadInfo downloadInfo)
	{
		this.app = app;
		this.handler = handler;
		this.downloadInfo = downloadInfo;
		this.progress = 0;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		
		// A URL that does not start with http is treated as a path and appended to the base URL,
		// so /files/full.zip becomes the base followed by that path.
		String strUrl = downloadInfo.getDownloadUrl();
		String type = downloadInfo.getType();
		
		//разбираемся с тем, что у нас в урле, и кидаем его относительно базового адреса (если это надо).
		if (strUrl == null || !strUrl.startsWith("http"))       // надо отталкиваться от базового адреса сервера
		{
			if (app != null)
				strUrl = app.getBaseUrl() + strUrl;
			else
				strUrl = "https://sync.appdialog.de" + strUrl;
		}
		// Only the types full and incremental are accepted; anything else ends the task with
		// DOWNLOAD_ERROR before any directory or file is touched.
		if (type == null || (!type.equals("full") && !type.equals("incremental")))
		{
			Message msg = new Message();
	    	msg.what = DOWNLOAD_ERROR;
	    	this.handler.sendMessage(msg);
	    	return;
		}
		
		//create dirs
		app.getOperationFileHelper().ensureDirs();
		
        //this filename is for downloading process
		File tmpFile = new File( app.getOperationFileHelper().getDownloadDir(),
				((type.equals("full"))?("full.zip"):("incremental.zip")) + ".part");
		
		// this is final path
		File destFile = new File( app.getOperationFileHelper().getDownloadDir(),
				((type.equals("full"))?("full.zip"):("incremental.zip")) );
		
		Log.d(logTag, "save zip file to: " + tmpFile.toString());
		
		int result = this.downloadFile( tmpFile, strUrl);
		
		if (result == 1)
		{
			// renameTo can fail; the size check then still runs on the .part file, so an oversized
			// download is reported as DOWNLOAD_NO_SPACE ahead of the rename failure.
			boolean destSet = tmpFile.renameTo(destFile);
			File zipFile = destSet ? destFile : tmpFile;
			Log.d(this.logTag, "zip file size: " + zipFile.length());
		
			if (zipFile.length() > app.getMaxDownloadSize())
			{
				Message msg = new Message();
				msg.what = DOWNLOAD_NO_SPACE;
				this.handler.sendMessage(msg);
			}
			else if (!destSet)
			{
				Log.w(this.logTag, "Could not rename zip file " + tmpFile.toString() +
						" to " + destFile.toString());
				Message msg = new Message();
				msg.what = DOWNLOAD_ERROR;
				this.handler.sendMessage(msg);
			}
			else
			{
				Message msg = new Message();
				msg.what = DOWNLOAD_OK;
				this.handler.sendMessage(msg);   // надо сигналить наружу что закончили!!!!!
			}
		}
		else if (result == 6)
		{
			// The 404 code from downloadFile is passed on unchanged as what 6, apart from the
			// DOWNLOAD_ constants.
			Message msg = new Message();
	    	msg.what = 6;
	    	this.handler.sendMessage(msg);
		}
		else
		{
			Message msg = new Message();
	    	msg.what = DOWNLOAD_ERROR;
	    	this.handler.sendMessage(msg);
		}
    	
	}
	
}
