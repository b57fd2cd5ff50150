/*
 * Sends GET or JSON POST requests with HttpURLConnection. open makes the request and hands back
 * the body stream, read drains that stream into a byte array, and both turn any failure into null.
 */
package com.solrevik.carz.utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP requests. Each returns null when the request fails.
 */
public class DataConnection {
	
	public static InputStream OpenHttpConnection(String url) {
		return open(url, null);
	}
	
	public static byte[] getData(String url) {
		return read(open(url, null));
	}
	
	public static byte[] getPostData(String url, String body) {
		return read(open(url, body));
	}
	
	/**
	 * A GET, or a POST of body as JSON when body is not null. Returns the response body on 200 OK.
	 */
	private static InputStream open(String url, String body) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			// Waits up to 15 seconds to connect and up to 30 seconds on a read.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			
			if (body != null) {
				connection.setDoOutput(true);
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				
				OutputStream out = connection.getOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
			}
			
			// Any status other than 200 counts as a failure, so the body of a 404 is never read.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			
			return connection.getInputStream();
		} catch (Exception e) {
			return null;
		}
	}
	
	private static byte[] read(InputStream stream) {
		if (stream == null)
			return null;
		
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int length;
			
			// Copies 8192 bytes at a time until the stream ends.
			while ((length = stream.read(buffer)) > 0)
				out.write(buffer, 0, length);
			
			// The stream is closed here, so callers of getData and getPostData never hold it;
			// callers of OpenHttpConnection must close it themselves.
			stream.close();
			
			return out.toByteArray();
		} catch (Exception e) {
			return null;
		}
	}
}
