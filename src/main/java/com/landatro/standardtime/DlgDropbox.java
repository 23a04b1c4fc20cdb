package com.landatro.standardtime;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxUnlinkedException;

import java.io.File;
import java.io.FileInputStream;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Uploads one file to the linked Dropbox account on a background task, with a dialog that is
 * cancelled once the upload finishes or fails.
 */
public class DlgDropbox {

	AlertDialog  dialog   =   null;

	private final long UPDATE_INTERVAL =    100;
    private Timer timer                =    new Timer();
    
    private DropboxAPI<AndroidAuthSession> mDBApi =   null;
    
    File SendFile =   null;
    
    
	public void openSendDialog(DropboxAPI<AndroidAuthSession> api, File SendWhatFile) {
		mDBApi =   api;
		SendFile =   SendWhatFile;
		
	    AlertDialog.Builder builder = new AlertDialog.Builder(Globals.Context);
	    LayoutInflater inflater = (LayoutInflater) Globals.Context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	    // Setup dialog
	    builder.setTitle(Globals.Context.getString(R.string.title_Dropbox_Send));
		builder.setIcon(R.drawable.ic_launcher);

		// Get the layout inflater
	    View dlgView = inflater.inflate(R.layout.dlg_dropboxsend, null);
	    builder.setView(dlgView)
	    		// Add action buttons
		       .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   // Dialog closes on its own
		           	}
		           });
	    
		// Create and show the dialog
		dialog = builder.create();
		dialog.show();
		
	    // Add positive button callback.
		// NOTE:  Do this AFTER the dialog has been shown! (so button will be instantiated)
	    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	      		}
	        });
		
		// Start the status timer and send in the background
	    startTimer();
	    new SendDropboxThread().execute("");
		}

    public void startTimer() {
        // The Timer runs on its own thread, so each tick is posted to the UI thread. Ticks start
        // after 100 ms and repeat every 100 ms.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Globals.Activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateStatusOnTimer();
                    }});
                }
            }, UPDATE_INTERVAL, UPDATE_INTERVAL);
        }

    // Called by the timer to update the status of the send
    public void updateStatusOnTimer() {
    	// Not needed for this UI-less background process

    	}	
    
	private class SendDropboxThread extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... paramoptions) {
			try {
				// Send our file over to the user's Dropbox app-folder
				// Use the name of our source file for the Dropbox file
				String sFilename =   SendFile.getName();
				FileInputStream fis = new FileInputStream(SendFile);
		        // The Dropbox path is just the local file name, and any existing file with that
		        // name is replaced. The length passed in comes from SendFile.length().
		        try {
		        	mDBApi.putFileOverwrite(
		        			sFilename, fis, SendFile.length(), null);
		        } finally {
		        	fis.close();
		        }
		        // onProgressUpdate runs on the UI thread, which is where the Toast is shown.
		        publishProgress("Successfully sent");

			} catch (DropboxUnlinkedException e) {
		        // User has unlinked our application.  
			    // Let's remove our access token data
		        Globals.SetAppSetting("DropboxAccessToken", "");
		        // Every failure path clears the stored access token, so the account must be linked
		        // again before the next send. The exception message is shown as a Toast.
		        publishProgress(e.getMessage());
	        } catch (DropboxException e) {
		        // Unknown error
			    // Let's remove our access token data
		        Globals.SetAppSetting("DropboxAccessToken", "");
		        publishProgress(e.getMessage());
			} catch (Exception e) {
		        // Handle other exceptions
			    // Let's remove our access token data
		        Globals.SetAppSetting("DropboxAccessToken", "");
		        publishProgress(e.getMessage());
		    	}
			
			// Cancel the dialog and its timer
			if(dialog != null)
				dialog.cancel();
			timer.cancel();
			
		    return null;
			}

		@Override
		protected void onProgressUpdate(String... values) {
			String sStatus =   values[0];
			Toast.makeText(Globals.Context, sStatus, Toast.LENGTH_LONG).show();
			}

		@Override
		protected void onPostExecute(String result) {
			}

		@Override
		protected void onPreExecute() {
			}
		}
	}
