/*
 * Static helpers for the services: one checks for any non-loopback network interface that is up,
 * and one puts a cache service into the foreground with a fixed notification.
 */
package com.dalrerix.songoffline;

import android.app.Service;
import android.support.v4.app.NotificationCompat;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Helpers shared by the services.
 */
public class Utils {
	/**
	 * Tests whether a network can be reached.
	 * @return the returned value is {@code true} while a network interface other than loopback is
	 * up.
	 */
	public static boolean isNetworkAvailable() {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces != null && interfaces.hasMoreElements()) {
				NetworkInterface networkInterface = interfaces.nextElement();
				// Loopback is skipped because it connects to no other host; any other interface
				// that is up counts, whether or not it has a route out.
				if (networkInterface.isUp() && !networkInterface.isLoopback()) {
					return true;
				}
			}
		} catch (SocketException ex) {
			// no interface can be read
		}
		return false;
	}

	/**
	 * Shows the notification that a service started with startForegroundService must show while
	 * it works on a cache map file.
	 * @param service is the service.
	 */
	static void startCacheForeground(Service service) {
		// One fixed notification id is used, so repeated calls replace the same notification; on
		// Android 8 and later the channel must already exist.
		service.startForeground(
				R.id.audio_cache_notification,
				new NotificationCompat.Builder(service, AudioCacheService.AUDIO_CACHE_CHANNEL_ID)
						.setContentTitle(service.getString(R.string.status_saving_cache))
						.setSmallIcon(android.R.drawable.stat_notify_sync)
						.build()
		);
	}
}
