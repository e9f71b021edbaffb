package com.tallaren.laguindia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Starts the app as a launcher would, under Robolectric, on a tall screen so that whole lists show,
 * and prints what the screen shows. With -Dentry=TITLE it taps that entry and prints the screen that
 * opens, or the intent started. Run it with: mvn -q test -Dtest=AppStart [-Dentry=TITLE]; the app's
 * http addresses reach a local server with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class AppStart {
	@Test
	public void start() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Host host = new Host();
		Activity screen = open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		String entry = System.getProperty("entry");
		if (entry == null) {
			return;
		}
		AdapterView<?> list = findList(screen.getWindow().getDecorView());
		for (int i = 0; list != null && i < list.getCount(); i++) {
			if (entry.equals(String.valueOf(list.getItemAtPosition(i)))) {
				list.performItemClick(null, i, i);
			}
		}
		Intent next = shadowOf(screen).getNextStartedActivity();
		if (next == null) {
			System.out.println("Nothing started for " + entry);
		} else if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
			Activity opened = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
			// what the app's services fetch or load in the background shows before the screen is printed
			for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; Thread.sleep(50)) {
				host.pump();
			}
			show(opened);
		} else {
			System.out.println("Started: " + next.toUri(0));
		}
		host.destroy();
	}

	private static Activity open(Intent intent) throws Exception {
		Activity screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
		show(screen);
		return screen;
	}

	private static void show(Activity screen) {
		System.out.println("== " + screen.getClass().getSimpleName() + ": " + screen.getTitle());
		print(screen.getWindow().getDecorView());
	}

	private static void print(View view) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) view;
			for (int i = 0; i < list.getCount(); i++) {
				System.out.println("  - " + list.getItemAtPosition(i));
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		} else if (view instanceof TextView && ((TextView) view).length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
	}

	private static AdapterView<?> findList(View view) {
		if (view instanceof AdapterView) {
			return (AdapterView<?>) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			AdapterView<?> list = findList(((ViewGroup) view).getChildAt(i));
			if (list != null) {
				return list;
			}
		}
		return null;
	}
}
