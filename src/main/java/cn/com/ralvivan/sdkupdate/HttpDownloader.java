/*
 * Both public methods send the GET through one private loop that copies the response body either
 * into memory or into a file. Opening a connection may take at most 5 seconds, and each read at
 * most 10 seconds.
 */
package cn.com.ralvivan.sdkupdate;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP GET; any answer but 200 throws.
 */
public class HttpDownloader {
	public static byte[] downloadBytesFrom(URL url) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		download(url, out);
		return out.toByteArray();
	}

	/**
	 * FileOutputStream creates or empties the file before any request is made; finally closes it
	 * whether download returns or throws.
	 */
	public static void downloadTo2File(URL url, File file) throws IOException {
		OutputStream out = new FileOutputStream(file);
		try {
			download(url, out);
		} finally {
			out.close();
		}
	}

	private static void download(URL url, OutputStream out) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setConnectTimeout(5000);
		connection.setReadTimeout(10000);
		try {
			// getResponseCode is what sends the request. Calling it again for the message returns
			// the code already received.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException(url + " answered " + connection.getResponseCode());
			}
			InputStream in = connection.getInputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			in.close();
		} finally {
			connection.disconnect();
		}
	}
}
