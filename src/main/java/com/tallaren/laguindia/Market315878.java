/*
 * Opens the store page named by the Market315878_sublink string and picks the store by device: the
 * Amazon store by app id, an alternative market URL, or Google Play. Each route tries a store URI
 * first and falls back to a web URL through IntentUtils.openUrlWithFallback.
 */
package com.tallaren.laguindia;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

public class Market315878 {
	public void runIntent(Context context) {
		Resources resources = context.getApplicationContext().getResources();
		String sublink = resources.getString(R.string.Market315878_sublink);
		if (IntentUtils.isAmazonDevice()) {
			// Launch on the Amazon Appstore, falling back to the web page
			String appId = IntentUtils.getAmazonAppId(sublink);
			// An empty app id means the sublink gave no id, so only a toast is shown.
			if (appId.length() > 0) {
				String uri = "amzn://apps/" + appId;
				String webUrl = "http://www.amazon.com/gp/mas/dl/" + appId;
				IntentUtils.openUrlWithFallback(context, uri, webUrl);
			} else {
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		} else if (IntentUtils.isAlternativeMarket()) {
			String marketUrl = IntentUtils.getAlternativeMarketUrl(context, sublink);
			// A null or empty alternative URL opens nothing; otherwise the URL also serves as its
			// own fallback.
			if ((marketUrl != null) && !marketUrl.equals("")) {
				IntentUtils.openUrlWithFallback(context, marketUrl, marketUrl);
			}
		} else {
			// Launch on Google Play
			String uri = "market://" + sublink;
			String webUrl = "http://play.google.com/store/";
			if (sublink.startsWith("details?") || sublink.startsWith("developer?")) {
				webUrl += "apps/";
			} else if (sublink.startsWith("dev?")) {
				webUrl = "https://play.google.com/store/apps/";
			}
			webUrl += sublink;
			IntentUtils.openUrlWithFallback(context, uri, webUrl);
		}
	}
}
