/*
 * HTTP module: runs each request as a DCHttpConnection on a background thread, off the UI thread.
 */
package com.elritia.phoenix;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DCHttpManager
{
	private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

	/**
	 * The method is an HTTP_METHODS ordinal; onComplete, when given, runs on the request's thread
	 * once the request has finished or failed.
	 */
	public void request(String url, int method, Map<String, String> headers, byte[] body, int timeoutMillis, Runnable onComplete, boolean followRedirects)
	{
		final DCHttpConnection connection = new DCHttpConnection(url, DCHttpConnection.HTTP_METHODS.values()[method], headers, body, timeoutMillis, followRedirects);
		mExecutor.execute(() -> {
			connection.run();
			if (onComplete != null)
				onComplete.run();
		});
	}
}
