/*
 * Keeps the device's identity in a private SharedPreferences file reached through
 * Arise.getContext(), so that context must be set before any method here runs. requestUuid makes a
 * random UUID on its first call and stores it, isInitialized reports whether that has happened,
 * and the registered flag is written and read beside it.
 */
package io.arise;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

class Device {
	private static final String TAG = "DEVICE";
	private static final String PREFS = "io.arise.device";
	private static final String UUID_KEY = "uuid";
	private static final String REGISTERED_KEY = "registered";

	/**
	 * Returns the device uuid, made once and kept in the app's SharedPreferences.
	 * @return The device uuid
	 */
	static synchronized String requestUuid() {
		// The method is synchronized on the class, so two first calls can't both read null and
		// store different uuids.
		String uuid = prefs().getString(UUID_KEY, null);
		if (uuid == null) {
			uuid = UUID.randomUUID().toString();
			// commit writes synchronously, so the new uuid is stored before it is returned and
			// later reads see it.
			prefs().edit().putString(UUID_KEY, uuid).commit();
			Log.i(TAG, "Device uuid created: " + uuid);
		}
		return uuid;
	}

	/**
	 * Tells whether the device uuid exists.
	 * @return true once requestUuid has made the uuid
	 */
	static boolean isInitialized() {
		return prefs().contains(UUID_KEY);
	}

	/**
	 * Tells whether the device was registered with the Arise REST API.
	 * @return The registered flag kept in the SharedPreferences
	 */
	static boolean isRegistered() {
		// Gives false when the flag was never written, as on a fresh install.
		return prefs().getBoolean(REGISTERED_KEY, false);
	}

	/**
	 * Keeps the registered flag across app starts.
	 * @param registered Whether the device is registered
	 */
	static void setRegistered(boolean registered) {
		prefs().edit().putBoolean(REGISTERED_KEY, registered).commit();
		Log.i(TAG, "Device registered: " + registered);
	}

	/**
	 * Returns the SharedPreferences that hold the device data.
	 */
	private static SharedPreferences prefs() {
		return Arise.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
