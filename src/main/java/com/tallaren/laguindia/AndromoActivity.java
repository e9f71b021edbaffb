package com.tallaren.laguindia;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: sets the screen's content through the no-argument setContentView() hook,
 * sets up the action bar with Up to the parent screen, and tells the screen when its toolbar
 * colours are known and when ads may load.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Says whether a screen's parent, named by its getParentClassNamesArray(), can be reached.
	 */
	public static class ActivityHelper {
		public boolean isReachable(Context context, String style) {
			return context instanceof AndromoActivity && ((AndromoActivity) context).getParentClass() != null;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			if (isToolbarEnabled()) {
				actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
			} else {
				actionBar.hide();
			}
		}
		getWindow().getDecorView().post(new Runnable() {
			@Override
			public void run() {
				onDelayedAdLoad();
			}
		});
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		onToolbarSwatchReady(themeColor(R.attr.colorPrimary), themeColor(R.attr.colorAccent));
	}

	private int themeColor(int attr) {
		TypedValue value = new TypedValue();
		return getTheme().resolveAttribute(attr, value, true) ? value.data : -1;
	}

	/** Sets the screen's layout. */
	protected abstract void setContentView();

	public void setToolbarTitle(int resId) {
		setTitle(resId);
	}

	protected String getActivityTitleForAnalytics() {
		return String.valueOf(getTitle());
	}

	protected String getActivityTypeForAnalytics() {
		return getClass().getSimpleName();
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean isParentReachable() {
		return false;
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	/** The first parent screen that exists, or null. */
	Class<?> getParentClass() {
		for (String name : getParentClassNamesArray()) {
			try {
				Class<?> parent = Class.forName(name);
				if (parent != getClass()) {
					return parent;
				}
			} catch (ClassNotFoundException e) {
				// try the next one
			}
		}
		return null;
	}

	/** The screen has inflated its menu; the base has no items of its own to add. */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean isDetail) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			if (!isDetailActivity()) {
				startActivity(new Intent(this, getParentClass()).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			}
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** Called after creation, once ads may load. */
	public void onDelayedAdLoad() {
	}

	/** Called once the content exists with the toolbar's colours; -1 means none. */
	protected void onToolbarSwatchReady(int toolbarColor, int foregroundColor) {
	}
}
