/*
 * Checks the retry path of EventLog. A view on a tag that the replacement doesn't have is refused
 * and logged as not sent. Once the tag is added, the next send, started here by a conversion,
 * carries both the kept view and the conversion.
 */
package io.arise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.arise.stub.AriseApi;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * An event whose post fails stays in the event log for the next send.
 */
@RunWith(RobolectricTestRunner.class)
public class EventRetryTest {
	/**
	 * A view on a tag the REST API doesn't have yet goes out once it has the tag.
	 */
	@Test
	public void failedEventGoesOutWithTheNextSend() throws Exception {
		// Starts a fresh replacement for this class, with its own empty device and event state.
		AriseApi api = AriseTest.startApi();
		assertTrue(AriseTest.initialize("secret"));
		// A variation is requested first because views recorded before any delivery are dropped.
		AriseTest.variation("color");

		ABTest.recordView("banner");
		AriseTest.awaitLog("EVENTLOG", "Event not sent");
		assertTrue(api.events().isEmpty());

		// Until now the replacement answers the banner post with 404, because it only accepts
		// events on tags the app has.
		api.addTag("demo", "banner", "on", "off");
		ABTest.recordConversion("color");
		List<AriseApi.Event> events = AriseTest.awaitEvents(api, 2);
		assertEquals(2, events.size());
		assertTrue(events.stream().anyMatch(e -> e.tag().equals("banner") && e.type().equals("view")));
	}
}
