/*
 * Buffers view and conversion events in memory and posts them through RestClient.postEvent, one
 * asynchronous post per event, each carrying the device uuid. addEvent, sendLog and the failure
 * callback share the events list under this object's lock. sendLog drains the list into a snapshot
 * first, so events added while posting, or put back after a failed post, wait in the list for a
 * later sendLog.
 */
package io.arise;

import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.ArrayList;
import java.util.List;

class EventLog {
	private static final String TAG = "EVENTLOG";
	/**
	 * Guarded by this EventLog's monitor; every read and write takes that lock.
	 */
	private final List<Event> events = new ArrayList<Event>();

	/**
	 * One view or conversion event waiting to be sent.
	 */
	private static class Event {
		final String tagName;
		final RestClient.EventType eventType;
		final Long timestamp;

		/**
		 * Creates an event.
		 */
		Event(String tagName, RestClient.EventType eventType, Long timestamp) {
			this.tagName = tagName;
			this.eventType = eventType;
			this.timestamp = timestamp;
		}
	}

	/**
	 * Keeps an event until the next sendLog.
	 * @param tagName The tag name
	 * @param eventType The kind of event
	 * @param timestamp Milliseconds since the epoch
	 */
	synchronized void addEvent(String tagName, RestClient.EventType eventType, Long timestamp) {
		events.add(new Event(tagName, eventType, timestamp));
	}

	/**
	 * Posts every kept event to the Arise REST API. An event whose post fails goes back into
	 * the log, to go out with the next sendLog.
	 */
	void sendLog() {
		List<Event> pending;
		// The copy and the clear happen under one lock, so an event added between them can't be
		// cleared without being sent.
		synchronized (this) {
			pending = new ArrayList<Event>(events);
			events.clear();
		}
		// Creates and stores the uuid if none exists yet.
		String uuid = Device.requestUuid();
		for (final Event event : pending) {
			RestClient.postEvent(uuid, event.timestamp, event.eventType, event.tagName,
					new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(String response) {
					Log.i(TAG, "Event sent: " + event.eventType + " " + event.tagName);
				}

				@Override
				public void onFailure(Throwable e, String response) {
					// The callback runs on another thread, and inside the anonymous handler this
					// is the handler, so the lock is taken on the outer EventLog explicitly.
					synchronized (EventLog.this) {
						events.add(event);
					}
					Log.e(TAG, "Event not sent, kept for the next send:" + e.getMessage());
				}
			});
		}
	}
}
