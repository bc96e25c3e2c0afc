/*
 * Stand-in for the Android support library's LocalBroadcastManager, written from this app's
 * callers: receivers registered here get, on the main thread, each intent sent with a(Intent)
 * that their filter matches. Nothing leaves the process.
 */
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class LocalBroadcastManager {
	private static LocalBroadcastManager instance;

	private final Context context;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final Map<IntentFilter, BroadcastReceiver> receivers = new LinkedHashMap<>();

	private LocalBroadcastManager(Context context) {
		this.context = context;
	}

	public static synchronized LocalBroadcastManager getInstance(Context context) {
		if (instance == null)
			instance = new LocalBroadcastManager(context.getApplicationContext());
		return instance;
	}

	public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		receivers.put(filter, receiver);
	}

	public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
		receivers.values().removeIf(registered -> registered == receiver);
	}

	/** Sends the intent; answers whether any receiver's filter matched it. */
	public boolean a(final Intent intent) {
		final List<BroadcastReceiver> matched = new ArrayList<>();
		synchronized (this) {
			for (Map.Entry<IntentFilter, BroadcastReceiver> entry : receivers.entrySet()) {
				if (entry.getKey().match(context.getContentResolver(), intent, false,
						"LocalBroadcastManager") >= 0)
					matched.add(entry.getValue());
			}
		}
		if (matched.isEmpty())
			return false;
		mainHandler.post(() -> {
			for (BroadcastReceiver receiver : matched)
				receiver.onReceive(context, intent);
		});
		return true;
	}
}
