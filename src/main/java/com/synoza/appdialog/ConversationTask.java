/*
 * Runnable that posts a read request for one conversation to the sync server and reports the
 * outcome to a Handler as a Message whose what field is one of the RESULT_ constants. configure
 * must be called before run, because run reads the handler, context and conversation that
 * configure stores. run loads the AppConfig from the app directory and derives the server URL from
 * it with buildServerUrl. It then sends a form-encoded POST carrying the app identity, a
 * time-based one-time password and a JSON params object. A 404 yields RESULT_HTTP_NOT_FOUND, a
 * body of <SUCCESS/> or <IGNORE/> yields RESULT_OK, and any other body or any exception yields
 * RESULT_ERROR.
 */
package com.synoza.appdialog;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.synoza.util.AppConfig;
import com.synoza.util.AppPreferences;
import com.synoza.util.FileUtil;

import com.warrenstrange.googleauth.GoogleAuthenticator;

import java.io.BufferedWriter;
import java.io.File;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class ConversationTask implements Runnable{
	
	private final String logTag = this.getClass().getName();

	private Handler handler;
	private Context context;

	//Members
	private String conversation = null;
	
	
	/**
	 * Values placed in Message.what; the receiving Handler can tell the outcomes apart only by
	 * these numbers.
	 */
	public final static int RESULT_ERROR = 99;
	public final static int RESULT_HTTP_NOT_FOUND = 98;
	public final static int RESULT_OK = 1;
	
	/**
	 * Build sync URL
	 * @param AppConfig appConfig
	 */
	public String buildServerUrl(AppConfig appConfig)
	{
		// All four parts must be non-null and non-empty; if any one is missing the whole config is
		// ignored and the fixed default endpoint is used, so a partial config never yields a mixed
		// URL. The parts are joined with no separators, so each must carry its own slashes.
		if (appConfig != null && appConfig.getBaseHost() != null && !appConfig.getBaseHost().equals("")
				&& appConfig.getBasePath() != null && !appConfig.getBasePath().equals("")
				&& appConfig.getAppPath() != null && !appConfig.getAppPath().equals("")
				&& appConfig.getAppFile() != null && !appConfig.getAppFile().equals("")
		)
		{
			return appConfig.getBaseHost() + appConfig.getBasePath() + appConfig.getAppPath() + appConfig.getAppFile();
		}
		else 
		{
			return "https://sync.appdialog.de/app/app.php";
		}
	}
	
	/**
	 * Configure task
	 */		
	public void configure(Handler handler, Context context, String conversation)
	{
		this.handler = handler;
		this.context = context;
		this.conversation = conversation;
	}

	@Override
	public void run(){


		
		try{
			
			FileUtil fileHelper = new FileUtil(context);
			File appDir = fileHelper.getAppDir();
			
			AppConfig appConfig = AppConfig.load(context, appDir);
			
			String strUrl = buildServerUrl(appConfig);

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
			// Redirects are not followed, so a 3xx answer falls through to the non-404 branch and
			// is judged by whatever readResponse returns.
			conn.setInstanceFollowRedirects(false);
			
			Uri.Builder builder = new Uri.Builder()
					.appendQueryParameter("action", "servercall");
			builder.appendQueryParameter("app", appConfig.getAppId());
			builder.appendQueryParameter("uuid", appConfig.getUuid());
		    builder.appendQueryParameter("app_version", "7.4");
		    builder.appendQueryParameter("os_version", AppPreferences.VALUE_OS_VERSION);
		    builder.appendQueryParameter("os_lang", Locale.getDefault().getLanguage());
		    
		    //OTP generation takes its random algorithm from this device's security provider
		    System.setProperty("com.warrenstrange.googleauth.rng.algorithmProvider", new java.security.SecureRandom().getProvider().getName());
           	GoogleAuthenticator otpGenerator = new GoogleAuthenticator();
		    // The password is derived from the stored OTP secret and the current time, so the
		    // server accepts it only while the device clock is close to its own.
		    builder.appendQueryParameter("otp", ""+ otpGenerator.getTotpPassword(appConfig.getOtpSecret()));
		    
			JSONObject jParams = new JSONObject();
			try{
				// The keys are fixed strings; if put threw anyway, the params would be sent with
				// only the keys already added.
				jParams.put("action", appConfig.getReadAction());
			
				jParams.put("conversation", this.conversation);
			}catch (JSONException e1) {
			}
			builder.appendQueryParameter("params", jParams.toString());

			// Uri.Builder percent-encodes every value, including the JSON params, and the encoded
			// query is sent as the POST body rather than on the URL.
			String query = builder.build().getEncodedQuery();

			OutputStream os = conn.getOutputStream();
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os,"UTF-8"));
			writer.write(query);
			writer.flush();
			writer.close();
			os.close();

			// The body is already written at this point; reading the response code below is what
			// waits for the server's answer.
			conn.connect();
			
			if (conn.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND)
			{
				conn.disconnect();
				Message msg = new Message();
		    	msg.what = RESULT_HTTP_NOT_FOUND;
		    	this.handler.sendMessage(msg);
			}
			else 
			{	
			// The comparison is exact, so any whitespace or extra text around the marker turns the
			// result into RESULT_ERROR.
			String response = FileUtil.readResponse(conn);
		    Log.d(this.logTag, "Server response: " + response);
			conn.disconnect();
			Message msg = new Message();
			if (response.equals("<SUCCESS/>") || response.equals("<IGNORE/>") )
				msg.what = RESULT_OK;
			else
				msg.what = RESULT_ERROR;
			this.handler.sendMessage(msg);
			}
		}catch(Exception e){
			// Any failure, from loading the config to a malformed URL or an I/O error, reaches the
			// handler only as RESULT_ERROR, with no detail.
			Message msg = new Message();
			msg.what = RESULT_ERROR;
			this.handler.sendMessage(msg);
		}
	}

}
