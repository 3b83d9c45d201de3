/*
 * Fetches files over HTTP into the torrent save folder and copies streams for the rest of the app.
 * DownloadTorrentFile returns its error instead of throwing it, so a background task can pass its
 * outcome to the main thread as a single value.
 */
package com.dalteno.web;

import android.content.Context;
import android.net.Uri;

import com.dalteno.smarttorrent.preferences.DownloadPreferencesScreen;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class TorrentDownloader {

	/**
	 * Saves the body of an HTTP GET under the torrent save path, named after the URL's last
	 * segment. Returns that path, or the Exception.
	 */
	public static Object DownloadTorrentFile(Context context, String url) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
					throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
				// The folder is created if it is missing, and a file already there under the same
				// name is overwritten.
				File dir = new File(DownloadPreferencesScreen.GetTorrentSavePath(context));
				dir.mkdirs();
				File file = new File(dir, Uri.parse(url).getLastPathSegment());
				OutputStream out = new FileOutputStream(file);
				Copy(connection.getInputStream(), out);
				out.close();
				return file.getPath();
			} finally {
				connection.disconnect();
			}
		} catch (Exception e) {
			return e;
		}
	}

	/** Copies the whole stream and closes it. */
	public static void Copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		// Reads until the end of the stream and closes the input; the output is left for the
		// caller to close.
		for (int n; (n = in.read(buffer)) > 0;)
			out.write(buffer, 0, n);
		in.close();
	}
}
