package com.mivorio.dev137436.app223576;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// One audio cache: its items by source URI. The loader, saver and updater keep it in the app's
// private file of the cache's name.
public class AudioCacheMap
{
	public interface MapListener
	{
		void onFileDeleted(String filename, String path, boolean success);
	}

	/**
	 * Has no map listener, so nothing is told of its deleted files.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	volatile AudioCacheApi.StatusListener statusListener;
	volatile MapListener mapListener;
	/**
	 * Services write items while others read them. ConcurrentHashMap takes no null key, so a null
	 * URI throws.
	 */
	private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

	AudioCacheMap(final MapListener mapListener)
	{
		this.mapListener = mapListener;
	}

	private CacheItem track(final String fromUri)
	{
		// Every setter goes through here, so any write starts tracking the URI.
		return items.computeIfAbsent(fromUri, key -> new CacheItem());
	}

	void setStatus(final String fromUri, final CacheItem.Status status)
	{
		track(fromUri).status = status;
		// Read once into a local, so a listener cleared meanwhile is never called as null.
		AudioCacheApi.StatusListener listener = statusListener;
		if (listener != null) listener.onStatusChanged(fromUri, status);
	}

	void setProgress(final String fromUri, final int percent)
	{
		track(fromUri).progress = percent;
	}

	void setInCache(final String fromUri, final boolean inCache)
	{
		track(fromUri).inCache = inCache;
	}

	void setPath(final String fromUri, final String path)
	{
		track(fromUri).path = path;
	}

	boolean isTracked(final String fromUri)
	{
		return items.containsKey(fromUri);
	}

	boolean isInCache(final String fromUri)
	{
		// An untracked URI reads as not in the cache, and its path as the empty string.
		return getItem(fromUri).inCache;
	}

	String getPath(final String fromUri)
	{
		return getItem(fromUri).path;
	}

	// An untracked URI gives an empty item.
	CacheItem getItem(final String fromUri)
	{
		CacheItem item = items.get(fromUri);
		return (item != null ? item : CacheItem.empty());
	}

	String getDirectory()
	{
		return new File(Environment.getExternalStorageDirectory(), "AudioCache").getPath();
	}

	// A path in the cache folder, named after the URI, that no file and no tracked item has yet.
	String createPath(final String fromUri)
	{
		String name = URLUtil.guessFileName(fromUri, null, null);
		File file = new File(getDirectory(), name);
		// If song.mp3 is taken by a file or by a tracked item's path, this tries 1_song.mp3, then
		// 2_song.mp3, and so on. Checking tracked paths keeps two unfinished downloads of one name
		// apart.
		for (int i = 1; file.exists() || hasPath(file.getPath()); i++)
			file = new File(getDirectory(), i + "_" + name);
		return file.getPath();
	}

	private boolean hasPath(final String path)
	{
		for (CacheItem item : items.values())
			if (path.equals(item.path)) return true;
		return false;
	}

	// Takes in the other map's items; where both track a URI, the other's item is kept.
	void merge(final AudioCacheMap other)
	{
		// The items are shared, not copied, so later writes to an item show in both maps.
		items.putAll(other.items);
	}

	// Throws FileNotFoundException when there is no file of that name.
	static AudioCacheMap load(final Context context, final String filename) throws IOException
	{
		AudioCacheMap map = new AudioCacheMap(null);
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename))))
		{
			// Format: an int count, then for each item its URI, status name, progress, inCache and
			// path. A count of 0 or less gives an empty map. An unknown status name makes valueOf
			// throw IllegalArgumentException.
			for (int count = in.readInt(); count > 0; count--)
			{
				String fromUri = in.readUTF();
				CacheItem item = new CacheItem();
				item.status = CacheItem.Status.valueOf(in.readUTF());
				item.progress = in.readInt();
				item.inCache = in.readBoolean();
				item.path = in.readUTF();
				map.items.put(fromUri, item);
			}
		}
		return map;
	}

	void save(final Context context, final String filename) throws IOException
	{
		// Taken first so that the count written matches the entries written while other threads
		// change the map.
		Map<String, CacheItem> snapshot = new HashMap<>(items);
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))))
		{
			out.writeInt(snapshot.size());
			for (Map.Entry<String, CacheItem> entry : snapshot.entrySet())
			{
				CacheItem item = entry.getValue();
				out.writeUTF(entry.getKey());
				out.writeUTF(item.status.name());
				out.writeInt(item.progress);
				out.writeBoolean(item.inCache);
				out.writeUTF(item.path);
			}
		}
	}
}
