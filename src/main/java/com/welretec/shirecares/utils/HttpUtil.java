package com.welretec.shirecares.utils;

import android.content.Context;
import android.util.Base64;

import com.welretec.shirecares.Constants;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHttpResponse;

/**
 * Posts the app's JSON requests to the portal.
 */
public class HttpUtil {

	/**
	 * Posts json to url within Constants.HTTP_REQUEST_TIMEOUT and HTTP_SOCKET_TIMEOUT. When userId
	 * is not empty, the user id and passcode go with it as HTTP Basic credentials. The answer's
	 * status and body are read in full before it is returned.
	 */
	public static HttpResponse executeHttpPost(String url, String json, String userId, String passcode, Context context) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(Constants.HTTP_REQUEST_TIMEOUT);
			connection.setReadTimeout(Constants.HTTP_SOCKET_TIMEOUT);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			connection.setRequestProperty("Accept", "application/json");
			if (userId != null && userId.length() > 0) {
				String credentials = userId + ":" + (passcode == null ? "" : passcode);
				connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes("UTF-8"), Base64.NO_WRAP));
			}
			OutputStream out = connection.getOutputStream();
			out.write(json.getBytes("UTF-8"));
			out.close();

			int code = connection.getResponseCode();
			BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, code, connection.getResponseMessage());
			InputStream body = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			if (body != null) {
				byte[] buffer = new byte[Constants.BUFFER_SIZE];
				int read;
				while ((read = body.read(buffer)) != -1)
					bytes.write(buffer, 0, read);
				body.close();
			}
			response.setEntity(new ByteArrayEntity(bytes.toByteArray()));
			return response;
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * The body of response; an empty stream when there is no response or no body.
	 */
	public static InputStream getResponseStream(HttpResponse response) throws IOException {
		if (response == null || response.getEntity() == null)
			return new ByteArrayInputStream(new byte[0]);
		return response.getEntity().getContent();
	}
}
