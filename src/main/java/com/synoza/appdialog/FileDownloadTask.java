/*
 * Runnable that asks the sync server for one named file, stores the reply under the app's
 * directories and reports the outcome to a Handler via Message.what. configure supplies the
 * application object, handler and requested name, and it must precede run. run posts a
 * form-encoded request that may carry a nonce taken from the application and a one-time password.
 * It then takes the target file name from the Content-Disposition header, saves any nonces the
 * server returns in Set-Cookie, and streams the body to disk. Zip archives go to the download
 * directory, are checked, unpacked into the app directory and deleted; other files are written
 * straight into the app directory.
 */
package com.synoza.appdialog;

import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.synoza.util.AppPreferences;
import com.synoza.util.FileUtil;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class FileDownloadTask implements Runnable{
	
	private final String logTag = this.getClass().getName();

	private Handler handler;
	private AppdialogApplication app;

	//Members
	private String fileName = null;
	
	
	/**
	 * Values placed in Message.what for the receiving Handler.
	 */
	public final static int RESULT_ERROR = 99;
	public final static int RESULT_HTTP_NOT_FOUND = 98;
	public final static int RESULT_OK = 1;
	
	/**
	 * Configure task
	 */		
	public void configure(AppdialogApplication app, Handler handler, String fileName)
	{
		this.handler = handler;
		this.app = app;
		this.fileName = fileName;
	}

	@Override
	public void run(){


		
		try{
			
			if (this.app == null)
				Log.w(this.logTag,"LazyLoad with empty appdialogApplication");
			
			String strUrl = (app != null)?app.getSyncUrl():"https://sync.appdialog.de/app/app.php";
			
			java.net.URL url = new java.net.URL(strUrl);
			boolean useSSL = false; 
			if (strUrl != null && strUrl.substring(0,8).equals("https://"))
						useSSL = true; 
						
			HttpURLConnection conn;
			if (useSSL)
			{
				 conn = (HttpsURLConnection)url.openConnection();
			}
			else 
			{
			    conn = (HttpURLConnection)url.openConnection();			
			}

			//set timeouts - 15 seconds for connect, 2 minutes for read
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(120000);

			conn.setRequestMethod("POST");
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setInstanceFollowRedirects(false);
			
			Uri.Builder builder = new Uri.Builder()
					.appendQueryParameter("action", "file");
			builder.appendQueryParameter("app", this.app.getAppConfig().getAppId());
			builder.appendQueryParameter("uuid", this.app.getAppConfig().getUuid());
		    builder.appendQueryParameter("app_version", "7.4");
		    builder.appendQueryParameter("os_version", AppPreferences.VALUE_OS_VERSION);
		    builder.appendQueryParameter("os_lang", Locale.getDefault().getLanguage());
		    builder.appendQueryParameter("name", this.fileName);
		    
	          //see if we know any nonce
	           String nonce = this.app.popNonce();
	           // A nonce is attached only when popNonce returns a non-empty value; the Set-Cookie
	           // handling further down passes new nonces back through saveNonces.
	           if (nonce != null && !nonce.equals(""))
	           {	 
	               builder.appendQueryParameter("nonce", nonce);               
	           }
	           
	       	// The otp parameter is added only when a secret is configured; without one the request
	       	// goes out with no password.
	       	if (app != null && app.getAppConfig() != null && app.getAppConfig().getOtpSecret() != null)
           	{      	
           	builder.appendQueryParameter("otp", ""+ this.app.getTotpGenerator().getTotpPassword(this.app.getAppConfig().getOtpSecret()));
           	}

			String query = builder.build().getEncodedQuery();

			OutputStream os = conn.getOutputStream();
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os,"UTF-8"));
			writer.write(query);
			writer.flush();
			writer.close();
			os.close();

			conn.connect();
			
			if (conn.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND)
			{
				conn.disconnect();
				Log.d(this.logTag, "got 404 from http");
				Message msg = new Message();
		    	msg.what = RESULT_HTTP_NOT_FOUND;
		    	this.handler.sendMessage(msg);
			}
			else 
			{
			
			String contentDisposition = conn.getHeaderField("Content-Disposition");
			String fileName = null;
			// indexOf must be greater than zero, so a header whose text begins with filename= is
			// not used, and no file is written.
			if (contentDisposition != null && contentDisposition.indexOf("filename=") > 0)
			{
				// The offset 9 is the length of filename=, so the name starts right after the
				// equals sign; attachment; filename=data.zip yields data.zip, and getName then
				// strips any path, so dir/data.zip also becomes data.zip.
				fileName = contentDisposition.substring(contentDisposition.indexOf("filename=")+9);
				//keep the file inside the target directory
				fileName = new File(fileName).getName();
			}
			
		    //pick up nonces from the cookies
		      if (this.app != null)
		      {
		      Map<String, List<String>> headers = conn.getHeaderFields()	;			  			  
			  if (headers.containsKey("Set-Cookie"))
			  {
				 List<String> cookies = headers.get("Set-Cookie");
				 for (String cookie:cookies)
				 {
					 // Only cookies whose text begins with nonces= are used; the value runs up to
					 // the first semicolon and is URL-decoded, so nonces=a%2Cb; Path=/ gives a,b
					 // for saveNonces.
					 if (cookie.indexOf("nonces=") == 0)
					 {
						 String value = cookie.substring(7);
						if (value.contains(";")) {
							value = value.substring(0, value.indexOf(";"));
						}
						 value = URLDecoder.decode( value, "UTF-8");
						 this.app.saveNonces(value);
					 }
				 }				  
			  }
		      }
			
			// Without a file name from the header nothing is written, yet the task still reaches
			// the RESULT_OK message below.
			if (fileName != null)
			{
			
			
			// getContentLength returns -1 when the server sends no length, which switches off the
			// length check further down.
			int fileLen = conn.getContentLength();
			
			
			File destFile;
			// The test is indexOf greater than zero, so any name containing .zip after its first
			// character is treated as an archive.
			if (fileName.indexOf(".zip") > 0 )
			{
				destFile = new File( this.app.getOperationFileHelper().getDownloadDir(), fileName);
			}
			else
				destFile = new File( this.app.getOperationFileHelper().getAppDir(), fileName);			
			
	        InputStream input = new BufferedInputStream(conn.getInputStream(), 10240);
	        if (!destFile.exists()) {
	        	destFile.createNewFile();
	        }
	        // Passing false means an existing file is truncated, not appended to; the body is then
	        // copied in 4096-byte chunks.
	        FileOutputStream output = new FileOutputStream(destFile, false);
	        byte data[] = new byte[4096];
	        int count;
	        while ((count = input.read(data)) != -1) {
	            output.write(data, 0, count);
	         
	        }
	        conn.disconnect();
	        input.close();
	        output.close();
	        
	    	Log.d(this.logTag, "downloading finish");
	    	// Both limits are checked only after the whole body is on disk; a failing file is
	    	// deleted and reported as RESULT_ERROR. The length check applies only to a positive
	    	// declared length, so a declared 5000 with 4096 bytes written fails.
	    	if (destFile.length() > this.app.getMaxDownloadSize())
	    	{
					destFile.delete();
					Message msg = new Message();
					msg.what = RESULT_ERROR;
					this.handler.sendMessage(msg);
					return;
	    	}
	    	else if (fileLen > 0 && destFile.length() != fileLen)
	    	{
				destFile.delete();
				Message msg = new Message();
				msg.what = RESULT_ERROR;
				this.handler.sendMessage(msg);
				return;
	    		
	    	}
	    	
	    	if (fileName.indexOf(".zip") >  0 )
	    	{ //unzip and unlink
    	      // The archive is unpacked into the app directory and then removed, so only the
    	      // extracted files remain.
    	      FileUtil.unzip(destFile, this.app.getOperationFileHelper().getAppDir());
    	      destFile.delete();
	    	}
			}
			
			
			Message msg = new Message();
			msg.what = RESULT_OK;
			this.handler.sendMessage(msg);
			}//else not 404
		}catch(Exception e){
			Message msg = new Message();
    		msg.what = RESULT_ERROR;
    		Log.w(this.logTag, "got error in callserver: " + e.getLocalizedMessage());
    		this.handler.sendMessage(msg);
    		// Besides the handler message, the full stack trace goes to the application's error
    		// reporter when one is set.
    		if(this.app != null && this.app.errorReporter != null )
    	    {
       		  StringWriter stWriter = new StringWriter();
       		  e.printStackTrace(new PrintWriter(stWriter));
       		  String stackTrace = stWriter.toString();			                
       		  this.app.errorReporter.report("XML error " + stackTrace);        	     
    	    }
		}
	}

}
