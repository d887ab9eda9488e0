/*
 * Checks a failed registration. The replacement answers 401 to the wrong User-Auth-Key, so no
 * device is recorded and the flag stays false. Listeners asked for a variation before and after
 * initialize all receive the default.
 */
package io.arise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.arise.stub.AriseApi;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A registration that the REST API refuses leaves the device unregistered and the defaults in use.
 */
@RunWith(RobolectricTestRunner.class)
public class RefusedRegistrationTest {
	/**
	 * A wrong auth key: the device stays unregistered and every listener gets the default.
	 */
	@Test
	public void refusedRegistrationKeepsDefaults() throws Exception {
		AriseApi api = AriseTest.startApi();
		// Both listeners wait for the event log, which initialize creates: both must wake.
		BlockingQueue<String> delivered = new LinkedBlockingQueue<>();
		// The unbounded queue collects both deliveries, one per listener.
		ABTest.getVariationWithListener("color", "default", delivered::add);
		ABTest.getVariationWithListener("color", "default", delivered::add);
		Arise.initialize(RuntimeEnvironment.getApplication(), "wrong", "demo");
		// AriseTest.initialize isn't used because it waits for experiment data, which the
		// replacement only serves to registered devices; this log line marks the end of the
		// attempt instead.
		AriseTest.awaitLog("ARISE", "Device not successfully registered");

		assertFalse(Device.isRegistered());
		assertTrue(api.devices().isEmpty());
		assertEquals("default", delivered.poll(10, TimeUnit.SECONDS));
		assertEquals("default", delivered.poll(10, TimeUnit.SECONDS));
		// A request made after the failed registration also gets the default.
		assertEquals("default", AriseTest.variation("color"));
	}
}
