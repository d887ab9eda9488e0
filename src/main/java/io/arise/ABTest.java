package io.arise;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ABTest {
	private static final String TAG = "ABTEST";
	/**
	 * Set only when a stored variation, not the default, was delivered. It is never reset and
	 * applies to all tags, so one delivered variation enables events for every tag.
	 */
	private static Boolean hasSentVariationToListener = false;

	/**
	 * Fetch the latest experiment data from the Arise Rest Api.
	 */
	static synchronized void updateProjectData() {
		String uuid = Device.requestUuid();
		Log.i(TAG, "Preparing to get the project data");
		RestClient.getProjectData(uuid, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {
				// signal() on a Condition requires holding its lock, so storing and signalling
				// both run under Arise.lock. The finally releases it even if storing throws.
				Arise.lock.lock();
				try {
					// Store the experiment data in the local filesystem
					ABTest.storeJson(response);
					Log.i(TAG, "Experiment data updated.");
					// Wake up a thread waiting for the experiment data
			        Arise.projectDataNotEmpty.signal();
				}
				finally {
					Arise.lock.unlock();
				}
			}

			@Override
			public void onFailure(Throwable e, String response) {
				Log.i(TAG, "Error while retrieving the experiment data:"
						+ e.getMessage());
			}
		});
	}

	/**
	 * Returns via a VariationListener the variation for a named tag. The listener is called
	 * from a background thread once the event log is available.
	 * @param tagName The tag for which we want the variation
	 * @param defaultValue The default value if no assigned variation exists
	 * @param variationListener The VariationListener asynchronously called with the variation assigned for the tagName
	 */
	public static void getVariationWithListener(final String tagName,
			final String defaultValue,
			final VariationListener variationListener) {
		// Runs on a new thread because the wait below blocks until Arise creates the event log.
		// The listener is called on this thread, not the caller's.
		new Thread(new Runnable() {
			@Override
			public synchronized void run() {
				try {
					//Make sure that events are available
					Arise.lock.lock();
					try {
						// The loop re-checks after each wakeup, so a spurious wakeup cannot pass a
						// null event log.
						while(Arise.getEventLog() == null) {
							Arise.isEventLogNotNull.await();
						}
					} finally {
						Arise.lock.unlock();
					}
					
					JSONObject experiment = ABTest.retrieveJson();
					boolean hasNoValue = experiment.isNull(tagName);

					// An empty object means the file was missing, unreadable or unparseable. In
					// that case, or when the tag is absent or JSON null, the default is delivered.
					if (ABTest.retrieveJson().length() == 0 || hasNoValue) {
						variationListener.onVariationAvailable(defaultValue);
					} else {
						// The flag is set only on this branch, so delivering defaults never
						// enables event recording. getString turns a stored number or boolean into text.
						String experimentValue = experiment
								.getString(tagName);
						ABTest.hasSentVariationToListener = true;
						variationListener.onVariationAvailable(experimentValue);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (InterruptedException e) {
					Log.d(TAG, "Thread interupted");
				}

			}
		}
		).start();
	}

	/**
	 * Contacts the Arise Rest API to record a view event associated with the tagName
	 * The call has no effect if no variation has been requested (with getVariationWithListener)
	 * beforehand.
	 * @param tagName The tag name
	 */
	public static synchronized void recordView(String tagName) {
		recordEvent(tagName, RestClient.EventType.VIEW);
	}

	/**
	 * Records a conversion event. The call has no effect if no variation has been requested (with getVariationWithListener)
	 * beforehand.
	 * @param tagName The tag name
	 */
	public static synchronized void recordConversion(String tagName) {
		recordEvent(tagName, RestClient.EventType.CONVERSION);
	}
	
	/**
	 * Helper function to record events.
	 * @param tagName The tag name
	 * @param eventType The kind of event to record
	 */
	private static synchronized void recordEvent(final String tagName, final RestClient.EventType eventType) {
		new Thread(new Runnable() {
			@Override
			public synchronized void run() {
				try {
					//Make sure that events are available
					Arise.lock.lock();
					try {
						while(Arise.getEventLog() == null) {
							Arise.isEventLogNotNull.await();
						}
					} finally {
						Arise.lock.unlock();
					}
					
					// Events are dropped until some variation was delivered.
					if(hasSentVariationToListener) {
						// Milliseconds since the epoch, sent as the event timestamp.
						Long timestamp = System.currentTimeMillis();
						EventLog eventLog = Arise.getEventLog();
						eventLog.addEvent(tagName, eventType, timestamp);
						Log.i(TAG, "Event recorded");
						eventLog.sendLog();
					} else {
						Log.d(TAG, "No experiment values. Ignore the view or conversion event");
					}
				} catch (InterruptedException e) {}	
			}
		}).start();
	}

	/**
	 * Stores the json string in the local file system in a file called experiment.json
	 * @param json The json string to store
	 */
	private static void storeJson(String json) {
		try {
			// MODE_PRIVATE replaces any earlier file, so each successful fetch overwrites the
			// previous data.
			Writer out = new BufferedWriter(new OutputStreamWriter(
					Arise.getContext().openFileOutput("experiment.json",
							Context.MODE_PRIVATE), "utf8"));
			try {
				out.write(json);
				Log.i(TAG, "Experiment data updated");
			} finally {
				// Closing flushes the BufferedWriter; without it the data may stay in the buffer
				// and the file may be incomplete.
				out.close();
			}
		} catch (java.io.FileNotFoundException e) {
			Log.e(TAG,
					"Could not open the Arise experiment file for output:"
							+ e.getMessage());
			e.printStackTrace();
		} catch (java.io.IOException e) {
			Log.e(TAG, "Could not write to the Arise experiment file:"
					+ e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Retrieves the experiment data from the file system and returns a JSONObject
	 * @return The JSONObject representing the experiment
	 */
	private static JSONObject retrieveJson() {
		String strContent;

		try {
			Reader reader = new BufferedReader(new InputStreamReader(Arise
					.getContext().openFileInput("experiment.json"), "utf8"));
			StringBuffer strContentBuffer = new StringBuffer("");
			int ch;
			while ((ch = reader.read()) != -1) {
				strContentBuffer.append((char) ch);
			}
			strContent = strContentBuffer.toString();
			reader.close();
			return new JSONObject(new JSONTokener(strContent));
		} catch (java.io.FileNotFoundException e) {
			// No file exists before the first successful fetch, and callers then fall back to
			// defaults.
			return new JSONObject();
		} catch (JSONException e) {
			Log.w("TAG", e.getMessage());
			return new JSONObject(); // In case the JSON parsing fails
		} catch (java.io.IOException e) {
			return new JSONObject();
		}
	}

	/**
	 * Instance accessor for the class-wide flag.
	 */
	Boolean hasSentVariationToListener() {
		return hasSentVariationToListener;
	}
}
