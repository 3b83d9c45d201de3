/*
 * Publishes every TorrentSite as a cursor row holding its ordinal and constant name, in
 * declaration order; the CODE value is what TorrentSearchProvider accepts as its selection
 * argument.
 */
package com.dalteno.piratesearch;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

/** Lists the torrent sites: _ID and the site's label (column 1). */
public class TorrentSitesProvider {

	public TorrentSitesProvider(Context context) {
	}

	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		MatrixCursor sites = new MatrixCursor(new String[] { "_ID", "CODE" });
		for (TorrentSite site : TorrentSite.values())
			sites.addRow(new Object[] { site.ordinal(), site.name() });
		return sites;
	}
}
