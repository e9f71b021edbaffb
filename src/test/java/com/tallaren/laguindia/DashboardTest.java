/*
 * Checks the Dashboard activity: its last list entry opens the store, through a market URI or,
 * when only a web URL resolves, through that URL; its header image takes its height from its
 * width; and its root view turns its own drawing off after drawing once.
 */
package com.tallaren.laguindia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
	/**
	 * setup() runs the activity through create, start and resume, so its views exist when the next
	 * field looks one up.
	 */
	private final Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
	private final ListView list = dashboard.findViewById(R.id.dashboard_list);

	private Intent tapStoreEntry() {
		int store = list.getCount() - 1;
		assertEquals("Rate this app", list.getAdapter().getItem(store));
		// A null view is enough for the click to reach the list's listener with the position and
		// id.
		list.performItemClick(null, store, store);
		return shadowOf(dashboard).getNextStartedActivity();
	}

	@Test
	public void storeEntryOpensTheStorePage() {
		assertEquals("market://details?id=com.tallaren.laguindia", tapStoreEntry().getDataString());
	}

	@Test
	public void storeEntryFallsBackToTheWebPage() {
		String web = "http://play.google.com/store/apps/details?id=com.tallaren.laguindia";
		// With checkActivities, starting an intent that nothing resolves fails; only the web URL
		// gets a resolving activity, so the market link fails and the dashboard falls back.
		shadowOf(dashboard.getApplication()).checkActivities(true);
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new android.content.pm.ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		shadowOf(dashboard.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
		assertEquals(web, tapStoreEntry().getDataString());
	}

	@Test
	public void headerHeightFollowsItsWidth() {
		View header = dashboard.findViewById(R.id.dashboard_header);
		// 120 * 300 / 320 is 112.5, expected as 113, so the height is rounded to the nearest
		// pixel.
		header.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
		// a 320x120 header drawn 300 wide
		assertEquals(113, header.getMeasuredHeight());
	}

	@Test
	public void headerWhoseCapAncestorIsMissingKeepsItsSize() {
		// Its parentId names the list, which is not among its ancestors, so the header keeps the
		// same 113 height as the plain one.
		AspectRatioImageView header = new AspectRatioImageView(dashboard, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.adjustMode, "width").addAttribute(R.attr.parentId, "@id/dashboard_list")
				.addAttribute(R.attr.widthRatio, "0.5").build());
		header.setImageResource(R.drawable.dashboard_header);
		((android.view.ViewGroup) list.getParent()).addView(header);
		header.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
		assertEquals(113, header.getMeasuredHeight());
	}

	@Test
	public void rootStopsDrawingAfterItsFirstDraw() {
		// The first child of the content frame is the root of the activity's layout.
		View root = ((android.view.ViewGroup) dashboard.findViewById(android.R.id.content)).getChildAt(0);
		assertFalse(root.willNotDraw());
		root.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
		// After one draw, willNotDraw becomes true, so later passes skip this view's own drawing.
		assertTrue(root.willNotDraw());
	}
}
