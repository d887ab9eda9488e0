/*
 * Starts the REST API replacement with two tags for app demo and initializes the library. It then
 * asks for three variations through listeners and prints each one. Finally it records a view and a
 * conversion on button_color and prints the events the replacement received.
 */
package io.arise;

import io.arise.stub.AriseApi;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The library's example, run with `mvn -B -q test -Dtest=Example` under Robolectric against the
 * replacement of the REST API in stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
	/**
	 * Initializes the library, asks for three variations, records a view and a conversion and
	 * prints what the library and the replacement computed.
	 */
	@Test
	public void run() throws Exception {
		AriseApi api = AriseApi.start("demo-key");
		api.addTag("demo", "button_color", "red", "green");
		api.addTag("demo", "headline", "short", "long");
		System.setProperty("arise.baseUrl", api.baseUrl());
		System.out.println("Arise version " + Arise.getVersion());

		// The result is ignored, so a timeout doesn't stop the example.
		AriseTest.initialize("demo-key");
		// One count per requested tag; the timed await ends the wait after ten seconds if a
		// listener is never called.
		final CountDownLatch delivered = new CountDownLatch(3);
		// not_in_app is never added to the replacement, so its listener gets "default".
		for (final String tag : new String[] {"button_color", "headline", "not_in_app"}) {
			ABTest.getVariationWithListener(tag, "default", new VariationListener() {
				@Override
				public void onVariationAvailable(String variation) {
					System.out.println("variation of " + tag + ": " + variation);
					delivered.countDown();
				}
			});
		}
		delivered.await(10, TimeUnit.SECONDS);

		ABTest.recordView("button_color");
		ABTest.recordConversion("button_color");
		// Waits up to ten seconds for the two posts and prints whatever arrived by then.
		for (AriseApi.Event event : AriseTest.awaitEvents(api, 2)) {
			System.out.println("recorded: " + event);
		}
		api.stop();
	}
}
