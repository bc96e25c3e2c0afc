package com.mivorio.dev137436.app223576;

import android.os.Environment;

// Whether the external storage that holds the audio cache can be used.
public class StorageCheck
{
	static boolean isAvailable()
	{
		// Only MEDIA_MOUNTED counts, so a read-only mount reports unavailable.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
