/*
 * Opens the store page named by a string resource, choosing the Amazon, custom or Google Play link
 * form from MarketHelper's checks and passing a store-scheme link plus a web URL to
 * openMarketLink.
 */
package com.mivorio.dev137436.app223576;

import android.content.Context;
import android.widget.Toast;

public class Market41672 {
	public void runIntent(Context context) {
		String subLink = context.getApplicationContext().getResources().getString(R.string.Market41672_sublink);
		if (MarketHelper.isAmazonMarket()) {
			String id = MarketHelper.toAmazonAppId(subLink);
			// An empty Amazon id shows a toast instead of opening anything.
			if (id.length() > 0) {
				MarketHelper.openMarketLink(context, "amzn://apps/" + id,
				  "http://www.amazon.com/gp/mas/dl/" + id);
			} else Toast.makeText(context,
			  R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
		} else if (MarketHelper.isCustomMarket()) {
			String dest = MarketHelper.getCustomMarketLink(context, subLink);
			// A null or empty custom link silently does nothing.
			if (dest != null && !dest.equals("")) {
				MarketHelper.openMarketLink(context, dest, dest);
			}
		} else {
			// Details and developer sublinks use the Play apps path over http, dev sublinks the
			// same path over https, and any other sublink the store root over http.
			MarketHelper.openMarketLink(context, "market://" + subLink, (subLink.startsWith("details?") || subLink.startsWith("developer?") ? "http://play.google.com/store/apps/" : (subLink.startsWith("dev?") ? "https://play.google.com/store/apps/" : "http://play.google.com/store/")) + subLink);
		}
	}
}
