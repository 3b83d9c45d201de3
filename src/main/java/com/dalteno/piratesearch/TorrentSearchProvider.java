/*
 * Runs a search against one torrent site and returns the hits as an in-memory cursor. query turns
 * the site code in selectionArgs[0] into a TorrentSite, fetches that site's results page with get,
 * and fills one MatrixCursor. ThePirateBay goes through readJson and every other site through
 * readRss, and both write rows in COLUMNS order. Any failure, whether from the network, the parser
 * or an unknown code, is logged and makes the whole result null rather than a partial cursor.
 */
package com.dalteno.piratesearch;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.text.format.DateFormat;
import android.text.format.Formatter;
import android.util.Log;

import com.dalteno.web.TorrentDownloader;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Searches a torrent site. query(".../search/<query>", null, "SITE = ?", {site label}, null) gives
 * the columns _ID, NAME, TORRENTURL (a .torrent URL or a magnet link), DETAILSURL, SIZE, ADDED,
 * SEEDERS and LEECHERS, or null when the site can't be read.
 */
public class TorrentSearchProvider {
	/**
	 * The order matters: readJson builds rows by position and RSS_TAGS is indexed against the same
	 * positions.
	 */
	private static final String[] COLUMNS = { "_ID", "NAME", "TORRENTURL", "DETAILSURL", "SIZE", "ADDED", "SEEDERS", "LEECHERS" };

	/** The RSS tag of each column after _ID. */
	private static final List<String> RSS_TAGS = Arrays.asList("", "title", "link", "guid", "nyaa:size", "pubDate",
			"nyaa:seeders", "nyaa:leechers");

	private final Context context;

	public TorrentSearchProvider(Context context) {
		this.context = context;
	}

	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// fromCode returns null for an unrecognised code; the call on site inside the try then
		// fails, and query returns null.
		TorrentSite site = TorrentSite.fromCode(selectionArgs[0]);
		MatrixCursor results = new MatrixCursor(COLUMNS);
		try {
			// The last path segment comes back decoded from Uri, and getSearchUrl encodes it again
			// for the site.
			String body = get(site.getSearchUrl(uri.getLastPathSegment()));
			if (site == TorrentSite.ThePirateBay)
				readJson(body, results);
			else
				readRss(body, results);
			return results;
		} catch (Exception e) {
			Log.e("SmartTorrent", Log.getStackTraceString(e));
			return null;
		}
	}

	private static String get(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			// Any status but 200 aborts, so an error page is never parsed as results.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			TorrentDownloader.Copy(connection.getInputStream(), body);
			// The whole body is buffered and decoded as UTF-8, whatever charset the server
			// declares.
			return body.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}

	/** A JSON array of {id, name, info_hash, size, added (seconds), seeders, leechers}. */
	private void readJson(String body, MatrixCursor results) throws Exception {
		JSONArray items = new JSONArray(body);
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.getJSONObject(i);
			String name = item.getString("name");
			String size = item.getString("size");
			// The magnet link is built from the hash, the encoded name and the size; for example,
			// name "a b" with size "1024" ends in "&dn=a%20b&xl=1024".
			String magnet = "magnet:?xt=urn:btih:" + item.getString("info_hash") + "&dn=" + Uri.encode(name) + "&xl=" + size;
			// added is in seconds, and the long product turns it into milliseconds, so 60 becomes
			// 60000.
			Date added = new Date(1000 * item.getLong("added"));
			// The _ID is the array index and DETAILSURL stays relative to the site. size is parsed
			// to a number only for the display text, so a non-numeric size throws and fails the
			// whole query.
			results.addRow(new Object[] { i, name, magnet, "/description.php?id=" + item.getString("id"),
					Formatter.formatFileSize(context, Long.parseLong(size)), DateFormat.getDateFormat(context).format(added),
					item.getString("seeders"), item.getString("leechers") });
		}
	}

	/** RSS items: title, link (the .torrent), guid (details), pubDate, nyaa:size, nyaa:seeders, nyaa:leechers. */
	private void readRss(String body, MatrixCursor results) throws Exception {
		XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
		parser.setInput(new StringReader(body));
		String[] row = null;
		String tag = null;
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event == XmlPullParser.START_TAG) {
				// Prefixed tags keep their prefix in the name, so "nyaa:size" matches RSS_TAGS as
				// written.
				tag = parser.getName();
				// A row exists only between an item's start and end tags, so the channel's own
				// title and link arrive while row is null and are dropped.
				if (tag.equals("item"))
					row = new String[COLUMNS.length];
			} else if (event == XmlPullParser.END_TAG) {
				if (parser.getName().equals("item")) {
					// _ID is the item's position, counted from the rows already added: 0 for the
					// first item, 1 for the next.
					row[0] = Integer.toString(results.getCount());
					results.addRow(row);
					row = null;
				}
				// Clearing tag keeps the whitespace between elements from overwriting the field
				// just read.
				tag = null;
			} else if (event == XmlPullParser.TEXT && row != null && tag != null) {
				// Unlisted tags give -1 and the empty first entry gives 0, so both are skipped; a
				// field missing from an item stays null in its row.
				int column = RSS_TAGS.indexOf(tag);
				if (column > 0)
					row[column] = parser.getText();
			}
		}
	}
}
