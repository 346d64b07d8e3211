package com.elviza.gpstrip;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.Toast;

import java.util.Vector;

/**
 * 
 * This service handles GPS functionality and the measured distance counters,
 * independent of screen orientation changes.
 * GPSTrip - should only draw and process keys.  
 * 
 */
public class GPSTripService extends Service {
	
	public static final String BROADCAST_ACTION = "com.elviza.gpstrip.service.DistanceUpdateEvent";
	
	public static final int DIST_UPDATE = 1; // broadcast action type
	public static final int STAT_UPDATE = 2; // broadcast action type
	
	/** Constants used to differentiate between the different notification icons */
	public static final int ICO_STAT_RUN = 1;
	public static final int ICO_STAT_GPS_OK = 2;
	public static final int ICO_STAT_GPS_FAIL = 3;
	public static final int ICO_STAT_GPS_NoSig = 4;
	public static final int ICO_STAT_GPS_BadSig = 5;
	/**
	 * The +256 offset keeps the fix states (257 to 259) apart from the codes 1 to 5.
	 */
	public static final int ICO_STAT_GPS_NoFix = 1 + 256;
	public static final int ICO_STAT_GPS_2dFix = 2 + 256;
	public static final int ICO_STAT_GPS_3dFix = 3 + 256;
	
    private NotificationManager mNM;
    private Notification notification = null;
    private PendingIntent contentIntent = null;
    
	public final static String SETTINGS_STRING ="GPSTrip" ; // shared preferences file name
		
    private final IBinder mBinder = new LocalBinder();
	private LocationListener locationListener;
	private GnssStatus.Callback gpsstatusListener;
	
	private LocationManager lm;
     // calculated distance
	private static final Vector<Counter> Counters = new Vector<Counter>();
	private Location last_loc = null;
	private float Distanse = 0;

	/**
	 * This is in m/s, which is about 1.08 km/h.
	 */
	private static float min_speed = 0.3f;

    // broadcast related stuff
    private static final Intent broadcast = new Intent(BROADCAST_ACTION);
	private int cur_event = 0;
	
	public int GetBroadcastEvent(){
		return cur_event;
	}

	private int satellites_count = 0;
	private int satellites_usedInFix = 0;
	
	public int GetSatelliteCount(){
		return satellites_count;
	}

	public int GetSatelliteCountUsedInFix(){
		return satellites_usedInFix;
	}
		
	
	public class Counter{
		
		private int Number;
		private float Distance;
		private boolean Back;
		private boolean Pause;

		private String  PrefDistanceString ;
		private String PrefBackString ;
		private String PrefPauseString ;

		
		/** Constructor */
		public Counter(int iNumber) {
			setNumber(iNumber);
			
			// The preference keys are per counter, for example "distance0", "back0" and "pause0"
			// for counter 0.
			PrefDistanceString ="distance" + String.valueOf(getNumber()); 	
			PrefBackString = "back" + String.valueOf(getNumber());
			PrefPauseString = "pause" + String.valueOf(getNumber());
			
	        // restore the saved counter state
	        SharedPreferences settings = getSharedPreferences(SETTINGS_STRING, MODE_PRIVATE);
	        setDistance(settings.getFloat(PrefDistanceString, 0));
	        setBack(settings.getBoolean(PrefBackString, false));
	        setPause(settings.getBoolean(PrefPauseString, false));
		}

		public void onDestroy() {
			// save distance counter setting
	        SharedPreferences.Editor prefEditor = getSharedPreferences(SETTINGS_STRING, MODE_PRIVATE).edit();
	        prefEditor.putFloat(PrefDistanceString, getDistance());
	        prefEditor.putBoolean(PrefBackString, getBack());
	        prefEditor.putBoolean(PrefPauseString, getPause());
	        prefEditor.commit();
		}
		
		public int getNumber() {
			return Number;
		}

		public float getDistance() {
			return Distance;
		}

		public boolean getBack() {
			return Back;
		}

		public boolean getPause() {
			return Pause;
		}

		public void setNumber(int iNumber) {
			Number = iNumber;
		}

		public void setDistance(float iDistance) {
			Distance = iDistance;
		}

		public void setBack(boolean iBack) {
			Back = iBack;
		}

		public void setPause(boolean iPause) {
			Pause = iPause;
		}

		public void invertBack() {
			Back = !Back;
		}

		public void invertPause() {
			Pause = !Pause;
		}
		
		/** Adds the travelled distance, or subtracts it when counting back; ignored while paused */
		public void onDistanceUpdate(float dDistance) {
			// When counting back, Distance can drop below zero; it is not clamped.
			if (Pause == false) {
				if (Back == true) {
					Distance -= dDistance;
				} else {
					Distance += dDistance;
				}
			}
		}
	} // End of the Counter class

	@Override
	public void onCreate() {
		super.onCreate();

		// init counters
		if (Counters.size() < 3) { 
			// Counters is static, so it outlives a service instance in the same process. The size
			// check stops a second onCreate from adding three more counters, and only empty lists
			// are refilled because onDestroy clears it.
			for (int i = 0; i < 3; i++) {
				Counters.add(new Counter(i));
			}
		}
		
	    // Get a reference to the NotificationManager
        mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // get location manager service
        locationListener = new MyServiceLocationListener(); // location listener (GPS changes)
        gpsstatusListener = new MyGpsStatusListener(); 
        lm = (LocationManager) getSystemService(LOCATION_SERVICE);  
        
        // Register the listener with the Location Manager to receive location updates
        lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener);			
		lm.registerGnssStatusCallback(gpsstatusListener);
	   
        showNotification(ICO_STAT_GPS_OK);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		lm.removeUpdates(locationListener);
		lm.unregisterGnssStatusCallback(gpsstatusListener);

		// Cancel the persistent notifications.
    	mNM.cancelAll();

		// save distance counters
    	for (int i = 0; i < Counters.size(); i++) {
    		Counters.elementAt(i).onDestroy();
		}
    	// Cleared only after every counter is saved, so the next onCreate rebuilds the counters
    	// from preferences instead of keeping the old objects.
    	Counters.clear();
	}
	
	
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	/** Manager for the service - use it in your activity to get access to the service */
	public class LocalBinder extends Binder {
		GPSTripService getService() {
			return GPSTripService.this;
		}
	}


	/** Show a notification while this service is running. */
	private void showNotification(int iconType) {
    	// This is the icon to use on the notification
        int icon = R.drawable.stat_sample;
        // This is the scrolling text of the notification
        CharSequence text = getText(R.string.gpstrip_service_info);
        // What time to show on the notification
        long notifyWhen = System.currentTimeMillis(); 
        
        // The PendingIntent to launch our activity if the user selects this notification
        if (contentIntent == null) {
        	contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, GPSTrip.class), 0);	
        }
        
        // Set the icon, scrolling text and timestamp
        if (notification == null) {
        	// Built once and reused on later calls; only the first call sets its text and flags.
        	notification = new Notification(icon, null, notifyWhen);
            // Set the info for the views that show in the notification panel.
            notification.setLatestEventInfo(this, getText(R.string.gpstrip_service_text), text, contentIntent);
        	
            notification.flags |= Notification.FLAG_ONGOING_EVENT;
            notification.icon = icon;
        }
        // Send the notification.
        // A string id is used as the notification id because it is a unique number.
        mNM.notify(R.string.local_service_started, notification);
    }
	
	
	private class MyServiceLocationListener implements LocationListener {

		public void onLocationChanged(Location loc) {

			// calculate distance and asign counters
			float Dist = 0;
			if (loc != null) {			
				if (last_loc != null) {
					Dist = loc.distanceTo(last_loc);
				}
				// A fix slower than min_speed adds nothing, but last_loc still moves forward. Slow
				// movement is therefore dropped, not saved for later.
				if (loc.hasSpeed()) {
					if (loc.getSpeed() >= min_speed) {
						Distanse += Dist;
					}
				} else {
					//assuming we don't know current speed, or speed is above minimal
					Distanse += Dist;
				}
				// remember the last known location
				last_loc = new Location(loc);
			}


			float dist_shown_accuracy = 1; // 1m

			// increment travel distance in each counter
			if (Distanse >= dist_shown_accuracy) {
				for (int i = 0; i < Counters.size(); i++) {
					Counter c = Counters.elementAt(i); 
					c.onDistanceUpdate(Distanse);
				}
				
				// Distances below 1 m carry over in Distanse until they add up. For example, 0.4 +
				// 0.7 = 1.1 m is passed to each counter at once, and then the total restarts from
				// zero.
				Distanse = 0;

				SendBroadcastEvent(DIST_UPDATE);
			}
		}

		public void onProviderDisabled(String provider) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
			switch (status) {
			default:
				break;
			}
		}
	} // End of the service location listener


	private class MyGpsStatusListener extends GnssStatus.Callback {

		@Override
		public void onFirstFix(int ttffMillis) {
			// Seeds last_loc at the first fix, when a last known location exists, so the next
			// location update already produces a distance.
			Location known = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (known != null) last_loc = new Location(known);
			Toast.makeText(getBaseContext(), "Received first gps FIX.", Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onSatelliteStatusChanged(GnssStatus status) {
			// get count of satellites
			// Reset before counting so the figures describe only the latest satellite list.
			satellites_count = 0;
			satellites_usedInFix = 0;
			while(satellites_count < status.getSatelliteCount()){
				if (status.usedInFix(satellites_count) == true) {
					satellites_usedInFix++;
				}
				satellites_count++;
			}
			
			SendBroadcastEvent(STAT_UPDATE);
		}
	}
	
	private void SendBroadcastEvent(int event) {
		// The broadcast intent carries no extras, so receivers learn the event type by calling
		// GetBroadcastEvent(). A later event overwrites it.
		cur_event = event;
		sendBroadcast(broadcast);
	}
	
	/** get counter by it's number */
	public Counter getCounter(int CounterNumber) {
		// Valid numbers are 0 to 2. Any other value, or a call after onDestroy has cleared the
		// list, throws ArrayIndexOutOfBoundsException.
		return Counters.elementAt(CounterNumber); 
	}
	
	/** Direct access to the last known GPS location */
	public Location getLocation() {
		// Returns null when called before onCreate has set lm.
		return (lm != null) ? lm.getLastKnownLocation(LocationManager.GPS_PROVIDER) : null;
	}
	
	/** Sets the minimal speed (given in km/h) below which distance is not counted */
	public void SetMinSpeed(float speed_kmh) {
		// Converts km/h to m/s. For example, 1 km/h becomes about 0.278 m/s and 3.6 km/h becomes 1
		// m/s. min_speed is static, so every instance shares it.
		double speed_mps = speed_kmh / 3.6 ;
		min_speed = (float) speed_mps;
	}
	
	
}
