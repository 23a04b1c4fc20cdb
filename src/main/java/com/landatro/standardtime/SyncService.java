package com.landatro.standardtime;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class SyncService extends Service {
    /**
     * 900000 ms = 15 × 60 × 1000.
     */
    private final long UPDATE_INTERVAL = 900000; // every 15 minutes

	Context Context = null;
    private Timer timer = new Timer();
    private boolean bScheduled = false;

    protected static void AddStatusText(String sAdd) {
    	// The service has nowhere to show status text
    }
    
    public SyncService() {
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        // Returns no binder, so this service can only be started, not bound.
        return null;
    }
    
    @Override
    public void onCreate() {
    }
    
    @Override
    public void onDestroy() {
        if(timer != null) {
            timer.cancel();
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startid) {
        this.Context = Globals.Context;

        // The first sync runs one interval after start, not immediately. Only the first start
        // command schedules the repeating task; later ones find it in place.
        if (bScheduled) return Service.START_STICKY;
        bScheduled = true;
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
            	new SyncThread().execute("");
            }
        }, UPDATE_INTERVAL, UPDATE_INTERVAL);
        
        // START_STICKY asks the system to recreate the service after it is killed.
        return Service.START_STICKY;
    }

    public static boolean isInSyncSchedule() {
		// Return whether or not we are allowed to sync:
		 // between the hours of 6am and 8pm
		Calendar cal = Calendar.getInstance();
		
		cal.setTime(new Date());
		int nHourOfDay = cal.get(Calendar.HOUR_OF_DAY);

		// Allows local hours 6 through 19. Syncing stops from 20:00 until 06:00.
		return (nHourOfDay >= 6 && nHourOfDay < 20);
	}

	private class SyncThread extends AsyncTask<String, String, String> {

        @Override                                      
        protected void onPreExecute() {
            
        }

        @Override
        protected String doInBackground(String... params) {

        	// Every exception is dropped. An exception escaping doInBackground would crash the
        	// app, while here the next timer tick simply tries again.
        	try {
        		if (SyncService.isInSyncSchedule()) {
        			Sync SyncST = new Sync();
        			
        			SyncST.completeSync(false);
        		}
        	} catch (Exception e) {
        	}        	
                
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
        }                                          

        @Override                                      
        protected void onPostExecute(String result) {
            
        }                           
    }

}
