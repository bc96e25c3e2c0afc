package com.mivorio.dev137436.app223576;

// What the audio cache tells those who listen to it.
public interface AudioCacheApi
{
	interface StatusListener
	{
		/**
		 * Called on the thread that set the status, after the item already holds it.
		 */
		void onStatusChanged(String fromUri, CacheItem.Status status);
	}
}
