package com.mivorio.dev137436.app223576;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Opens store pages for the store this build is for.
 */
public class MarketHelper {
	enum Market { GOOGLE_PLAY, AMAZON, CUSTOM }

	/** The store this build is for. */
	static Market market = Market.GOOGLE_PLAY;

	/** The custom store's link that a sublink is appended to; null when it has none. */
	static String customMarketLink;

	static boolean isAmazonMarket() {
		return market == Market.AMAZON;
	}

	static boolean isCustomMarket() {
		return market == Market.CUSTOM;
	}

	/**
	 * The Amazon Appstore form of a Google Play sublink: details?id=P becomes android?p=P, and a
	 * search or developer sublink becomes a search; an empty string when it cannot be converted.
	 */
	static String toAmazonAppId(String sublink) {
		// For example, "details?id=P" gives host details and id P, so the result is "android?p=P".
		// "search?q=radio" gives "android?s=radio".
		Uri uri = Uri.parse("market://" + sublink);
		String page = uri.getHost();
		String id = uri.getQueryParameter("id");
		String query = uri.getQueryParameter("q");
		if ("details".equals(page) && id != null)
			return "android?p=" + id;
		if ("developer".equals(page) && id != null)
			return "android?s=" + Uri.encode(id);
		if ("search".equals(page) && query != null)
			return "android?s=" + Uri.encode(query);
		return "";
	}

	static String getCustomMarketLink(Context context, String sublink) {
		// The sublink is appended as given, without encoding.
		return customMarketLink == null ? null : customMarketLink + sublink;
	}

	/** Views marketUri, else webUrl, else shows a toast that neither could be opened. */
	static void openMarketLink(Context context, String marketUri, String webUrl) {
		// webUrl is tried only when no app can view marketUri.
		if (!view(context, marketUri) && !view(context, webUrl))
			Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
	}

	private static boolean view(Context context, String uri) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		// Without an activity, startActivity needs NEW_TASK or it throws.
		if (!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}
}
