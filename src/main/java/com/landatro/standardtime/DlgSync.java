package com.landatro.standardtime;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Shows the sync log while Sync.completeSync runs in the background. The worker never touches the
 * view; the text box is refreshed by polling Sync.sStatus every 100 ms.
 */
public class DlgSync {

	/**
	 * This field has the same name as its class, so every "Sync." below refers to this instance.
	 */
	Sync Sync =   new Sync();

	private final long UPDATE_INTERVAL =    100;
    private Timer timer                =    new Timer();

	private	EditText	editSyncStatus		=   null;
    
	public void openSyncDialog() {
	    AlertDialog.Builder builder = new AlertDialog.Builder(Globals.Context);
	    LayoutInflater inflater = (LayoutInflater) Globals.Context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	  
	    // Setup dialog
	    builder.setTitle(Globals.Context.getString(R.string.title_activity_sync_st));
		builder.setIcon(R.drawable.ic_launcher);

		// Get the layout inflater
	    View dlgView =  inflater.inflate(R.layout.dlg_sync, null);
		
	    builder.setView(dlgView)
	    		// Add action buttons
		       .setPositiveButton(R.string.txtSyncClear, new DialogInterface.OnClickListener() {
		           @Override
		           public void onClick(DialogInterface dialog, int id) {
		        	   // Handled by the click listener set after the dialog is shown
		           	}
		           })
		       .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
		           @Override
		           public void onClick(DialogInterface dialog, int id) {
		        	   // Dialog closes on its own
		           	}
		           });
	    
	    // Get reference to edit control
	    editSyncStatus =   (EditText) dlgView.findViewById(R.id.editSyncStatus);
	    
		// Create and show the dialog
		AlertDialog  dialog =   builder.create();
		// Closing the dialog stops its status timer
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				timer.cancel();
				}
			});
		dialog.show();
		
	    // Add Clear button callback.
		// NOTE:  Do this AFTER the dialog has been shown! (so button will be instantiated)
	    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	
	            // Clear the status and the last sync date
	        	Sync.sStatus =   "";
	        	editSyncStatus.setText("");
            	// The status and the last sync date are both cleared before the rerun is started.
            	Sync.clearLastSyncDate();
            	
            	// Run the sync again
            	new SyncThread().execute("");
	      		}
	        });
		
		// Start the status timer and sync in the background
	    startTimer();
    	new SyncThread().execute("");
		}

    public void startTimer() {
        // A cancelled timer takes no new task, so each open gets a timer of its own
        timer.cancel();
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Globals.Activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateStatusOnTimer();
                    	}
             		});
                }
            }, UPDATE_INTERVAL, UPDATE_INTERVAL);
        }

    // Called by the timer to update the status of the Sync
    public void updateStatusOnTimer() {
    	if(editSyncStatus != null){
        	// We update our text box with the NEW portion of our status log
    		// and then move our cursor to the end so it auto-scrolls
    		String sCurrent =   editSyncStatus.getText().toString();
    		if(!sCurrent.equalsIgnoreCase(Sync.sStatus + "\r\n")){
    			String sNew =   Sync.sStatus;
    			sNew +=   "\r\n";
    			editSyncStatus.setText(sNew);
    			// Moving the cursor to the end of the text keeps the newest status line in view.
    			editSyncStatus.setSelection(sNew.length());
    			}
    		}
		}	
    
	private class SyncThread extends AsyncTask<String, String, String> {
		
		@Override
		protected String doInBackground(String... paramoptions) {
			// Runs on a worker thread. Results reach the screen only through Sync.sStatus.
			Sync.completeSync(false);
		    return null;
			}

		@Override
		protected void onProgressUpdate(String... values) {
			}

		@Override
		protected void onPostExecute(String result) {
			}

		@Override
		protected void onPreExecute() {
			}
		}
	}
