package com.tallaren.laguindia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * What the device does for the app under Robolectric: binds the screens to the app's services and
 * runs the intents the app starts with startService, each service being created once.
 */
final class Host {
	final Application app = RuntimeEnvironment.getApplication();
	final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
	private final List<Intent> bindIntents = new ArrayList<>();
	private int startId;
	/** The id of each service's latest start, which a cache helper stops itself with once its job is done. */
	private final Map<Service, Integer> lastStartIds = new HashMap<>();

	Host() {
		bindable(new Intent("com.tallaren.laguindia.audio.action.START", null, app, AudioService.class));
		bindable(new Intent(app, AudioCacheService.class));
	}

	private void bindable(Intent intent) {
		bindIntents.add(intent);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
				service(intent.getComponent()).onBind(intent));
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(ComponentName name) {
		try {
			Class<? extends Service> type = Class.forName(name.getClassName()).asSubclass(Service.class);
			if (!services.containsKey(type)) {
				services.put(type, Robolectric.buildService(type).create());
			}
			return (T) services.get(type).get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Ends the services, and drops the local broadcast receivers that the support library would
	 * otherwise keep for the rest of the run. As on a device, the cache's helpers first finish the
	 * jobs that the ending services start, such as the last save of the cache.
	 */
	void destroy() throws ReflectiveOperationException, InterruptedException {
		services.remove(AudioService.class).destroy();
		services.remove(AudioCacheService.class).destroy();
		pump();
		for (ServiceController<? extends Service> service : services.values()) {
			Integer last = lastStartIds.get(service.get());
			for (int i = 0; i < 500 && service.get() instanceof CacheJobService && last != null
					&& shadowOf(service.get()).getStopSelfResultId() != last; i++) {
				Thread.sleep(10);
				shadowOf(Looper.getMainLooper()).idle();
			}
			service.destroy();
		}
		// the process ends: the index that the cache keeps in memory goes with it
		AudioCacheService.putCache("audio_cache.dat", null);
		java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/** Robolectric lists a bind among the started services, where the device starts nothing. */
	private boolean isBind(Intent started) {
		for (Intent bind : bindIntents) {
			if (bind.filterEquals(started)) {
				return true;
			}
		}
		return false;
	}

	/** Runs the main looper and the started services until both are idle. */
	void pump() {
		do {
			shadowOf(Looper.getMainLooper()).idle();
			for (Intent started; (started = shadowOf(app).getNextStartedService()) != null;) {
				if (!isBind(started)) {
					Service service = service(started.getComponent());
					lastStartIds.put(service, ++startId);
					service.onStartCommand(started, 0, startId);
				}
			}
		} while (!shadowOf(Looper.getMainLooper()).isIdle() || shadowOf(app).peekNextStartedService() != null);
	}
}
