package com.mivorio.dev137436.app223576;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Opens HTTP connections and copies their bodies to files for FileDownloader.
 */
public class HttpDownloader {
	public interface IDownloadProgressListener {
		/** Called each time another progress interval has arrived; returning true stops the transfer. */
		boolean progress(long bytesDownloaded);

		void setTotalBytes(long value);

		int getProgressInterval();
	}

	/**
	 * Returns a connection that has answered with a success, following redirects and sending Accept
	 * and User-Agent when given; any other answer, or none, ends in an IOException.
	 */
	public static HttpURLConnection openConnection(String url, String acceptHeader,
			String userAgent, int connectTimeout, int readTimeout) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(connectTimeout);
		connection.setReadTimeout(readTimeout);
		// HttpURLConnection does not follow a redirect between HTTP and HTTPS, so such an answer
		// stays 3xx and fails below.
		connection.setInstanceFollowRedirects(true);
		if (acceptHeader != null)
			connection.setRequestProperty("Accept", acceptHeader);
		if (userAgent != null)
			connection.setRequestProperty("User-Agent", userAgent);
		// Sends the request; no answer at all throws IOException here.
		int code = connection.getResponseCode();
		if (code < 200 || code >= 300) {
			String message = "HTTP " + code + " " + connection.getResponseMessage();
			connection.disconnect();
			throw new IOException(message);
		}
		return connection;
	}

	/** True when the answer's content type, without parameters such as charset, is in the list. */
	public static boolean hasUnacceptableContentType(HttpURLConnection connection,
			Collection<String> unacceptableMimeTypes) {
		String contentType = connection.getContentType();
		if (contentType == null)
			return false;
		// For example, "Audio/MPEG; charset=x" becomes "audio/mpeg", so the list must hold
		// lowercase types.
		int semicolon = contentType.indexOf(';');
		if (semicolon >= 0)
			contentType = contentType.substring(0, semicolon);
		return unacceptableMimeTypes.contains(contentType.trim().toLowerCase(Locale.ROOT));
	}

	/**
	 * Writes the body to the file, telling the listener each time another progress interval has
	 * arrived. A transfer that the listener stops or that fails leaves no file behind.
	 */
	public static void downloadToFile(HttpURLConnection connection, File file,
			IDownloadProgressListener listener) throws IOException {
		// An unknown length (-1) is reported as 0.
		listener.setTotalBytes(Math.max(connection.getContentLengthLong(), 0));
		long interval = listener.getProgressInterval();
		long bytesDownloaded = 0;
		// nextProgress grows by one interval per call, so reads larger than the interval call the
		// listener after every read. With an interval of 1000 and 8192-byte reads, it is called at
		// 8192, 16384 and so on. An interval of 0 or less calls it after every read.
		long nextProgress = interval;
		boolean complete = false;
		try (InputStream in = connection.getInputStream();
				OutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[8192];
			boolean stopped = false;
			int read;
			while (!stopped && (read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
				bytesDownloaded += read;
				if (bytesDownloaded >= nextProgress) {
					nextProgress += interval;
					stopped = listener.progress(bytesDownloaded);
				}
			}
			// True only when the stream reached its end without the listener stopping it. An
			// exception leaves it false.
			complete = !stopped;
		} finally {
			// Runs on every path, so the connection is always released.
			connection.disconnect();
			if (!complete)
				file.delete();
		}
	}
}
