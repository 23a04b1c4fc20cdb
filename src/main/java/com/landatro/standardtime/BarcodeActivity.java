/*
 * Lets the user start and stop time logging by scanning barcodes. A scan's text is matched against
 * client, project, category and quick-task names, and each match is stored as a pending app
 * setting. Once a project plus a category, or a quick task, is pending, checkStartTimer stops the
 * running timer and starts a new time log from them. setupControls shows the pending selections
 * and a running or not-running status, and runs after each change. onCreate and onResume point
 * Globals.Context and Globals.Activity at this activity, and the other methods read those shared
 * statics to get strings and to launch the scanner.
 */
package com.landatro.standardtime;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

public class BarcodeActivity extends SherlockActivity {

	TextView txtBarcodeClient;
	TextView txtBarcodeProject;
	TextView txtBarcodeCategory;
	TextView txtBarcodeResults;
	Button btnBarcodeScan;
	Button btnBarcodeStop;
	
	// Frees a notification sound's player once it has played
	final MediaPlayer.OnCompletionListener ReleaseOnCompletion = new MediaPlayer.OnCompletionListener() {
		public void onCompletion(MediaPlayer mp) {
			mp.release();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_barcode);
        // These shared statics must be set before setupControls runs at the end of onCreate,
        // because it reads its strings through Globals.Context.
        Globals.Context = this;
        Globals.Activity = this;
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		txtBarcodeClient = (TextView) findViewById(R.id.txtBarcodeClient);
		txtBarcodeProject = (TextView) findViewById(R.id.txtBarcodeProject);
		txtBarcodeCategory = (TextView) findViewById(R.id.txtBarcodeCategory);
		txtBarcodeResults = (TextView) findViewById(R.id.txtBarcodeResults);
		btnBarcodeScan = (Button) findViewById(R.id.btnBarcodeScan);
		btnBarcodeStop = (Button) findViewById(R.id.btnBarcodeStop);

		btnBarcodeScan.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startBarcodeScan();
			}
		});

		btnBarcodeStop.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Stopping does not clear the pending barcode selections, so the labels keep
				// showing them after the refresh.
				Globals.StopTimer(false);
				setupControls();
			}
		});

		// Runs only after every view has been looked up, since it writes to all four text views.
		setupControls();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getSupportMenuInflater().inflate(R.menu.barcode, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean bReturn = true;
		Intent IntentHome;
		Intent IntentSettings;
		switch (item.getItemId()) {
		case android.R.id.home:
			// Up navigation starts HomeActivity as a new activity instead of finishing this one.
			IntentHome = new Intent(this, HomeActivity.class);
			startActivity(IntentHome);
			break;
		case R.id.action_settings:
			IntentSettings = new Intent(this, SettingsActivity.class);
			startActivity(IntentSettings);
			break;
		default:
			// Only unhandled ids fall through to the superclass; handled ids return true to mark
			// the item consumed.
			bReturn = super.onOptionsItemSelected(item);
			break;
		}
		return bReturn;
	}
	
	/**
	 * Each of the three labels shows the pending barcode name from app settings, or its resource
	 * label when that setting is null or empty.
	 */
	public void setupControls() {
		String sClient = Globals.Context.getString(R.string.txtBarcodeClient);
		String sProject = Globals.Context.getString(R.string.txtBarcodeProject);
		String sCategory = Globals.Context.getString(R.string.txtBarcodeCategory);
		String sClientName = Globals.GetAppSetting("BarcodeClientName");
		String sProjectName = Globals.GetAppSetting("BarcodeProjectName");
		String sCategoryName = Globals.GetAppSetting("BarcodeCategoryName");
		if (sClientName != null && sClientName.length()>0) {
			sClient = sClientName; 
		}
		if (sProjectName != null && sProjectName.length()>0) {
			sProject = sProjectName; 
		}
		if (sCategoryName != null && sCategoryName.length()>0) {
			sCategory = sCategoryName; 
		}
		txtBarcodeClient.setText(sClient);
		txtBarcodeProject.setText(sProject);
		txtBarcodeCategory.setText(sCategory);
		txtBarcodeClient.invalidate();
		txtBarcodeProject.invalidate();
		txtBarcodeCategory.invalidate();
		
		Boolean bTimerRunning = Globals.isTimerRunning();
		String sBarcodeResults = Globals.Context.getString(R.string.txtBarcodeResults);
		sBarcodeResults += "\n";
		if (bTimerRunning == true ) {
			TimeLogSet timeLogSet = new TimeLogSet();
			// Loads the running log's ids into timeLogSet, and each set's static getName turns
			// them into names.
			timeLogSet.queryRunningTimeLog();
			sClientName = ClientSet.getName(timeLogSet.sClientId);
			sProjectName = ProjectSet.getName(timeLogSet.sProjectId);
			sCategoryName = CategorySet.getName(timeLogSet.sCategoryId);
			sBarcodeResults = Globals.Context.getString(R.string.statusRunning);
			if (sClientName != null && sClientName.length()>0) {
				sBarcodeResults += "\n";
				sBarcodeResults += Globals.Context.getString(R.string.txtClient);
				sBarcodeResults += " ";
				sBarcodeResults += sClientName; 
			}
			if (sProjectName != null && sProjectName.length()>0) {
				sBarcodeResults += "\n";
				sBarcodeResults += Globals.Context.getString(R.string.txtProject);
				sBarcodeResults += " ";
				sBarcodeResults += sProjectName; 
			}
			if (sCategoryName != null && sCategoryName.length()>0) {
				sBarcodeResults += "\n";
				sBarcodeResults += Globals.Context.getString(R.string.txtCategory);
				sBarcodeResults += " ";
				sBarcodeResults += sCategoryName; 
			}
		}
		else {
			sBarcodeResults += Globals.Context.getString(R.string.statusNotRunning);
		}
		txtBarcodeResults.setText(sBarcodeResults);
		txtBarcodeResults.invalidate();
	}
	
	/**
	 * Does nothing until the pending settings hold both a project id and a category id, or a quick
	 * task id, so selections can build up across scans. For example, a project scan followed by a
	 * category scan starts the timer on the second scan.
	 */
	public void checkStartTimer() {
		String sClientId = Globals.GetAppSetting("BarcodeClientId");
		String sProjectId = Globals.GetAppSetting("BarcodeProjectId");
		String sCategoryId = Globals.GetAppSetting("BarcodeCategoryId");
		String sQuickTaskId = Globals.GetAppSetting("BarcodeQuickTaskId");
		String sProjectName = Globals.GetAppSetting("BarcodeProjectName");
		String sCategoryName = Globals.GetAppSetting("BarcodeCategoryName");
		
		Boolean bHasProject = false;
		if ( sProjectId != null && sProjectId.length()>0 ) {
			bHasProject = true;
		}
		Boolean bHasCategory = false;
		if ( sCategoryId != null && sCategoryId.length()>0 ) {
			bHasCategory = true;
		}
		Boolean bHasQuickTask = false;
		if ( sQuickTaskId != null && sQuickTaskId.length()>0 ) {
			bHasQuickTask = true;
		}
		if ( (bHasProject == true && bHasCategory == true) || bHasQuickTask == true ) {
			// The pending settings are cleared before the new log is started, so the next scan
			// sequence starts empty. The locals still hold the values used below.
			Globals.SetAppSetting("BarcodeClientId", "");
			Globals.SetAppSetting("BarcodeClientName", "");
			Globals.SetAppSetting("BarcodeProjectId", "");
			Globals.SetAppSetting("BarcodeProjectName", "");
			Globals.SetAppSetting("BarcodeCategoryId", "");
			Globals.SetAppSetting("BarcodeCategoryName", "");
			Globals.SetAppSetting("BarcodeQuickTaskId", "");
			Globals.StopTimer(false);
			// Start new timer
			String sName = sProjectName + " " + sCategoryName;
			String sSubprojectId = "";
			String sProjectTaskId = "";
			Boolean bBillable = true;
			if ( bHasQuickTask ) {
				QuickTaskSet quickTaskSet = new QuickTaskSet();
				quickTaskSet.getRecord( sQuickTaskId );
				sName = quickTaskSet.getValue("name");
				sClientId = quickTaskSet.getValue("clientid");
				sProjectId = quickTaskSet.getValue("projectid");
				sSubprojectId = quickTaskSet.getValue("subprojectid");
				sProjectTaskId = quickTaskSet.getValue("projecttaskid");
				sCategoryId = quickTaskSet.getValue("categoryid");
				String sBillable = quickTaskSet.getValue("billable");
				bBillable = Globals.StringToBool(sBillable);
			}
			TimeLogSet timeLogSet = new TimeLogSet();
			// A null or empty id means no record was created. The timer is then not started and no
			// sound plays, although the pending settings are already cleared.
			String sTimeLogId = timeLogSet.newRecord( "", 0.0, "" );
			if ( sTimeLogId != null && sTimeLogId.length()!=0 ) {
				timeLogSet.sNotes = sName;
				timeLogSet.sClientId = sClientId;
				timeLogSet.sProjectId = sProjectId;
				timeLogSet.sSubprojectId = sSubprojectId;
				timeLogSet.sCategoryId = sCategoryId;
				timeLogSet.sProjectTaskId = sProjectTaskId;
				timeLogSet.bBillable = bBillable;
				timeLogSet.startTimer();
				// The fields are assigned and the timer is started before updateRecord, so they
				// are written with the record.
				timeLogSet.updateRecord();
				// insert quick task if does not exist
				if( bHasQuickTask == false ) {
					// A quick-task start skips this, since its task was just read from
					// QuickTaskSet.
					QuickTaskSet.checkAddQuickTask(timeLogSet);
				}
				setupControls();
                // The notification sound confirms that a new timer started. Without a sound
                // there is no player; one that has played is released.
                MediaPlayer mp = MediaPlayer.create(this, Settings.System.DEFAULT_NOTIFICATION_URI);
		        if (mp != null) {
		        	mp.setOnCompletionListener(ReleaseOnCompletion);
		        	mp.start();
		        }
			}
		}
	}
	
    /**
     * Uses an explicit package intent with request code 0, which onActivityResult checks. If no
     * scanner app handles the intent, startActivityForResult throws ActivityNotFoundException,
     * which is shown as an error alert with the exception message appended.
     */
    public void startBarcodeScan() {
        try {
            Intent intentBarcode = new Intent("com.google.zxing.client.android.SCAN");
            intentBarcode.setPackage("com.google.zxing.client.android");
            Globals.Activity.startActivityForResult(intentBarcode, 0);
        } catch (Exception e) {
			String sMsg = Globals.Context.getString(R.string.errBarcode);
			sMsg += "\n\n";
			Globals.GeneralErrorAlert(sMsg + e.getMessage());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
		String sName;
		String sId;
        if (requestCode == 0)
        {
            // A cancelled scan fails this check and changes nothing.
            if (resultCode == RESULT_OK)
            {
                String contents = intent.getStringExtra("SCAN_RESULT");
                intent.getStringExtra("SCAN_RESULT_FORMAT");
				if (contents != null && contents.length()>0 ) {
					Toast.makeText(this, "Barcode: " + contents, Toast.LENGTH_LONG).show();
					// The same text is looked up as a client, a project and a category name
					// independently, so one code can match several. Each match overwrites only its
					// own pending id and name, and misses leave earlier scans in place.
					sId = ClientSet.getId(contents);
					if (sId != null && sId.length()>0) {
						sName = ClientSet.getName(sId);
						Globals.SetAppSetting("BarcodeClientId", sId);
						Globals.SetAppSetting("BarcodeClientName", sName);
					}
					sId = ProjectSet.getId(contents);
					if (sId != null && sId.length()>0) {
						sName = ProjectSet.getName(sId);
						Globals.SetAppSetting("BarcodeProjectId", sId);
						Globals.SetAppSetting("BarcodeProjectName", sName);
					}
					sId = CategorySet.getId(contents);
					if (sId != null && sId.length()>0) {
						sName = CategorySet.getName(sId);
						Globals.SetAppSetting("BarcodeCategoryId", sId);
						Globals.SetAppSetting("BarcodeCategoryName", sName);
					}
					// get quick task id must come after projectid, since quick tasks are project specific
					String sProjectId = Globals.GetAppSetting("BarcodeProjectId");
					sId = QuickTaskSet.getId(contents, sProjectId);
					if (sId != null && sId.length()>0) {
						sName = QuickTaskSet.getName(sId);
						Globals.SetAppSetting("BarcodeQuickTaskId", sId);
						Globals.SetAppSetting("BarcodeQuickTaskName", sName);
					}
					// Matches "STOP" in any case. The name lookups above still ran, and
					// checkStartTimer still follows, so complete pending settings would start a
					// new timer right after this stop.
					if ( contents.equalsIgnoreCase("STOP") ) {
						Globals.StopTimer(false);
		                MediaPlayer mp = MediaPlayer.create(this, Settings.System.DEFAULT_NOTIFICATION_URI);
				        if (mp != null) {
				        	mp.setOnCompletionListener(ReleaseOnCompletion);
				        	mp.start();
				        }
					}
					// checkStartTimer refreshes the controls itself when it starts a timer; this
					// call also covers scans that only add a pending selection.
					checkStartTimer();
					setupControls();
				}
            }
        }
    }
	
	@Override
	public void onResume() {
		super.onResume();
        // Restores the shared statics on return from the scanner or another screen, so Globals
        // again refers to this activity.
        Globals.Context = this;
        Globals.Activity = this;
	}


}
