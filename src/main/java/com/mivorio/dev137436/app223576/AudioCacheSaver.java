package com.mivorio.dev137436.app223576;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

// Writes the cache that AudioCacheService holds under EXTRA_FILENAME to the app's private file of
// that name, then broadcasts SAVED, or ERROR, with the request's extras.
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Done in onCreate, before any request is handled, so the foreground call comes at once.
		startForeground(this);
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		AudioCacheMap map = AudioCacheService.getCache(filename);
		// Stays ERROR unless the write completes, including when no cache is held under the name.
		String result = "ERROR";
		try
		{
			if (map != null)
			{
				map.save(this, filename);
				result = "SAVED";
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		broadcastResult(this, "com.mivorio.dev137436.app223576.AudioCacheSaver.broadcast." + result, intent);
	}

	// A service started with startForegroundService goes to the foreground at once, on the
	// audio_cache channel that AudioCacheService creates.
	static void startForeground(final Service service)
	{
		Notification notification = new NotificationCompat.Builder(service, "audio_cache")
				.setContentTitle(service.getString(R.string.audio_manager_notification_channel))
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setOngoing(true)
				.build();
		// The saver and the updater use this same id.
		service.startForeground(R.id.audio_cache_notification, notification);
	}

	// Broadcasts the action locally with the request's extras.
	static void broadcastResult(final Service service, final String action, final Intent request)
	{
		Intent broadcast = new Intent(action);
		// A receiver's filter must list CATEGORY_DEFAULT to match, since every category on the
		// intent must be in the filter.
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The copied extras, such as the filename, let a receiver tell which request ended.
		broadcast.putExtras(request);
		LocalBroadcastManager.getInstance(service).sendBroadcast(broadcast);
	}
}
