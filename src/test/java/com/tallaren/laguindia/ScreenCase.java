package com.tallaren.laguindia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * An audio screen opened from its Dashboard entry, with the services run by the host. Tracks play
 * for five seconds; the local server, if a test starts one, is reached through the proxy setting.
 */
@RunWith(RobolectricTestRunner.class)
abstract class ScreenCase<A extends Activity> {
	Host host;
	ActivityController<A> controller;
	A screen;
	AudioService service;
	AudioCacheService cache;
	private Class<A> type;
	private Intent opened;
	private HttpServer server;

	void open(Class<A> type) throws Exception {
		this.type = type;
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		host = new Host();
		Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
		ListView list = dashboard.findViewById(R.id.dashboard_list);
		int entry = Arrays.asList(dashboard.getResources().getStringArray(R.array.dashboard_classes)).indexOf(type.getName());
		list.performItemClick(null, entry, entry);
		opened = shadowOf(dashboard).getNextStartedActivity();
		start();
		service = host.service(new ComponentName(screen, AudioService.class));
		cache = host.service(new ComponentName(screen, AudioCacheService.class));
	}

	/** Starts the screen with the intent its Dashboard entry sent. */
	void start() throws Exception {
		controller = Robolectric.buildActivity(type, opened).setup();
		screen = controller.get();
		host.pump();
	}

	/** LocalBroadcastManager outlives a test: the screen and the services stop listening. */
	@After
	public void close() throws Exception {
		host.destroy();
		if (server != null) {
			server.stop(0);
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}

	/** Starts a local server that the app reaches for every http address, through the proxy setting. */
	void serve(String path, HttpHandler handler) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext(path, handler);
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	/** Serves the live stream's status page with the given stats line. */
	void serveStatusPage(String stats) throws IOException {
		serve("/7.html", exchange -> {
			byte[] body = ("<html><body>" + stats + "</body></html>").getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
	}

	/** Runs the host until the condition holds; the manager, the lookups and downloads use worker threads. */
	void waitFor(BooleanSupplier condition) throws InterruptedException {
		host.pump();
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			host.pump();
		}
		assertTrue(condition.getAsBoolean());
	}

	/** Waits for the track-info dialog, which the lookup task opens from its worker thread. */
	Dialog trackInfoDialog() throws InterruptedException {
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
		return ShadowDialog.getLatestDialog();
	}

	TextView trackInfo(int id) throws InterruptedException {
		return (TextView) trackInfoDialog().findViewById(id);
	}

	/** The data source that the metadata retriever is given for the asset track at path. */
	DataSource assetSource(String path) throws IOException {
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		AssetFileDescriptor asset = screen.getAssets().openFd(path);
		long offset = asset.getStartOffset();
		asset.close();
		return DataSource.toDataSource("asset@" + offset);
	}

	String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	int iconOf(int id) {
		return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	void click(int id) {
		screen.findViewById(id).performClick();
		host.pump();
	}

	/** Plays on for three seconds and pauses: Play then goes on from the paused position. */
	void pauseAndResume() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		click(R.id.pause);
		assertTrue(service.isPaused());
		assertTrue(screen.findViewById(R.id.play).isShown());
		int paused = service.getPosition();
		click(R.id.play);
		assertTrue(service.isPlaying());
		assertTrue("paused at " + paused, paused >= 3000);
		assertTrue("resumed at " + service.getPosition(), service.getPosition() >= paused);
	}

	/** The row, scrolled into sight and laid out. */
	View rowView(int position) {
		RecyclerView list = screen.findViewById(R.id.recycler);
		list.scrollToPosition(position);
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	/** The entry of the given group in the row's context menu, as a long press builds it, or null. */
	MenuItem rowMenuEntry(int position, int group) {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		rowView(position).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				return menu.getItem(i);
			}
		}
		return null;
	}

	/** Plays the row and pauses it from its menu, which offers Pause and Stop while it plays, then Play and Stop. */
	void pauseFromTheRowMenu(int position) throws InterruptedException {
		rowView(position).performClick();
		waitFor(() -> rowMenuEntry(position, 16) != null && rowMenuEntry(position, 17) != null);
		screen.onContextItemSelected(rowMenuEntry(position, 16));
		host.pump();
		assertTrue(service.isPaused());
		waitFor(() -> rowMenuEntry(position, 16) == null && rowMenuEntry(position, 17) != null
				&& (rowMenuEntry(position, 14) != null || rowMenuEntry(position, 15) != null));
	}

	/**
	 * With nothing playing, Go to current track shows its toast; with the row playing and the list,
	 * one row high, scrolled to the top, it brings that row into view.
	 */
	void goToCurrentTrack(int position) {
		menu(R.id.goto_current_track);
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
		rowView(position).performClick();
		host.pump();
		RecyclerView list = screen.findViewById(R.id.recycler);
		list.scrollToPosition(0);
		layOutOneRowHigh(list);
		assertNull(list.getLayoutManager().findViewByPosition(position));
		// no pump before the layout here: the window's own layout would take the scroll first
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
		layOutOneRowHigh(list);
		assertNotNull(list.getLayoutManager().findViewByPosition(position));
	}

	private static void layOutOneRowHigh(RecyclerView list) {
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 1);
	}

	void menu(int id) {
		screen.onOptionsItemSelected(new RoboMenuItem(id));
		host.pump();
	}

	/** Picks a row's context-menu entry of the given group, as a long press offers it. */
	void contextAction(int group, int row) {
		MenuItem item = new RoboMenuItem(row) {
			@Override
			public int getGroupId() {
				return group;
			}
		};
		screen.onContextItemSelected(item);
		host.pump();
	}
}
