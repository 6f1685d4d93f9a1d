/*
 * Holds one shared payment record. init must run first, since beginPay and payOK both use the
 * preferences and the prefix it sets.
 */
package com.bravelin.Tools;

import android.app.Activity;
import android.content.SharedPreferences;

import java.util.UUID;

// The pay record: each pass that beginPay issues is kept in the activity's preferences, first as begun, then as paid.
public class STPay {

	private static final STPay instrins = new STPay();
	private SharedPreferences prefs;
	private String app;

	public static STPay getInstrins() {
		return instrins;
	}

	public void init(int appID, int channel, Activity activity) {
		app = appID + "-" + channel;
		prefs = activity.getPreferences(Activity.MODE_PRIVATE);
	}

	public String beginPay(int point) {
		// With appID 3, channel 1 and point 10 the key is "3-1-10-" plus a random UUID, so each
		// call makes a new key.
		String pass = app + "-" + point + "-" + UUID.randomUUID();
		prefs.edit().putString(pass, "begun").apply();
		return pass;
	}

	public void payOK(String pass) {
		if (prefs.contains(pass)) {
			prefs.edit().putString(pass, "paid").apply();
		}
	}
}
