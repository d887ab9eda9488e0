/*
 * Robolectric tests that start the in-memory replacement of the REST API and point the library at
 * it through the arise.baseUrl system property. They then drive Arise.initialize, ABTest and
 * Device as an app would. The static helpers are shared with the other test classes. initialize
 * waits on the library's signal, and variation turns the listener into a blocking call. awaitLog
 * and awaitEvents poll because posts and listeners finish on background threads.
 */
package io.arise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import io.arise.stub.AriseApi;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The library's jobs as an app calls them, against the replacement of the REST API.
 */
@RunWith(RobolectricTestRunner.class)
public class AriseTest {
	/**
	 * Started once in setUp and shared by every test of this class.
	 */
	static AriseApi api;

	/**
	 * Starts the replacement with app "demo" and its tag "color", and points the library at it.
	 * RestClient reads the setting once, so every test of a class shares it.
	 */
	static AriseApi startApi() throws Exception {
		AriseApi started = AriseApi.start("secret");
		started.addTag("demo", "color", "red", "blue");
		System.setProperty("arise.baseUrl", started.baseUrl());
		return started;
	}

	/**
	 * Starts the replacement shared by this class's tests.
	 */
	@BeforeClass
	public static void setUp() throws Exception {
		api = startApi();
	}

	/**
	 * Initializes the library and waits for its signal that the experiment data is stored.
	 * @return false when no data came within the timeout
	 */
	static boolean initialize(String authKey) throws InterruptedException {
		// The lock is held from before initialize until await, so a signal sent under the same
		// lock can't arrive before this thread is waiting.
		Arise.lock.lock();
		try {
			Arise.initialize(RuntimeEnvironment.getApplication(), authKey, "demo");
			// Gives true once signalled and false after ten seconds without a signal.
			return Arise.projectDataNotEmpty.await(10, TimeUnit.SECONDS);
		} finally {
			Arise.lock.unlock();
		}
	}

	/**
	 * Returns what getVariationWithListener delivers for a tag.
	 */
	static String variation(String tag) throws InterruptedException {
		// Capacity one is enough, since each request delivers a single value.
		BlockingQueue<String> delivered = new ArrayBlockingQueue<>(1);
		ABTest.getVariationWithListener(tag, "default", delivered::add);
		// poll gives null on timeout, which makes the caller's assertions fail instead of hanging.
		return delivered.poll(10, TimeUnit.SECONDS);
	}

	/**
	 * Polls, for at most ten seconds, until a tag has logged a message starting with text.
	 */
	static void awaitLog(String tag, String text) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			// ShadowLog captures the android.util.Log calls made under Robolectric, so the
			// library's messages can be matched by tag.
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
				if (item.msg.startsWith(text)) {
					return;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("not logged: " + text);
	}

	/**
	 * Polls, for at most ten seconds, until the replacement holds count events.
	 */
	static List<AriseApi.Event> awaitEvents(AriseApi api, int count) throws InterruptedException {
		for (int i = 0; i < 100 && api.events().size() < count; i++) {
			Thread.sleep(100);
		}
		// Returns the replacement's list even if count was never reached, so callers still check
		// the size.
		return api.events();
	}

	/**
	 * initialize refuses a null context.
	 */
	@Test(expected = NullPointerException.class)
	public void initializeWithoutContextThrows() {
		Arise.initialize(null, "secret", "demo");
	}

	/**
	 * Registration, the stored variation, the default, a stored number delivered as text, and the
	 * view and conversion events, with a view dropped before any stored variation was delivered.
	 */
	@Test
	public void registersDeliversAndRecordsEvents() throws Exception {
		assertTrue(initialize("secret"));
		String uuid = Device.requestUuid();
		// The replacement records each registered device as app/deviceId when it receives the PUT.
		assertTrue(api.devices().contains("demo/" + uuid));
		assertTrue(Device.isRegistered());

		// No variation has been delivered yet, so the view is dropped with an ABTEST log line and
		// nothing is posted.
		ABTest.recordView("color");
		awaitLog("ABTEST", "No experiment values");
		assertTrue(api.events().isEmpty());

		String color = variation("color");
		// The replacement picks a variation from the device id's hash code, so either value can
		// come.
		assertTrue(color, color.equals("red") || color.equals("blue"));
		// size is not a tag of app demo, so the listener gets the default.
		assertEquals("default", variation("size"));
		// Overwrites the stored experiment data with a JSON number, to check that it is delivered
		// as the text "3".
		try (OutputStream out = RuntimeEnvironment.getApplication().openFileOutput("experiment.json", Context.MODE_PRIVATE)) {
			out.write("{\"count\": 3}".getBytes(StandardCharsets.UTF_8));
		}
		assertEquals("3", variation("count"));

		ABTest.recordView("color");
		ABTest.recordConversion("color");
		// Both posts are asynchronous and can finish in either order, which is why the types are
		// compared as a set below.
		List<AriseApi.Event> events = awaitEvents(api, 2);
		assertEquals(2, events.size());
		for (AriseApi.Event event : events) {
			assertEquals("color", event.tag());
			assertEquals(uuid, event.deviceId());
		}
		assertEquals(Set.of("view", "conversion"), Set.of(events.get(0).type(), events.get(1).type()));
	}
}
