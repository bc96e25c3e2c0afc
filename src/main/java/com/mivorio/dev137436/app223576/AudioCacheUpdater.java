package com.mivorio.dev137436.app223576;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

// SET_DOWNLOADED: records KEY as downloaded to PATH in the cache named AUDIO_CACHE_FILENAME (the
// one in memory, else the one in its file) and writes that cache's file. Broadcasts SAVED, or
// ERROR, with the request's extras.
public class AudioCacheUpdater extends IntentService
{
	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		AudioCacheSaver.startForeground(this);
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		String filename = intent.getStringExtra("com.mivorio.dev137436.app223576.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.mivorio.dev137436.app223576.extra.KEY");
		String path = intent.getStringExtra("com.mivorio.dev137436.app223576.extra.PATH");
		String result = "ERROR";
		try
		{
			AudioCacheMap map = AudioCacheService.getCache(filename);
			// A cache not held in memory still has its file updated, so a download that ends after
			// its cache was left is recorded there.
			if (map == null)
			{
				try
				{
					map = AudioCacheMap.load(this, filename);
				}
				catch (FileNotFoundException e)
				{
					// No file yet: start an empty cache, and save creates the file.
					map = new AudioCacheMap(null);
				}
			}
			// Path and inCache are set before the status, so a status listener sees the finished
			// item.
			map.setPath(key, path);
			map.setInCache(key, true);
			map.setStatus(key, CacheItem.Status.DOWNLOADED);
			map.save(this, filename);
			result = "SAVED";
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		AudioCacheSaver.broadcastResult(this, "com.mivorio.dev137436.app223576.AudioCacheUpdater.broadcast." + result, intent);
	}
}
