/*
 * Hosts one WebView that shows bundled HTML pages or a configured start URL, and routes link taps,
 * load errors and location prompts through two inner clients. onCreate sets up the view and picks
 * the first page from an intent extra, then saved state, then a string resource. HtmlWebViewClient
 * decides for each URL whether the WebView loads it or an external app opens it, and records the
 * target in lastUrl. It also keeps lastPageUrl and pageLoading up to date, which drive the refresh
 * action view and the connection-error dialog. HtmlChromeClient holds a geolocation callback in
 * pendingGeoCallback and pendingGeoOrigin until onRequestPermissionsResult answers it.
 */
package com.tallaren.laguindia;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Html142546 extends AndromoActivity {
	/**
	 * Both location permissions are requested together, and the prompt handler grants access only
	 * when both are held.
	 */
	private static String[] LOCATION_PERMISSIONS = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
	/**
	 * onRequestPermissionsResult matches this request code to route the result to the pending
	 * geolocation callback.
	 */
	private static final int REQUEST_GEO_PERMISSIONS = 1;
	private static AndromoActivity.ActivityHelper andromoHelper = new AndromoActivity.ActivityHelper();
	WebView webView;
	/**
	 * -1 means unset, and onCreate fetches the colour from AdConfig only in that case.
	 */
	int customWindowColor = -1;
	MenuItem refreshMenuItem;
	/**
	 * URL of the last page that started loading, never about:blank. Refresh and the error dialog's
	 * Retry use it, and showConnectionError compares against it to tell a failed page from a
	 * failed sub-resource.
	 */
	private String lastPageUrl;
	private int pendingRequestCode = -1;
	/**
	 * Never set to true in this class, so handleUrl's external-link branch is not reached and sms
	 * links go to launchExternalIntent.
	 */
	private boolean openExternalLinks = false;
	/**
	 * True between onPageStarted and onPageFinished, so onCreateOptionsMenu can show the progress
	 * view if the menu is built during a load.
	 */
	private boolean pageLoading = false;
	/**
	 * Never set to true in this class, so onCreate leaves WebView geolocation off and the prompt
	 * handler denies every origin.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives all four zoom and viewport settings in onCreate; the on-screen zoom buttons stay
	 * hidden either way.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Held between a location prompt and the permission result; onRequestPermissionsResult invokes
	 * it once and then clears both fields.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;
	
	@Override
	protected boolean isParentReachable() {
		return andromoHelper.isReachable(this, "material");
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (customWindowColor == -1) {
			customWindowColor = AdConfig.getCustomWindowColor(this);
		}
		setToolbarTitle(R.string.Html142546_activity_title);
		// The cookie sync manager must be created before onResume and onPause call getInstance on
		// it.
		CookieSyncManager.createInstance(this);
		webView = findViewById(R.id.webView1);
		webView.setWebChromeClient(new HtmlChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new HtmlWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// The mixed-content and third-party-cookie settings exist only from Lollipop on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		// A download is handed to an app that can view the URL with its MIME type; if there is
		// none, IntentUtils.openUrl tries the plain URL.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {	
					startActivity(intent);
				} catch (android.content.ActivityNotFoundException e) {
					IntentUtils.openUrl(webView.getContext(), url);
				}
			}
		});		
		String startPage = "";
		Intent intent = getIntent();
		if (intent != null) {
			startPage = intent.getStringExtra("com.tallaren.laguindia.NAVIGATION_PAGE");
		}
		if ((startPage != null) && (!startPage.equals(""))) {
			String page = "file:///android_asset/Html142546" + startPage;
			webView.loadUrl(page);
		} else if (savedInstanceState != null) 
			webView.restoreState(savedInstanceState);
		else {
			webView.loadUrl(getString(R.string.Html142546_webview_content));
		}
		findViewById(R.id.contentAdLayout);
		int adType = com.tallaren.laguindia.ads.AdSettings.type;
		AdManager.loadAds();
	}

	/**
	 * Calls a no-argument WebView method by name through reflection. A null view, a missing
	 * method, or an exception thrown inside the call is caught and dropped.
	 */
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				WebView.class.getMethod(methodName).invoke(webView);
			} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html142546_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "HTML Archive";
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// Keeps the refresh item so the page callbacks can swap its action view. If a load started
		// before the menu existed, the spinner is applied now.
		refreshMenuItem = menu.findItem(R.id.refresh);
		if (pageLoading) {
			updateRefreshIcon();
		}
		
		return super.onCreateOptionsMenu(menu);
	}

		@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.refresh:
				if (webView != null) {
					// Loading lastPageUrl rather than calling reload() brings back the real page
					// after the error path has replaced it with about:blank. reload() is used only
					// before any page has started.
					if (lastPageUrl != null) {
						webView.loadUrl(lastPageUrl);
					} else {
						webView.reload();
					}
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

		@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		findViewById(R.id.contentAdLayout);
		int adType = com.tallaren.laguindia.ads.AdSettings.type;
		AdManager.loadAds();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// WebView work and cookie syncing pause and resume together with the activity.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}

		@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	protected void onStart() {
		super.onStart();
	}

	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Stores the WebView's back/forward state, which onCreate restores when no page extra is
		// given.
		webView.saveState(outState);
	}

	/**
	 * Replaces the refresh icon with a progress layout, and onPageFinished restores the icon by
	 * clearing the action view. Does nothing until the menu exists.
	 */
	protected final void updateRefreshIcon() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through WebView history first and leaves the activity only when there is no
		// history left.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Returns false to let the WebView load a URL and true when the app has taken it. It tracks
	 * lastUrl, the last target seen, so a later about:blank can replay it.
	 */
	private final class HtmlWebViewClient extends WebViewClient {
		String lastUrl = "";

		/**
		 * Tests the URI in a fixed order: app links, tel, sms/smsto, mailto, geo, market,
		 * vnd.youtube, the external-links mode, the webkit asset folder and about:blank. Anything
		 * else is recorded and left to the WebView, and the first matching branch wins.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String uriString = uri.toString();
			// App links return true even when opening fails, so the WebView never tries to render
			// them.
			if (UriUtils.isAppLink(uri)) {
				if (!IntentUtils.openAppLink(Html142546.this, uri)) {
					Toast.makeText(Html142546.this.getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();

				return true;
			} else if ("tel".equals(scheme)) {
				// The tel URI becomes a dial URI, so the dialer opens without placing the call.
				Uri dialUri = UriHelper.withFlags(UriUtils.getDialUri(uri), 5432);
				launchIntent(Intent.ACTION_DIAL, dialUri, R.string.dialer_not_available);
				return true;
			} else if (!openExternalLinks && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				Uri smsUri = UriHelper.withFlags(uri, 5432);
				launchExternalIntent(smsUri, scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				Uri emailUri = UriHelper.withFlags(uri, 5418);
				launchIntent(Intent.ACTION_VIEW, emailUri, R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				Uri mapUri = UriHelper.withFlags(uri, 5418);
				launchIntent(Intent.ACTION_VIEW, mapUri, R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				Uri marketUri = UriHelper.withFlags(uri, 5432);
				launchIntent(Intent.ACTION_VIEW, marketUri, R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				Uri youtubeUri = UriHelper.withFlags(uri, 5383);
				launchIntent(Intent.ACTION_VIEW, youtubeUri, R.string.no_app_found_to_open_url);
				return true;
			} else if (openExternalLinks) {
				// Open links outside the WebView, unless they should stay in it
				Uri linkUri = null;
				try {
					// In external mode, URIs that UriUtils marks for the WebView still load in
					// place.
					if (UriUtils.shouldLoadInWebView(uri)) {
						lastUrl = uriString;
						return false;
					}

					linkUri = UriHelper.fixExternalUri(uri);
					String url = linkUri.toString();
					try {
						IntentUtils.openUrl(view.getContext(), url);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(Html142546.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = url;

					return true;
				} catch (Exception e) {
					if (UriUtils.shouldLoadInWebView(uri)) {
							Toast.makeText(Html142546.this.getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatDisplayUrl(UriUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
					} else if (linkUri != null) {
						Toast.makeText(Html142546.this.getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(linkUri)), Toast.LENGTH_SHORT).show();
						lastUrl = linkUri.toString();

						return true;
					} else {
						Toast.makeText(Html142546.this.getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
					}
					lastUrl = uriString;

					return true;
				}
			} else if ("file:///android_asset/webkit/".equals(uriString)) {
				return false;
			} else if ("about:blank".equalsIgnoreCase(uriString)) {
				// Handle the last URL again if its scheme is launched externally, otherwise reload it
				Uri lastUri = Uri.parse(lastUrl);
				boolean isHandled = false;
				if (lastUri != null) {
					String lastScheme = lastUri.getScheme();
					isHandled = "andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme)
							|| "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme)
							|| "sms".equals(lastScheme) || "smsto".equals(lastScheme);
				}
				if (isHandled) {
					handleUrl(view, lastUri);
					return true;
				} else {
					view.loadUrl(lastUrl);
					return true;
				}
			}
			// Plain links are recorded and then loaded by the WebView.
			lastUrl = uriString;
			return false;
		}

		private boolean launchExternalIntent(Uri uri, String defaultAction) {
			// lastUrl is set before the attempt, so about:blank replays even a launch that failed.
			// A missing app gives a toast and a false result.
			lastUrl = uri.toString();
			try {
				Intent intent = IntentUtils.createMessageIntent(uri, defaultAction);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				// No app available to open file.
				Toast.makeText(Html142546.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/**
		 * A resource id of 0 suppresses the failure toast.
		 */
		private boolean launchIntent(String intentAction, Uri uri, int failureMessageResId) {
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(intentAction, uri);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				// No app available to handle intent.
				if (failureMessageResId != 0) {
					Toast.makeText(Html142546.this.getApplicationContext(), failureMessageResId, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

		private void showConnectionError(WebView view, String url) {
			// Acts only when the failing URL is the page itself, not a sub-resource. It blanks the
			// view and offers Retry, which loads lastPageUrl again; onPageStarted skips
			// about:blank, so Retry still targets the failed page.
			if ((lastPageUrl != null) && lastPageUrl.equals(url)) {
				view.loadUrl("about:blank");
				AlertDialog.Builder alertBuilder = new AlertDialog.Builder(Html142546.this);
				alertBuilder.setTitle("No Internet connection");
				alertBuilder.setMessage("Please check your connection and try again.");
				alertBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (lastPageUrl != null) {
							view.loadUrl(lastPageUrl);
						}
					}
					
				});
				alertBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				AlertDialog dialog = alertBuilder.create();
				dialog.show();
			}
		}

		public HtmlWebViewClient() {
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			pageLoading = false;
			if (refreshMenuItem != null) {
				MenuItemCompat.setActionView(refreshMenuItem, null);
			}
			CookieSyncManager.getInstance().sync();
			// Clears the whole back history so Back cannot land on the blank error page.
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}

		@Override
		public void onPageStarted(WebView view, String uri, Bitmap favicon) {
			if (!uri.equals("about:blank")) {
				lastPageUrl = uri;
			}
			pageLoading = true;
			updateRefreshIcon();
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			// Both error callbacks pass the failing URL to showConnectionError.
			String url = request.getUrl().toString();
			showConnectionError(view, url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String url) {
			// Handle the error
			showConnectionError(view, url);
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			Uri uri = request.getUrl();
			return handleUrl(view, uri);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is recorded as lastUrl and not loaded.
			if ((url != null) && !url.equals("")) {
				Uri uri = Uri.parse(url);
				return handleUrl(view, uri);
			} else {
				lastUrl = url;
				return true;
			}
		}
	}

	private final class HtmlChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// When the database quota runs out, the new quota is twice the estimated size, so an
			// estimate of 5 MB allows 10 MB.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}
		
		@Override
	    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			// Grants at once when both location permissions are held. Otherwise it stores the
			// callback and origin, shows a rationale dialog first when the platform asks for one,
			// and requests the permissions. Cancel or dismissing the rationale denies at once;
			// otherwise onRequestPermissionsResult answers. The final false asks the WebView not
			// to retain the decision.
			if (geolocationEnabled) {
				// Location permissions may need to be granted at runtime
				if ((ContextCompat.checkSelfPermission(Html142546.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(Html142546.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
					callback.invoke(origin, true, false);
				} else {
					// Request permission, if denied the callback will be invoked with false when user returns
					Html142546.this.pendingGeoCallback = callback;
					Html142546.this.pendingGeoOrigin = origin;
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html142546.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Html142546.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						String message = getString(R.string.location_permission_request); 
						DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Html142546.this, LOCATION_PERMISSIONS, REQUEST_GEO_PERMISSIONS);

									return;

								case DialogInterface.BUTTON_NEGATIVE:
									Html142546.this.pendingGeoCallback.invoke(Html142546.this.pendingGeoOrigin, false, false);

									return;

								default:
									return;
								}
							}
						};
						// Show a permission rationale confirmation dialog
						new AlertDialog.Builder(Html142546.this)
								.setMessage(message)
								.setPositiveButton(android.R.string.ok, onClickListener)
								.setNegativeButton(android.R.string.cancel, onClickListener)
								.setOnCancelListener(new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										Html142546.this.pendingGeoCallback.invoke(Html142546.this.pendingGeoOrigin, false, false);
									}
								})
								.create()
								.show();
					} else {
						// Show the request location permission dialog (if user denies then pendingGeoCallback is called)
						ActivityCompat.requestPermissions(Html142546.this, LOCATION_PERMISSIONS, REQUEST_GEO_PERMISSIONS);
					}
				}
			} else {
				callback.invoke(origin, false, false);
			}
	    }
	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Handles only the geolocation request while a callback is pending; other requests go to
		// the superclass. Access is granted only if the results are non-empty and every entry is
		// granted, so [granted, denied] denies. Both fields are cleared afterwards so the callback
		// fires once.
		if ((requestCode != REQUEST_GEO_PERMISSIONS) || (pendingGeoCallback == null) || (pendingGeoOrigin == null)) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}
		// An empty result counts as denied
		boolean hasGeoPermissions = grantResults.length > 0;
		if (grantResults.length > 0) {
			for (int r : grantResults) {
				if (r != PackageManager.PERMISSION_GRANTED) {
					hasGeoPermissions = false;

					break;
				}
			}
		}
		pendingGeoCallback.invoke(pendingGeoOrigin, hasGeoPermissions, false);
		pendingGeoCallback = null;
		pendingGeoOrigin = null;
	}
}
