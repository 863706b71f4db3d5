/*
 * Sends one conversation to the sync server as a form-encoded POST on a background thread and
 * reports the outcome to a Handler. A caller first calls setup with a handler, a context and the
 * conversation text, then runs the task. run loads the app config from the app directory, gets the
 * target URL from buildUrl, and posts identity fields, a time-based one-time password and a JSON
 * params object. The reply is read as text and turned into a code in Message.what: RESULT_OK,
 * RESULT_NOP or RESULT_ERROR.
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
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class ConversationRequestTask implements Runnable {
	/**
	 * Result codes delivered to the handler in Message.what.
	 */
	public static final int RESULT_OK = 1;
	public static final int RESULT_NOP = 2;
	public static final int RESULT_HTTP_NOT_FOUND = 98;
	public static final int RESULT_ERROR = 99;

	private final String tag = this.getClass().getName();
	private Context context;
	private Handler handler;

	private String conversation = null;

	public String buildUrl(AppConfig appConfig) {
		String url = null;
		if (appConfig != null && appConfig.getBaseHost() != null && !appConfig.getBaseHost().equals("") && appConfig.getBasePath() != null && !appConfig.getBasePath().equals("") &&
				appConfig.getAppPath() != null && !appConfig.getAppPath().equals("") && appConfig.getAppFile() != null && !appConfig.getAppFile().equals("")) {
			url = appConfig.getBaseHost() + appConfig.getBasePath() + appConfig.getAppPath() + appConfig.getAppFile();
		} else {
			url = "https://sync.service.example/app/app.php";
		}
		return url;
	}

	/**
	 * conversation is sent as "conversation" inside the params JSON.
	 */
	public void setup(Handler parentHandler, Context parentContext, String conversation) {
		this.handler = parentHandler;
		this.context = parentContext;
		this.conversation = conversation;
	}

	public void run() {
		try {
			FileUtil fileUtil = new FileUtil(this.context);
			AppConfig appConfig = AppConfig.load(context, fileUtil.getAppDir());
			HttpURLConnection myConnection = null;
			// create url
			String url = buildUrl(appConfig);
			URL myUrl = new URL(url);
			// The https check compares the first 8 characters of the URL, and only then is the
			// HttpsURLConnection cast made.
			if (url != null && url.substring(0, 8).equals("https://")) {
				myConnection = (HttpsURLConnection) myUrl.openConnection();
			} else {
				myConnection = (HttpURLConnection) myUrl.openConnection();
			}
			// Up to 15 s to connect and 120 s per read; redirects are not followed, so a redirect
			// reply is read as the response itself.
			myConnection.setConnectTimeout(15000);
			myConnection.setReadTimeout(120000);
			myConnection.setRequestMethod("POST");
			myConnection.setDoInput(true);
			myConnection.setDoOutput(true);
			myConnection.setInstanceFollowRedirects(false);
			// using builder for getting proper escaping
			Uri.Builder builder = new Uri.Builder()
					.appendQueryParameter("action", "servercall");
			builder.appendQueryParameter("app", appConfig.getAppId());
			builder.appendQueryParameter("uuid", appConfig.getUuid());
			builder.appendQueryParameter("app_version", "7.4");
			builder.appendQueryParameter("os_version", AppPreferences.VALUE_OS_VERSION);
			builder.appendQueryParameter("os_lang", Locale.getDefault().getLanguage());
			// The property is set before the GoogleAuthenticator is constructed and names the
			// provider of a default SecureRandom; the password is then derived from the config's
			// OTP secret.
			System.setProperty("com.warrenstrange.googleauth.rng.algorithmProvider", new java.security.SecureRandom().getProvider().getName());
			builder.appendQueryParameter("otp", "" + new GoogleAuthenticator().getTotpPassword(appConfig.getOtpSecret()));
			JSONObject jsonObject = new JSONObject();
			// If a put throws, the exception is ignored and params carries only the keys added so
			// far.
			try {
				jsonObject.put("action", appConfig.getConversationRequest());
				jsonObject.put("conversation", this.conversation);
			} catch (org.json.JSONException e) {
			}
			builder.appendQueryParameter("params", jsonObject.toString());
			// The encoded query becomes the whole UTF-8 request body, written and closed before
			// connect.
			String query = builder.build().getEncodedQuery();
			OutputStream os = myConnection.getOutputStream();
			BufferedWriter writer = new BufferedWriter( new OutputStreamWriter(os, "UTF-8"));
			writer.write(query);
			writer.flush();
			writer.close();
			os.close();
			// send it out
			myConnection.connect();
			// see if page was not found
			if (myConnection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
				myConnection.disconnect();
				Message msg = new Message();
				msg.what = RESULT_ERROR;
				handler.sendMessage(msg);
				return;
			}
			String data = FileUtil.readResponse(myConnection);
			Log.d(tag, "Server response: " + data);
			myConnection.disconnect();
			// inform main thread that data was processed
			Message msg = new Message();
			// Only the exact body "<OBSOLETE/>" gives RESULT_NOP; any other body, including an
			// empty one, gives RESULT_OK.
			if (data.equals("<OBSOLETE/>")) {
				msg.what = RESULT_NOP;
			} else {
				msg.what = RESULT_OK;
			}
			handler.sendMessage(msg);
		} catch (Exception e) {
			Message msg = new Message();
			msg.what = RESULT_ERROR;
			handler.sendMessage(msg);
		}
   	}
}
