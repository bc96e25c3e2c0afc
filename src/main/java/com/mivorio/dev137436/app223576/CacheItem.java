package com.mivorio.dev137436.app223576;

// One source URI's entry in an audio cache.
public class CacheItem
{
	public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	volatile Status status = Status.READY;
	volatile int progress;
	volatile boolean inCache;
	/**
	 * Starts as the empty string, not null, because save writes the path with writeUTF, which
	 * rejects null.
	 */
	volatile String path = "";

	// A fresh item for a URI the cache does not track.
	static CacheItem empty()
	{
		// A new object each time, so a caller changing it alters no other item.
		return new CacheItem();
	}
}
