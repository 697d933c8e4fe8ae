package com.ts.phone.dev;

import org.junit.runner.JUnitCore;

/** Starts the app under Robolectric (its host): mvn -q test-compile exec:java@run-app. Not a test. */
public class RunApp {
	public static void main(String[] args) {
		// Runs AppSession through JUnit; the exit status is 1 when any of its tests fails.
		boolean ok = new JUnitCore().run(AppSession.class).wasSuccessful();
		System.exit(ok ? 0 : 1);
	}
}
