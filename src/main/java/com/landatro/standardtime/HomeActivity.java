/*
 * Serves as the home screen: a grid of buttons, each opening another screen. onCreate first
 * publishes itself in Globals.Context and Globals.Activity, runs the database check, and starts
 * SyncService once per process. It then attaches one click listener per button. The Time and
 * Expenses buttons write the shared "ViewMode" setting (0 or 1) before opening MainTabActivity,
 * and MainActivity reads that same setting to choose which list to show. onResume publishes this
 * activity in Globals again, because other activities overwrite those fields while they are in
 * front.
 */
package com.landatro.standardtime;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.PopupMenu;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;

public class HomeActivity extends SherlockActivity implements DialogInterface.OnClickListener, MenuItem.OnMenuItemClickListener {

    /**
     * Static, so it outlives recreation of this activity within the same process; the service
     * start below is attempted only on the first onCreate after the process starts.
     */
    static boolean bStartServices = true;
    
    Button btnHomeTime;
    Button btnHomeExpenses;
    Button btnHomeTasks;
    Button btnHomeBarcode;
    Button btnHomeExport;
    Button btnHomeSummary;
    Button btnHomeSync;
    Button btnHomeSettings;
    Button btnHomeAbout;
	
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);

		// Must be set before any click can happen, since every listener below builds its Intent
		// and calls startActivity through Globals.Context rather than this.
		Globals.Context = this;
		Globals.Activity = this;
		
		btnHomeTime = (Button) findViewById(R.id.btnHomeTime);
		btnHomeExpenses = (Button) findViewById(R.id.btnHomeExpenses);
		btnHomeTasks = (Button) findViewById(R.id.btnHomeTasks);
		btnHomeBarcode = (Button) findViewById(R.id.btnHomeBarcode);
		btnHomeExport = (Button) findViewById(R.id.btnHomeExport);
		btnHomeSummary = (Button) findViewById(R.id.btnHomeSummary);
		btnHomeSync = (Button) findViewById(R.id.btnHomeSync);
		btnHomeSettings = (Button) findViewById(R.id.btnHomeSettings);
		btnHomeAbout = (Button) findViewById(R.id.btnHomeAbout);
		
		// The database check runs before any screen can be opened from here; any exception it
		// throws is dropped so the home screen still appears.
		try {
			UpdateDbSet UpdDbSet = new UpdateDbSet();
			UpdDbSet.StartDbCheck();
		} catch (Exception e) {
		}
		
		if (bStartServices)
		{
			// Cleared before the start attempt, so a failed startService is not retried on a later
			// onCreate.
			bStartServices = false;
			
			try {
				// start service
				startService(new Intent(HomeActivity.this, SyncService.class)); // Create a new Intent to send to the
																			// service
			} catch (Exception e) {
			}
		}
				
		// Set up Actions
		
        btnHomeTime.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View v) {
            	// Mode 0 makes MainActivity list time log records; the setting is stored as the
            	// string "0".
            	Globals.SetAppSetting("ViewMode", Integer.valueOf(0).toString());
		 		Intent intent = new Intent(Globals.Context, MainTabActivity.class);
				Globals.Context.startActivity(intent);            	
            	
            }
        });		
        
        btnHomeExpenses.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View v) {
            	// Mode 1 makes MainActivity list expense records instead of time logs.
            	Globals.SetAppSetting("ViewMode", Integer.valueOf(1).toString());
		 		Intent intent = new Intent(Globals.Context, MainTabActivity.class);
				Globals.Context.startActivity(intent);            	              	            	

            }
        });
        
        btnHomeTasks.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View v) {
            	
	 			Intent intent = new Intent(Globals.Context, QuickTasksActivity.class);
	 			Globals.Context.startActivity(intent);            	

	 			
            }
        });
        
        btnHomeBarcode.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View v) {
            	
	 			// clear any previous barcode selection
	 			Globals.SetAppSetting("BarcodeClientId", "");
	 			Globals.SetAppSetting("BarcodeClientName", "");
	 			Globals.SetAppSetting("BarcodeProjectId", "");
	 			Globals.SetAppSetting("BarcodeProjectName", "");
	 			Globals.SetAppSetting("BarcodeCategoryId", "");
	 			Globals.SetAppSetting("BarcodeCategoryName", "");
	 			
	 			Intent intent = new Intent(Globals.Context, BarcodeActivity.class);
	 			Globals.Context.startActivity(intent);            	

	 			
            }
        });        
		
        btnHomeExport.setOnClickListener(new Button.OnClickListener() {

			// PopupMenu exists only from API level 11 (Honeycomb); the annotation only quiets the
			// lint check for this method.
			@Override
			@TargetApi(Build.VERSION_CODES.HONEYCOMB)
            public void onClick(View v) {
        		
	               // A new menu is built on every click and anchored to the pressed button; both
	               // entries get id 0, so the listener tells them apart by comparing titles.
	               PopupMenu popupMenu = new PopupMenu(Globals.Context, v);
	               popupMenu.getMenu().add(0, 0, 0, Globals.Context.getString(R.string.menuExportStandardTime));
	               popupMenu.getMenu().add(0, 0, 0, Globals.Context.getString(R.string.menuExportQuickBooks));
	               popupMenu.show();			
	               
	               popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
	               {
	
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							
				 			// The title is compared case-insensitively against the same string
				 			// resource used to build the entry, so the match holds in any locale.
				 			if (item.getTitle().toString().equalsIgnoreCase( Globals.Context.getString(R.string.menuExportStandardTime)) )
				 			{
					 			Intent intent = new Intent(Globals.Context, ExportSTActivity.class);
					 			Globals.Context.startActivity(intent);				 				
				 			}

				 			if (item.getTitle().toString().equalsIgnoreCase( Globals.Context.getString(R.string.menuExportQuickBooks)) )
				 			{
					 			Intent intent = new Intent(Globals.Context, ExportQBActivity.class);
					 			Globals.Context.startActivity(intent);				 				
				 			}
				 			// Returns false whichever entry was picked, after at most one activity
				 			// has been started.
				 			return false;
						}
	            	   
	               });
            	
            }
        });     
        
        btnHomeSummary.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View v) {
            	
	 			Intent intent = new Intent(Globals.Context, SummaryActivity.class);
	 			Globals.Context.startActivity(intent);            	

	 			
            }
        });            
        
        btnHomeSync.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View v) {
            	

			     	// setupSync(true) decides whether a sync can go ahead; the sync dialog opens
			     	// only when it returns true.
			     	Sync clsSync = new Sync();
			    	if (clsSync.setupSync(true))
			    	{
						DlgSync SyncDlg = new DlgSync();
						SyncDlg.openSyncDialog();
			    	}
            	
            }
        });             
        
        btnHomeSettings.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View v) {
            	
	 			Intent intent = new Intent(Globals.Context, SettingsActivity.class);
	 			Globals.Context.startActivity(intent);                     		

            }
        });             
        
        btnHomeAbout.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View v) {
            	
	 			Intent intent = new Intent(Globals.Context, AboutActivity.class);
	 			Globals.Context.startActivity(intent);           		   
            	            	
            }
        });             

		
	}


	/**
	 * Returns true without inflating anything, so this screen shows an empty options menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		
		return true;
	}
	

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		item.getItemId();
		
		return false;
	}

	@Override
	public void onClick(DialogInterface arg0, int arg1) {
		
		
	}


	@Override
	public void onResume() {
		super.onResume();
		// Restores this activity as the shared context when the user returns, since MainActivity
		// and others assign themselves to Globals.Context in their own lifecycle methods.
		Globals.Context = this;
		Globals.Activity = this;
	}
	
}
