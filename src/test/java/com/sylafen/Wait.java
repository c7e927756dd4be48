/*
 * Lets a test wait, for at most about five seconds, for a condition that a background result makes
 * true, and fails the test if it never does.
 */
package com.sylafen;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Runs the main looper until work done on other threads (AsyncTasks, downloads) shows. */
public class Wait {
	public static void until(BooleanSupplier condition) throws InterruptedException {
		// 200 rounds of 25 ms; a condition that already holds returns at once, and each idle runs
		// the callbacks that other threads posted.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		assertTrue(condition.getAsBoolean());
	}
}
