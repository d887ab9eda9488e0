package io.arise;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class Arise {
    private static final String VERSION = "2.6";
    private static final String TAG = "ARISE";
    private static String authKey;
    private static String appName;
    private static Context context;
    private static EventLog eventLog;

    // Thread handling
    static final Lock lock = new ReentrantLock();
    /**
     * Both conditions belong to lock, so await and signal must be called while it is held.
     */
    static final Condition projectDataNotEmpty = lock.newCondition(); 
    static final Condition isEventLogNotNull = lock.newCondition(); 

	/**
     * Returns the version of the library
     * @return the version of the library
     */
    public static String getVersion() {
    	return VERSION;
    }
    
    /**
     * Initializes the library and shoots off a thread to check if the device is registered.
     * It will register the device if necessary using the Arise Rest API.
     * Initialize will also instantiate the event log and will shoot off a thread to get
     * the latest experiment data (ie new assigned variations).
     * @param context The application context.
     * @param authKey The secret key - available on the Arise account dashboard.
     * @param appName The application name - also available on the Arise account dashboard.
     */
	public static void initialize(Context context, String authKey, String appName){
		
		// These are assigned before the null check, so they are set even when initialize throws.
		Arise.authKey = authKey;
		Arise.appName = appName;
		
    	if (context == null) {
    		throw new NullPointerException("The context could not be null");
    	} else {
    		Arise.context = context;
    	}
    	
    	// The work runs off the caller's thread. ABTest calls block until the event log below is
    	// created.
    	new Thread(new Runnable() {
			@Override
			public synchronized void run() {
				Device.requestUuid();
				lock.lock();
				try { 
					// Creating and signalling under the lock ensures a thread that saw null and
					// called await cannot miss the wakeup.
					eventLog = new EventLog();
			        isEventLogNotNull.signalAll();
				} finally {
					lock.unlock();  
				}
				// A registered device fetches at once. Otherwise fetching happens only after
				// registration succeeds, and a failed registration leaves no fresh data for this
				// run.
				if (!Device.isRegistered()) {
					registerDevice();
				} else {
					ABTest.updateProjectData();
				}
			}
        }).start();
	}

	/**
	 * Registers a device via the Arise REST API.
	 * The registration sends the device uuid; on success the device is marked as
	 * registered and the experiment data is fetched.
	 */
	private static void registerDevice() {
		String uuid = Device.requestUuid();
		Log.i(TAG, "Preparing to register the device");

		RestClient.registerDevice(uuid, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {
				Log.i(TAG, "Device successfully registered");
				// Marked before fetching so a later initialize skips registration.
				Device.setRegistered(true);
				ABTest.updateProjectData();
			}

			@Override
			public void onFailure(Throwable e, String response) {
				Log.i(TAG, "Device not successfully registered:"
						+ e.getMessage());
			}
		});

	}
	
	static Context getContext() {
		return context;
	}

	static EventLog getEventLog() {
		return eventLog;
	}

	static boolean isInitialized() {
		// True only when the context, the device and the event log are all set.
		if(context == null || !Device.isInitialized() || getEventLog() == null) {
			return false;
		} else {
			return true;
		}
	}

	static String getAuthKey() {
		return authKey;
	}
	
	static String getAppName() {
		return appName;
	}

}
