package com.mivorio.dev137436.app223576;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

// Reads the app's private file named by EXTRA_FILENAME into a new cache, stores it with
// AudioCacheService.putCache and broadcasts LOADED; FILE_NOT_FOUND when there is no such file and
// ERROR when it cannot be read. Each broadcast carries the request's extras.
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		String result;
		try
		{
			// putCache is reached only when the whole file was read, so a failed read stores
			// nothing.
			AudioCacheService.putCache(filename, AudioCacheMap.load(this, filename));
			result = "LOADED";
		}
		catch (FileNotFoundException e)
		{
			// This catch comes before IOException, its supertype; otherwise a missing file would
			// report ERROR instead of FILE_NOT_FOUND.
			result = "FILE_NOT_FOUND";
		}
		catch (IOException e)
		{
			e.printStackTrace();
			result = "ERROR";
		}
		AudioCacheSaver.broadcastResult(this, "com.mivorio.dev137436.app223576.AudioCacheLoader.broadcast." + result, intent);
	}
}
