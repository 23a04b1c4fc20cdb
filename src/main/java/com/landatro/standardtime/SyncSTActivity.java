/*
 * Lets the user run a full sync by hand and shows its progress and the time of the last sync. The
 * sync button clears the status box and starts a SyncThread. On a background thread it drives a
 * new Sync object through setup, authentication, a session that first fetches each record type and
 * then sends pending ones, and the end of the sync, publishing the object's sStatus after each
 * step. onProgressUpdate writes each status into the text box on the UI thread and refreshes the
 * last-sync label once the finished text appears. The clear button blanks the stored
 * "LastSTSyncSQLTime" value.
 */
package com.landatro.standardtime;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.Date;

public class SyncSTActivity extends SherlockActivity {
	Button btnSyncNow;
	Button btnClearSyncTime;
	EditText editSyncStatus;
	TextView textLastSync;
	Sync SyncST = new Sync();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sync_st);
		Globals.Context = this;
		Globals.Activity = this;

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		btnSyncNow = (Button) findViewById(R.id.syncST);
		btnClearSyncTime = (Button) findViewById(R.id.btnClearSyncTime);
		editSyncStatus = (EditText) findViewById(R.id.editSyncStatus);
		textLastSync = (TextView) findViewById(R.id.textLastSync);
		editSyncStatus.setText("");

		updateLastSyncDate();

		btnSyncNow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				editSyncStatus.setText("");
                // An AsyncTask instance can be executed only once, so each tap builds a new
                // SyncThread.
                new SyncThread().execute("");
			}
		});
		
		btnClearSyncTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The label is set straight to the never text instead of calling
				// updateLastSyncDate.
				Globals.SetAppSetting("LastSTSyncSQLTime", "");
				textLastSync.setText(getString(R.string.sync_never));
			}
		});
		
		editSyncStatus.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view,MotionEvent event) {
			    // Keep the parent from intercepting touches while scrolling the status text
			    if (view.getId() ==R.id.editSyncStatus) {  
			        // Every touch event asks the parent not to intercept until ACTION_UP releases
			        // it, and ACTION_MASK strips the pointer index bits from the action. Returning
			        // false lets the EditText still handle the event itself.
			        view.getParent().requestDisallowInterceptTouchEvent(true);
			        switch (event.getAction() & MotionEvent.ACTION_MASK){
			        case MotionEvent.ACTION_UP:
			            view.getParent().requestDisallowInterceptTouchEvent(false);
			            break;
			        }
			    }
			    return false;
			}

		});

	}

	private class SyncThread extends AsyncTask<String, String, String> {

        @Override                                      
        protected void onPreExecute() {
            
        }

        @Override
        protected String doInBackground(String... params) {
        	// A fresh Sync is made per run, separate from the SyncST field, so no state carries
        	// over from an earlier run.
        	Sync sync = new Sync();
        	
        	sync.startSync();
        	// Initialize pending database records for sync and setup the sync object
        	if (sync.setupSync(true)) {
        		// Get API version
        		sync.GetApiVersion();

        		publishProgress(getString(R.string.sync_authenticate));
        		
        		// Authenticate with Sync Hub
        		boolean bAuthenticated = sync.Authenticate();
        		publishProgress(sync.sStatus);
        		// If authentication fails, only its status is shown. No session runs and the
        		// finished text is never published, so the last-sync label stays as it was. If
        		// setupSync returns false, nothing at all is published.
        		if (bAuthenticated) {
        			// Begin the syncing session
        			sync.BeginSyncSession();
        			
        			// Get new or changed records from Sync Hub
           			sync.GetClients();
        			// All Get steps run before any Send step. Each is followed by a publish so the
        			// status box shows every step's result in turn.
        			publishProgress(sync.sStatus);
        			sync.GetProjects();
           			publishProgress(sync.sStatus);
        			sync.GetCategories();
        			publishProgress(sync.sStatus);
        			sync.GetAccounts();
        			publishProgress(sync.sStatus);
        			sync.GetVehicles();
           			publishProgress(sync.sStatus);
           			sync.GetTimelogs();
        			publishProgress(sync.sStatus);
        			sync.GetExpenses();
        			publishProgress(sync.sStatus);
           			sync.GetQuickTasks();
           			publishProgress(sync.sStatus);

           			// Send pending records to Sync Hub
           			sync.SendClients();
           			publishProgress(sync.sStatus);
           			sync.SendProjects();
           			publishProgress(sync.sStatus);
           			sync.SendCategories();
           			publishProgress(sync.sStatus);
           			sync.SendAccounts();
           			publishProgress(sync.sStatus);
           			sync.SendVehicles();
           			publishProgress(sync.sStatus);
           			sync.SendTimelogs();
           			publishProgress(sync.sStatus);
           			sync.SendExpenses();
           			publishProgress(sync.sStatus);

           			// End the session
           			sync.EndSyncSession();
           			
           			// End the sync
           			sync.endSync();
           			// The finished text makes onProgressUpdate show the new last-sync time
           			publishProgress(sync.sStatus + getString(R.string.sync_finished));
        		}
        	} 
			return null;        
        }

        @Override
        protected void onProgressUpdate(String... values) {
        	String sStatus;
        	
        	// Only the first published value is used, since each publishProgress call in
        	// doInBackground passes one string.
        	sStatus = values[0];
        	
        	SetStatusText(sStatus);
        	// Matching is by substring, since the last publish appends the finished text to the
        	// final status.
        	if (sStatus.indexOf(getString(R.string.sync_finished)) >= 0) updateLastSyncDate();
        }                                          

        @Override                                      
        protected void onPostExecute(String result) {
            
        }                           
    }	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getSupportMenuInflater().inflate(R.menu.sync_st, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent IntentHome;
		Intent IntentSettings;
		boolean bRet;

		switch (item.getItemId()) {
			case android.R.id.home:
				IntentHome = new Intent(this, HomeActivity.class);
				startActivity(IntentHome);
				bRet = true;
				break;
				
			case R.id.action_settings:
				// Start the applications general settings
				IntentSettings = new Intent(this, SettingsActivity.class);
				startActivity(IntentSettings);
				bRet = true;
				break;
					
			default:
				// Let the system handle it
				bRet = super.onOptionsItemSelected(item);
				break;
		}

		return bRet;
	}

	protected void SetStatusText(String sStatus) {
		// Show a string in the status area
		editSyncStatus.setText(sStatus);
		editSyncStatus.invalidate();
	}

	public void updateLastSyncDate() {
		// Get the last sync date from the app settings
		String sLastSync = Globals.GetAppSetting("LastSTSyncSQLTime");
		if (Globals.IsValidSQLDate(sLastSync)) {
			// We have a last sync date
			Date LastSync = Globals.SQLStringToDate(sLastSync);
			// Date.getYear counts from 1900, so adding 1900 gives the calendar year. A stored date
			// in 2010 or earlier is shown as never; for example, 2009 has getYear 109.
			if (LastSync.getYear()+1900 > 2010) {
				// We have a date...
				sLastSync = Globals.DateTimeShortFormat(LastSync);
			} else {
				// No date, so never
				sLastSync = getString(R.string.sync_never);
			}
		} else {
			// No date, so never
			sLastSync = getString(R.string.sync_never);
		}
		textLastSync.setText(sLastSync);
		textLastSync.invalidate();
	}
	
}
