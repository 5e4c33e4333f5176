/*
 * Posts URL-encoded form data and reads the reply as one JSON object. Each instance wraps the
 * single connection opened in its constructor, so it serves one request. setDoOutput must be set
 * before connect, and finishFormData must close the body before getResponse reads the reply.
 */
package com.galnetec.galnetec_android;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Form POST over one HttpURLConnection: initPost, connectForFormData, finishFormData, then
 * getResponse.
 */
public class HttpClient {
	private HttpURLConnection mConnection;
	private OutputStream mBody;

	public HttpClient(String url) throws IOException {
		mConnection = (HttpURLConnection) new URL(url).openConnection();
	}

	public void initPost() throws IOException {
		mConnection.setRequestMethod("POST");
		mConnection.setDoOutput(true);
	}

	public void connectForFormData() throws IOException {
		mConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		mConnection.connect();
		mBody = mConnection.getOutputStream();
	}

	public void finishFormData(List<NameValuePair> params) throws IOException {
		StringBuilder form = new StringBuilder();
		for (NameValuePair pair : params) {
			if (form.length() > 0)
				form.append('&');
			// Pairs are joined with "&" and a null value is sent empty; e.g. (key, null) and (n,
			// "a b") give key=&n=a+b.
			form.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
					.append(URLEncoder.encode(pair.getValue() == null ? "" : pair.getValue(), "UTF-8"));
		}
		mBody.write(form.toString().getBytes("UTF-8"));
		mBody.close();
	}

	public JSONObject getResponse() throws IOException, JSONException {
		// HttpURLConnection throws IOException here on an HTTP error status, so a refused request
		// never reaches the JSON parse.
		InputStream in = mConnection.getInputStream();
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1; )
			reply.write(buffer, 0, n);
		in.close();
		// The reply must be one JSON object; an array or an empty body throws JSONException.
		return new JSONObject(reply.toString("UTF-8"));
	}

	public HttpURLConnection getHttpURLConnection() {
		return mConnection;
	}
}
