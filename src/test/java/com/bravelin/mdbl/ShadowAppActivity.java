/*
 * Stands in for AppActivity's three static callbacks. Each one appends its kind (exit, shop or
 * gift) and its number to one list that the tests compare against.
 */
package com.bravelin.mdbl;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

// Records what AppActivity tells the game through its native callbacks.
@Implements(AppActivity.class)
public class ShadowAppActivity extends ShadowActivity {

	/**
	 * It is static and never cleared here, so tests must clear it before each run.
	 */
	static final List<String> told = new ArrayList<>();

	@Implementation
	protected static void callbackExit(int callback) {
		told.add("exit " + callback);
	}

	@Implementation
	protected static void buyIsOKInShop(int result) {
		told.add("shop " + result);
	}

	@Implementation
	protected static void buyIsOKInGiftBox(int result) {
		told.add("gift " + result);
	}
}
