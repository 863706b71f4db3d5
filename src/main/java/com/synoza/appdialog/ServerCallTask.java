/*
 * Performs one POST to the sync server on a background thread, keeps what the reply carries in
 * fields, and tells a Handler the outcome through Message.what. A caller picks one of the three
 * setup methods, which share the application, handler, params, action, target and silent flag;
 * only setupUpload sets file paths, and these switch run to a multipart upload instead of a
 * form-encoded body. After sending, run takes nonces, a message and a script from Set-Cookie
 * headers. Then, by content type and Content-Disposition, it keeps the body as JSON or script
 * text, writes it to the DownloadInfo sink, or saves it as a file, unzipping zip archives into the
 * app directory. After the message arrives the caller can read the results through the getters.
 */
package com.synoza.appdialog;

import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.synoza.util.AppPreferences;
import com.synoza.util.DownloadInfo;
import com.synoza.util.FileUtil;
import com.synoza.util.NetworkUtil;
import com.synoza.util.ResponseWriter;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

public class ServerCallTask implements Runnable {
	/**
	 * Codes delivered to the handler in Message.what; RESULT_HTTP_NOT_FOUND comes only from a 404
	 * reply.
	 */
	public static final int RESULT_OK = 1;
	public static final int RESULT_HTTP_NOT_FOUND = 98;
	public static final int RESULT_ERROR = 99;

	private final String tag = this.getClass().getName();
	private AppdialogApplication application;
	private Handler handler;

	/**
	 * Sent as the "params" field when not null, in both the multipart and the form-encoded
	 * request.
	 */
	private String params;
	/**
	 * Filled from a "message" cookie of the reply; stays null when there is none.
	 */
	private String message = null;
	/**
	 * Each setup method creates a new sink; run sets it to null unless the body is written into
	 * it, so callers get null for debug, JSON, script and file replies.
	 */
	private DownloadInfo responseSink;
	/**
	 * requestAction and requestTarget are only stored for their getters; run does not send them.
	 */
	private String requestAction;
	private String requestTarget;
	/**
	 * Set only by setupUpload; when not null, run uploads the file named by its first entry as
	 * multipart form data.
	 */
	private String[] filePaths = null;
	/**
	 * Set only by setupQuery; run only checks whether it is null, and when it is not, nonce and
	 * otp are left out of the form-encoded request.
	 */
	private String query = null;
	/**
	 * Set from a "script" cookie, then replaced by the body when the reply is
	 * application/javascript, because the body is read after the cookies.
	 */
	private String script;
	private String json;
	/**
	 * Location header of the reply; since redirects are not followed, a 301 or 302 answer leaves
	 * its target here.
	 */
	private String location;
	private boolean silent;

	public String getRequestAction() {
		return this.requestAction;
	}

	public String getRequestTarget() {
		return this.requestTarget;
	}

	public String getScript() {
		return this.script;
	}

	public String getJson() {
		return this.json;
	}

	public String getLocation() {
		return this.location;
	}

	public String getMessage() {
		return message;
	}

	public boolean isSilent() {
		return silent;
	}

	public DownloadInfo getResponseSink() {
		return this.responseSink;
	}

	/**
	 * One setup method must be called before run, because every outcome is sent to the handler and
	 * both request branches read the application's config.
	 */
	public void setupQuery(AppdialogApplication appdialogApplication, Handler parentHandler, String callServerQuery, String callServerParams, String callServerAction, String callServerTarget , boolean callServerSilent) {
		this.application = appdialogApplication;
		this.handler = parentHandler;
		this.query = callServerQuery;
		this.params = callServerParams;
		this.requestAction = callServerAction;
		this.requestTarget = callServerTarget;
		this.silent = callServerSilent;
		this.responseSink = new DownloadInfo(appdialogApplication);
	}

	public void setupRequest(AppdialogApplication appdialogApplication, Handler parentHandler, String callServerParams, String callServerAction, String callServerTarget , boolean callServerSilent) {
		this.application = appdialogApplication;
		this.handler = parentHandler;
		this.params = callServerParams;
		this.requestAction = callServerAction;
		this.requestTarget = callServerTarget;
		this.silent = callServerSilent;
		this.responseSink = new DownloadInfo(appdialogApplication);
	}

	/**
	 * run uploads only callServerFilePaths[0], so the array needs at least one entry.
	 */
	public void setupUpload(AppdialogApplication appdialogApplication, Handler parentHandler, String callServerParams, String[] callServerFilePaths, String callServerAction, String callServerTarget , boolean callServerSilent) {
		this.application = appdialogApplication;
		this.handler = parentHandler;
		this.params = callServerParams;
		this.filePaths = callServerFilePaths;
		this.requestAction = callServerAction;
		this.requestTarget = callServerTarget;
		this.silent = callServerSilent;
		this.responseSink = new DownloadInfo(appdialogApplication);
	}

	public void run() {
		try {
			// Only the URL choice handles a null application; both request branches call its
			// methods, so the NullPointerException is caught by the outer catch and becomes
			// RESULT_ERROR.
			if (application == null) {
				Log.w(tag, "CallServer with empty appdialogApplication");
			}
			// create url
			HttpURLConnection myConnection = null;
			String url = null;
			if (application != null) {
				url = application.getSyncUrl();
			} else {
				url = "https://sync.service.example/app/app.php";
			}
			URL myUrl = new URL(url);
			if (url != null && url.substring(0, 8).equals("https://")) {
				myConnection = (HttpsURLConnection) myUrl.openConnection();
			} else {
				myConnection = (HttpURLConnection) myUrl.openConnection();
			}
			// Up to 15 s to connect and 120 s per read.
			myConnection.setConnectTimeout(15000);
			myConnection.setReadTimeout(120000);
			myConnection.setRequestMethod("POST");
			myConnection.setDoInput(true);
			myConnection.setDoOutput(true);
			myConnection.setInstanceFollowRedirects(false);
			// Multipart branch, reached only after setupUpload; unlike the form-encoded branch it
			// adds nonce and otp whether or not a query was set.
			if (filePaths != null) {
				myConnection.setUseCaches(false);
				HashMap<String, String> fields = new HashMap<String, String>();
				fields.put("app", this.application.getAppConfig().getAppId());
				fields.put("uuid", this.application.getAppConfig().getUuid());
				fields.put("action", "servercall");
				fields.put("app_version", "7.4");
				fields.put("os_version", AppPreferences.VALUE_OS_VERSION);
				fields.put("os_lang", Locale.getDefault().getLanguage());
				// popNonce gives one stored nonce for this request; the field is added only when
				// it is not null and not empty.
				String hmacNonce = this.application.popNonce();
				if (hmacNonce != null && !hmacNonce.isEmpty()) {
					fields.put("nonce", hmacNonce);
				}
				if (this.application != null && this.application.getAppConfig() != null && this.application.getAppConfig().getOtpSecret() != null) {
					fields.put("otp", "" + this.application.getTotpGenerator().getTotpPassword(this.application.getAppConfig().getOtpSecret()));
				}
				// lazy_load is sent only for the values "all" and "nonhtml"; any other value is
				// left out.
				if (this.application != null && this.application.getAppConfig() != null && this.application.getAppConfig().getLazyLoad() != null && (this.application.getAppConfig().getLazyLoad().equals("all") || this.application.getAppConfig().getLazyLoad().equals("nonhtml"))) {
					fields.put("lazy_load", this.application.getAppConfig().getLazyLoad());
				}
				// line=slow is added whenever NetworkUtil does not report a fast connection.
				if (!(NetworkUtil.isFastConnection(application))) {
					fields.put("line", "slow");
				}
				if (this.params != null) {
					fields.put("params", this.params);
				}
				// upload buffer is limited to 1 MB
				int bytesRead, bytesAvailable, allocedBytesAvailable;
				// Each read asks for the smaller of available() and allocSize, so a 3 MB file goes
				// out as three 1 MB chunks and a 200 KB file as one 200 KB chunk.
				int allocSize = 1 * 1024 * 1024;
				// get file name
				File upload_file = new File(filePaths[0]);
				final String upload_file_name = upload_file.getName();
				final int upload_file_type;
				if (upload_file_name.contains(".png") || upload_file_name.contains(".jpg") || upload_file_name.contains(".jpeg")) {
					upload_file_type = 1;
				} else {
					upload_file_type = 0;
				}
				// Prepare all input
				String boundary = "*****" + Long.toString(System.currentTimeMillis()) + "*****";
				String path = filePaths[0];
				// The filename sent is the text after the last "/", so "a/b/photo.jpg" gives
				// "photo.jpg"; the part name is the File's own name.
				String[] result = path.split("/");

				int fileNumber = result.length - 1;
				try {
					// The path opened is the upload directory, a "/", then the string form of the
					// File built from filePaths[0].
					FileInputStream fileInputStream = new FileInputStream(this.application.getOperationFileHelper().getUploadDirectory() + "/" + upload_file);
					// Set some properties on the connection that we want
					myConnection.setRequestProperty("Connection", "Keep-Alive");
					myConnection.setRequestProperty("User-Agent", "Android Multipart HTTP Client 1.0");
					myConnection.setRequestProperty("Content-Type", "multipart/form-data;charset=utf-8; boundary=" + boundary);
					// Write all the data to the output stream
					DataOutputStream dos = new DataOutputStream(myConnection.getOutputStream());
					dos.writeBytes("--" + boundary + "\r\n");
					dos.writeBytes("Content-Disposition: form-data; name=\"" + upload_file_name + "\"; filename=\"" + result[fileNumber] + "\"" + "\r\n");
					dos.writeBytes("\r\n");
					// create a buffer of maximum size
					bytesAvailable = fileInputStream.available();
					allocedBytesAvailable = bytesAvailable;
					if (allocedBytesAvailable > allocSize) {
						allocedBytesAvailable = allocSize;
					}
					byte[] buffer = new byte[allocedBytesAvailable];
					// read file and write it into form...
					bytesRead = fileInputStream.read(buffer, 0, allocedBytesAvailable);
					// When available() is 0 the buffer has length 0, the first read returns 0 and
					// only the part headers are written.
					while (bytesRead > 0) {
						dos.write(buffer, 0, bytesRead);
						allocedBytesAvailable = fileInputStream.available();
						if (allocedBytesAvailable > allocSize) {
							allocedBytesAvailable = allocSize;
						}
						bytesRead = fileInputStream.read(buffer, 0, allocedBytesAvailable);
					}
					// close the file stream
					fileInputStream.close();
					dos.writeBytes("\r\n");
					// adding fields
					BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(dos, "UTF-8"));
					for (String key : fields.keySet()) {
						String val = fields.get(key);
						bufferedWriter.write("--" + boundary + "\r\n");
						bufferedWriter.write("Content-Disposition: form-data; name=\"" + key + "\"\r\n");
						bufferedWriter.write("\r\n");
						bufferedWriter.write(val);
						bufferedWriter.write("\r\n");
					}
					bufferedWriter.flush();
					// final boundary
					dos.writeBytes("--" + boundary + "--" + "\r\n");
					// close
					dos.flush();
					dos.close();
					myConnection.connect();
					// The multipart reply must be 200, 301 or 302; any other code sends
					// RESULT_ERROR and, when an error reporter is set, reports the code.
					if (HttpURLConnection.HTTP_OK != myConnection.getResponseCode() && HttpURLConnection.HTTP_MOVED_TEMP != myConnection.getResponseCode() && HttpURLConnection.HTTP_MOVED_PERM != myConnection.getResponseCode()) {
						myConnection.disconnect();
						Log.w(tag, "got non-200/non-301/non-301 from multipart http: " + myConnection.getResponseCode());
						Message msg = new Message();
						msg.what = RESULT_ERROR;
						handler.sendMessage(msg);
						if (application.errorReporter != null) {
							application.errorReporter.report("HTTP multipart error, server responded with " + myConnection.getResponseCode());
						}
						return;
					}
				} catch (Exception e) {
					myConnection.disconnect();
					Log.w(tag, "got error from multipart http: " + e.getLocalizedMessage());
					Message msg = new Message();
					msg.what = RESULT_ERROR;
					handler.sendMessage(msg);
					if (application.errorReporter != null) {
						StringWriter sw = new StringWriter();
						PrintWriter pw = new PrintWriter(sw);
						e.printStackTrace(pw);
						String stackTrace = sw.toString();
						application.errorReporter.report("HTTP multipart error " + stackTrace);
					}
					return;
				}
			} else {
				// using builder for getting proper escaping
				Uri.Builder builder = new Uri.Builder()
						.appendQueryParameter("action", "servercall");
				builder.appendQueryParameter("app", this.application.getAppConfig().getAppId());
				builder.appendQueryParameter("uuid", this.application.getAppConfig().getUuid());
				builder.appendQueryParameter("app_version", "7.4");
				builder.appendQueryParameter("os_version", AppPreferences.VALUE_OS_VERSION);
				builder.appendQueryParameter("os_lang", Locale.getDefault().getLanguage());
				// Without a query a nonce is popped, and an otp is added when the config has an
				// OTP secret.
				if (this.query == null) {
					String hmacNonce = this.application.popNonce();
					if (hmacNonce != null && !hmacNonce.isEmpty()) {
						builder.appendQueryParameter("nonce", hmacNonce);
					}
					if (this.application != null && this.application.getAppConfig() != null && this.application.getAppConfig().getOtpSecret() != null) {
						builder.appendQueryParameter("otp", "" + this.application.getTotpGenerator().getTotpPassword(this.application.getAppConfig().getOtpSecret()));
					}
				}
				if (this.application != null && this.application.getAppConfig() != null && this.application.getAppConfig().getLazyLoad() != null && (this.application.getAppConfig().getLazyLoad().equals("all") || this.application.getAppConfig().getLazyLoad().equals("nonhtml"))) {
					builder.appendQueryParameter("lazy_load", this.application.getAppConfig().getLazyLoad());
				}
				if (!(NetworkUtil.isFastConnection(application))) {
					builder.appendQueryParameter("line", "slow");
				}
				if (this.params != null) {
					builder.appendQueryParameter("params", this.params);
				}
				// This local query is the encoded form body, e.g. "action=servercall&app=...", not
				// the field of the same name.
				String query = builder.build().getEncodedQuery();
				OutputStream os = myConnection.getOutputStream();
				BufferedWriter writer = new BufferedWriter( new OutputStreamWriter(os, "UTF-8"));
				writer.write(query);
				writer.flush();
				writer.close();
				os.close();
				// send it out
				myConnection.connect();
			}
			// see if page was not found
			if (myConnection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
				myConnection.disconnect();
				Log.d(tag, "got 404 from http");
				Message msg = new Message();
				msg.what = RESULT_HTTP_NOT_FOUND;
				handler.sendMessage(msg);
				return;
			}
			String myContentType = myConnection.getHeaderField("Content-Type");
			String myDisposition = myConnection.getHeaderField("Content-Disposition");
			// Location is stored on every non-404 reply, including ones that later fail.
			this.location = myConnection.getHeaderField("Location");
			String myFileName = null;
			// "filename=" must not stand at the very start. The name runs from its 9 characters up
			// to a ";", without quotes, so "attachment; filename=\"data.zip\"; size=9" gives
			// "data.zip".
			if (myDisposition != null && myDisposition.indexOf("filename=") > 0) {
				myFileName = myDisposition.substring(myDisposition.indexOf("filename=") + 9);
				if (myFileName.contains(";")) {
					myFileName = myFileName.substring(0, myFileName.indexOf(";"));
				}
				myFileName = myFileName.replace("\"", "").trim();
			}
			// retrieve nonces, message and script
			if (this.application != null && myConnection.getHeaderFields().containsKey("Set-Cookie")) {
				List<String> cookies = myConnection.getHeaderFields().get("Set-Cookie");
				for (String raw_cookie_string : cookies) {
					if (raw_cookie_string.indexOf("nonces=") == 0) {
						String nonceValue = raw_cookie_string.substring(7);
						if (nonceValue.contains(";")) {
							nonceValue = nonceValue.substring(0, nonceValue.indexOf(";"));
						}
						nonceValue = URLDecoder.decode(nonceValue, "UTF-8");
						this.application.saveNonces(nonceValue);
					} else if (raw_cookie_string.indexOf("message=") == 0) {
						String messageValue = raw_cookie_string.substring(8);
						if (messageValue.contains(";")) {
							messageValue = messageValue.substring(0, messageValue.indexOf(";"));
						}
						this.message = URLDecoder.decode(messageValue, "UTF-8");
					} else if (raw_cookie_string.indexOf("script=") == 0) {
						String scriptValue = raw_cookie_string.substring(7);
						if (scriptValue.contains(";")) {
							scriptValue = scriptValue.substring(0, scriptValue.indexOf(";"));
						}
						this.script = URLDecoder.decode(scriptValue, "UTF-8");
					}
				}
			}
			// get data
			if (myContentType != null && myContentType.equals("application/debug")) {
				// Debug bodies are only logged; nothing is kept.
				responseSink = null;
				String data = FileUtil.readResponse(myConnection);
				Log.d(tag, "Server response: " + data);
				myConnection.disconnect();
			} else if (myContentType != null && (myContentType.startsWith("application/json") || myContentType.startsWith("application/javascript"))) {
				responseSink = null;
				// readLine() strips line breaks, so the lines are joined with "\n" again. The
				// reader uses the platform default charset.
				BufferedReader br=new BufferedReader(new InputStreamReader(myConnection.getInputStream()));
				StringBuilder sb = new StringBuilder();
				String line;
				try {
					while ((line = br.readLine()) != null) {
						if (sb.length() > 0) {
							sb.append("\n");
						}
						sb.append(line);
					}
					// JSON text goes to json, and JavaScript text replaces any script taken from a
					// cookie.
					if (myContentType.startsWith("application/json")) {
						this.json = sb.toString();
					} else {
						this.script = sb.toString();
					}
					myConnection.disconnect();
				} catch (Exception e) {
					myConnection.disconnect();
					Message msg = new Message();
					msg.what = RESULT_ERROR;
					handler.sendMessage(msg);
					return;
				}
			} else if (myFileName == null) {
				// data will be saved into parameter
				InputStream myInputStream = myConnection.getInputStream();
				// Without a file name the body is handed to the response sink; this is the only
				// case where responseSink stays non-null.
				ResponseWriter.write(responseSink, myInputStream, "response");
				myConnection.disconnect();
			} else {
				// data will be saved into a file
				responseSink = null;
				// getContentLength returns -1 when the length is unknown, which makes the length
				// check below a no-op.
				int len = myConnection.getContentLength();
				File myTmpFile;
				File myTargetDirectory;
				// A name containing ".zip" after its first character is saved in the download
				// directory to be unzipped; any other name goes straight into the app directory.
				if (myFileName.indexOf(".zip") > 0) {
					myTmpFile = new File(this.application.getOperationFileHelper().getDownloadDir(), myFileName);
					myTargetDirectory = new File(this.application.getOperationFileHelper().getDownloadDir(), "");
				} else {
					myTmpFile = new File(this.application.getOperationFileHelper().getAppDir(), myFileName);
					myTargetDirectory = new File(this.application.getOperationFileHelper().getAppDir(), "");
				}
				// The check runs before any file is created, so a name such as "../x" that
				// resolves outside the target directory ends with RESULT_ERROR.
				if (!isInsideDirectory(myTmpFile, myTargetDirectory)) {
					myConnection.disconnect();
					Log.w(tag, "file name outside of target directory: " + myFileName);
					Message msg = new Message();
					msg.what = RESULT_ERROR;
					handler.sendMessage(msg);
					return;
				}
				// read from socket
				InputStream myInputStream = new BufferedInputStream(myConnection.getInputStream(), 1024 * 10);
				// create the file if needed
				if (!myTmpFile.exists()) {
					myTmpFile.createNewFile();
				}
				// write directly to the given file
				FileOutputStream myOutputStream = new FileOutputStream(myTmpFile, false);
				byte data[] = new byte[4096];
				int count;
				// Copies in 4 KB chunks until read returns -1; the whole body is on disk before
				// either size check runs.
				while ((count = myInputStream.read(data)) != -1) {
					myOutputStream.write(data, 0, count);
				}
				// close everything
				myConnection.disconnect();
				myInputStream.close();
				myOutputStream.close();
				Log.d(tag, "downloading finish");
				// The size limit is checked only after the whole download; a file over the limit
				// is deleted.
				if (myTmpFile.length() > this.application.getMaxDownloadSize()) {
					myTmpFile.delete();
					Message msg = new Message();
					msg.what = RESULT_ERROR;
					handler.sendMessage(msg);
					return;
				}
				// if server gave a length, then compare filesize with it
				if (len > 0 && myTmpFile.length() != len) {
					myTmpFile.delete();
					Message msg = new Message();
					msg.what = RESULT_ERROR;
					handler.sendMessage(msg);
					return;
				}
				// if this was zip, then unzip it and delete it
				if (myFileName.indexOf(".zip") > 0) {
					FileUtil.unzip(myTmpFile, this.application.getOperationFileHelper().getAppDir());
					myTmpFile.delete();
				}
			}
		} catch (Exception e) {
			Message msg = new Message();
			msg.what = RESULT_ERROR;
			Log.w(tag, "got error in callserver: " + e.getLocalizedMessage());
			handler.sendMessage(msg);
			if (application != null && application.errorReporter != null) {
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				e.printStackTrace(pw);
				String stackTrace = sw.toString();
				application.errorReporter.report("XML error " + stackTrace);
			}
			return;
		}
		// inform main thread that all data was processed
		Message msg = new Message();
		msg.what = RESULT_OK;
		handler.sendMessage(msg);
   	}

	/**
	 * Compares canonical paths, so "." and ".." segments are resolved first. A separator is
	 * appended to the directory so "/d/app" does not accept "/d/appx/f"; the directory itself
	 * gives false, since "/d/app" does not start with "/d/app/".
	 */
	public static boolean isInsideDirectory(File file, File directory) throws IOException {
		String directoryPath = directory.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		if (!directoryPath.endsWith(File.separator)) {
			directoryPath = directoryPath + File.separator;
		}
		return filePath.startsWith(directoryPath);
	}
}
