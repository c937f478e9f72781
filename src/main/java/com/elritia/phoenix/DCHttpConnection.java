/*
 * One HTTP request over HttpURLConnection: the method, headers, body and timeout given, run on the
 * caller's thread, giving the response code, or -1 when the request fails.
 */
package com.elritia.phoenix;

import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class DCHttpConnection
{
	/**
	 * Callers pass a method as its ordinal; the name is the HTTP verb after the prefix.
	 */
	public enum HTTP_METHODS
	{
		METHOD_GET,
		METHOD_POST
	}

	private final String mUrl;
	private final HTTP_METHODS mMethod;
	private final Map<String, String> mHeaders;
	private final byte[] mBody;
	private final int mTimeoutMillis;
	private final boolean mFollowRedirects;

	public DCHttpConnection(String url, HTTP_METHODS method, Map<String, String> headers, byte[] body, int timeoutMillis, boolean followRedirects)
	{
		mUrl = url;
		mMethod = method;
		mHeaders = headers;
		mBody = body;
		mTimeoutMillis = timeoutMillis;
		mFollowRedirects = followRedirects;
	}

	public int run()
	{
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection) new URL(mUrl).openConnection();
			String verb = mMethod.name().substring("METHOD_".length());
			connection.setRequestMethod(verb);
			connection.setConnectTimeout(mTimeoutMillis);
			connection.setReadTimeout(mTimeoutMillis);
			connection.setInstanceFollowRedirects(mFollowRedirects);
			if (mHeaders != null)
			{
				for (Map.Entry<String, String> header : mHeaders.entrySet())
					connection.setRequestProperty(header.getKey(), header.getValue());
			}
			if (mBody != null)
			{
				connection.setDoOutput(true);
				connection.setFixedLengthStreamingMode(mBody.length);
				try (OutputStream out = connection.getOutputStream())
				{
					out.write(mBody);
				}
			}
			int code = connection.getResponseCode();
			InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
			if (in != null)
				in.close();
			Log.i("Phoenix", "DCHttpConnection: " + verb + " " + mUrl + " -> " + code);
			return code;
		} catch (Exception e)
		{
			Log.e("Phoenix", "DCHttpConnection: " + mUrl + " failed: " + e);
			return -1;
		} finally
		{
			if (connection != null)
				connection.disconnect();
		}
	}
}
