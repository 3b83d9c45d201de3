/*
 * Lists the searchable sites, each with its results address and link kind, and builds the address
 * for a query, which a system property can redirect to another server.
 */
package com.dalteno.piratesearch;

import android.net.Uri;

/**
 * The torrent sites that can be searched. The system property "piratesearch.base"
 * (e.g. http://127.0.0.1:8099) points every site at another server.
 */
public enum TorrentSite {
	/** JSON search results whose downloads are magnet links. */
	ThePirateBay("https://apibay.org/q.php?q=", true),
	/** RSS search results whose links are .torrent files. */
	Nyaa("https://nyaa.si/?page=rss&q=", false);

	private final String searchUrl;
	private final boolean magnetLinks;

	TorrentSite(String searchUrl, boolean magnetLinks) {
		this.searchUrl = searchUrl;
		this.magnetLinks = magnetLinks;
	}

	/**
	 * Matches the constant's exact, case-sensitive name, which is what TorrentSitesProvider
	 * publishes; anything else, null included, gives null.
	 */
	public static TorrentSite fromCode(String code) {
		for (TorrentSite site : values())
			if (site.name().equals(code))
				return site;
		return null;
	}

	public boolean searchesMagnetLinks() {
		return magnetLinks;
	}

	/** The address of this site's results for a query. */
	String getSearchUrl(String query) {
		String url = searchUrl + Uri.encode(query);
		String base = System.getProperty("piratesearch.base");
		return base == null ? url : base + url.substring(url.indexOf('/', "https://".length()));
	}
}
