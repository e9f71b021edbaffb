/*
 * Tests the Html142546 screen, opened through the Dashboard's first entry, and the WebViewClient
 * it installs on its WebView. The checks cover which URLs stay in the view and which start other
 * activities, the toast when no activity takes a link, the refresh item's progress view, and the
 * error dialog's retry. The client's callbacks are called directly because Robolectric's WebView
 * loads nothing; the shadow only records the last URL asked for.
 */
package com.tallaren.laguindia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Html142546Test {
	private static final String PAGE = "file:///android_asset/Html142546/index.html";
	private static final String OTHER = "file:///android_asset/Html142546/second.html";
	/**
	 * Fields initialise in order, so the screen exists before its WebView and client are looked
	 * up.
	 */
	private final Html142546 screen = openFromDashboard();
	private final WebView webView = screen.findViewById(R.id.webView1);
	private final WebViewClient client = shadowOf(webView).getWebViewClient();

	private static Html142546 openFromDashboard() {
		Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
		ListView list = dashboard.findViewById(R.id.dashboard_list);
		// Opening through the dashboard also checks that its first entry is this page.
		assertEquals("HTML page", list.getAdapter().getItem(0));
		list.performItemClick(null, 0, 0);
		Intent intent = shadowOf(dashboard).getNextStartedActivity();
		// The screen is built from the intent the dashboard started, so whatever that intent
		// carries reaches it as on a device.
		return Robolectric.buildActivity(Html142546.class, intent).setup().get();
	}

	@Test
	public void showsTheBundledPage() throws Exception {
		assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
		// Opening the asset throws if the file is not bundled, so the loaded URL must point at a
		// real asset.
		screen.getAssets().open("Html142546/index.html").close();
	}

	@Test
	public void webLinksStayAndTelAndMailtoLinksGoToTheirApps() {
		// http links return false and stay in the WebView; tel becomes ACTION_DIAL and mailto
		// ACTION_VIEW, each started and reported as handled.
		assertFalse(client.shouldOverrideUrlLoading(webView, "http://example.com/"));
		assertTrue(client.shouldOverrideUrlLoading(webView, "tel:+15550100"));
		Intent dial = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:+15550100", dial.getDataString());
		assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:info@example.com"));
		Intent mail = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, mail.getAction());
		assertEquals("mailto:info@example.com", mail.getDataString());
	}

	@Test
	public void anAppLinkOpensItsScreenAndIsLaunchedAgainAfterABlankPage() {
		// The andromo link starts the screen named after it; the about:blank that follows is also
		// taken over and starts that screen again.
		assertTrue(client.shouldOverrideUrlLoading(webView, "andromo://Audio528637"));
		assertEquals(Audio528637.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(client.shouldOverrideUrlLoading(webView, "about:blank"));
		assertEquals(Audio528637.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void linkThatNoAppTakesShowsItsToast() {
		// With no dialer resolvable, the client shows a toast instead of throwing.
		shadowOf(screen.getApplication()).checkActivities(true);
		client.shouldOverrideUrlLoading(webView, "tel:+15550100");
		assertEquals("No dialer is available", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refreshShowsProgressWhileLoadingAndReloadsTheLastRealPage() {
		// While a real page loads, the refresh item holds an action view as progress; finishing
		// about:blank removes it, and refresh reloads OTHER, the last page that was not blank.
		client.onPageStarted(webView, OTHER, null);
		assertNotNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).getActionView());
		client.onPageStarted(webView, "about:blank", null);
		client.onPageFinished(webView, "about:blank");
		assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).getActionView());
		shadowOf(screen).clickMenuItem(R.id.refresh);
		assertEquals(OTHER, shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void failedPageShowsTheErrorDialogWhoseRetryReloadsIt() {
		client.onPageStarted(webView, OTHER, null);
		// On an error the view is switched to about:blank and a dialog is shown; once the looper
		// runs, its positive button loads the failed page again.
		client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "unreachable", OTHER);
		assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(OTHER, shadowOf(webView).getLastLoadedUrl());
	}
}
