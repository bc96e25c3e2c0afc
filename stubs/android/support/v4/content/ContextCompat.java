/*
 * Stand-in for the Android support library's ContextCompat, written from this app's callers:
 * hands on to the platform's Context.startForegroundService where it exists.
 */
package android.support.v4.content;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class ContextCompat {
	public static void startForegroundService(Context context, Intent intent) {
		if (Build.VERSION.SDK_INT >= 26)
			context.startForegroundService(intent);
		else context.startService(intent);
	}
}
