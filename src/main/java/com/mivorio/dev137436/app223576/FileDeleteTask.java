package com.mivorio.dev137436.app223576;

import android.os.Handler;
import android.os.Looper;

import java.io.File;

// Deletes a file off the main thread, then tells its callback on the main thread.
public class FileDeleteTask
{
	public interface DeleteCallback
	{
		void onDeleteResult(boolean success);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(final DeleteCallback callback)
	{
		this.callback = callback;
	}

	public void execute(final String path)
	{
		// The callback runs on the main thread whichever thread called execute.
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		new Thread(() ->
		{
			// False when nothing was deleted, a missing file included.
			final boolean success = new File(path).delete();
			mainHandler.post(() -> callback.onDeleteResult(success));
		}, "FileDeleteTask").start();
	}
}
