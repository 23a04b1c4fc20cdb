package com.landatro.standardtime;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AppKeyPair;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

/**
 * Exports time or expense records as QuickBooks IIF files, sent by email or Dropbox. The selection
 * criteria and the method are kept in app settings between runs.
 */
public class ExportQBActivity extends SherlockActivity {
	RadioButton			radioExportDateRange;
	RadioButton			radioNotExported;
	RadioButton			radioExportAll;
	EditText			editExportStart;
	EditText			editExportEnd;
	TextView			txtExportTimeNum;
	TextView			txtExportExpenseNum;
	Button				btnExportTime;
	Button				btnExportExpenses;
	ImageButton			btnExportStart;
	ImageButton			btnExportEnd;
	Spinner				spinExportMethod;
	boolean				bCheckingRadioBtn = false;					// protection against radio button code circling
	String				sExportContents = "";						// symbolic description of what to export
	int					lExportTimeRecords = 0;						// number of time records that will be exported
	int					lExportExpenseRecords = 0;					// number of expense records that will be exported
	/**
	 * Set by GetExportFileRaw and read again in onResume after Dropbox authentication returns.
	 */
	File				ExportFile = null;
	/**
	 * Stays null until the user exports by Dropbox.
	 */
	private DropboxAPI<AndroidAuthSession>		mDBApi = null;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_export_qb);
        Globals.Context = this;
        Globals.Activity = this;
        
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        radioExportDateRange = (RadioButton) findViewById(R.id.radioExportDateRange);
        radioNotExported = (RadioButton) findViewById(R.id.radioNotExported);
        radioExportAll = (RadioButton) findViewById(R.id.radioExportAll);
        editExportStart = (EditText) findViewById(R.id.editExportStart);
        editExportEnd = (EditText) findViewById(R.id.editExportEnd);
        txtExportTimeNum = (TextView) findViewById(R.id.txtExportTimeNum);
        txtExportExpenseNum = (TextView) findViewById(R.id.txtExportExpenseNum);
        btnExportTime = (Button) findViewById(R.id.btnExportTime);
        btnExportExpenses = (Button) findViewById(R.id.btnExportExpenses);
        btnExportStart = (ImageButton) findViewById(R.id.btnExportStart);
        btnExportEnd = (ImageButton) findViewById(R.id.btnExportEnd);
        spinExportMethod = (Spinner) findViewById(R.id.spinExportMethod);

        // Get initial settings.
        boolean bExportDateRange = Globals.GetAppSettingBoolean("QBExportDateRange");
        boolean bExportNotExported = Globals.GetAppSettingBoolean("QBExportNotExported");
        boolean bExportExportAll = Globals.GetAppSettingBoolean("QBExportExportAll");

        // Ensure that one is selected.
        if (!bExportDateRange && !bExportNotExported && !bExportExportAll)
        	bExportDateRange = true;
        
        String sStart = Globals.GetAppSetting("QBExportStartDate");
        String sEnd = Globals.GetAppSetting("QBExportEndDate");
        int nExportMethod = Globals.StringToInt(Globals.GetAppSetting("QBExportExportMethod"));
        
        // If the method is invalid (i.e., it's not between what's currently in the spinner, set it to zero.
        if (nExportMethod < 0 || nExportMethod >= spinExportMethod.getCount())
        	nExportMethod = 0;
        
        // Set initial values.
        radioExportDateRange.setChecked(bExportDateRange);
        // These restores run before the listeners below are installed, so they fire none of them
        // and do not rewrite the saved settings.
        radioNotExported.setChecked(bExportNotExported);
        radioExportAll.setChecked(bExportExportAll);
        editExportStart.setText(sStart);
        editExportEnd.setText(sEnd);
        spinExportMethod.setSelection(nExportMethod);
        
        // Hide the soft keyboard until a text box is touched.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        
        // Install listener for radio buttons.
        radioExportDateRange.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        	@Override
        	public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
        		// Checking the other buttons below fires their listeners at once; the flag makes
        		// those nested calls do nothing, so only the button the user touched updates
        		// state. The new state in arg1 is ignored, and this handler always leaves its own
        		// button checked.
        		if (!bCheckingRadioBtn) {
        			bCheckingRadioBtn = true;
        			radioExportDateRange.setChecked(true);
        			radioNotExported.setChecked(false);
        			radioExportAll.setChecked(false);
        			bCheckingRadioBtn = false;
        			EnableControls();
        			UpdateNumRecordstoExport(true);
        			UpdateNumRecordstoExport(false);
        		}
        	}
        });
        radioNotExported.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        	@Override
        	public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
        		if (!bCheckingRadioBtn) {
        			bCheckingRadioBtn = true;
        			radioExportDateRange.setChecked(false);
        			radioNotExported.setChecked(true);
        			radioExportAll.setChecked(false);
        			bCheckingRadioBtn = false;
        			EnableControls();
        			UpdateNumRecordstoExport(true);
        			UpdateNumRecordstoExport(false);
        		}
        	}
        });
        radioExportAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        	@Override
        	public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
        		if (!bCheckingRadioBtn) {
        			bCheckingRadioBtn = true;
        			radioExportDateRange.setChecked(false);
        			radioNotExported.setChecked(false);
        			radioExportAll.setChecked(true);
        			bCheckingRadioBtn = false;
        			EnableControls();
        			UpdateNumRecordstoExport(true);
        			UpdateNumRecordstoExport(false);
        		}
        	}
        });

        // Add text watches to update #records when editting.
        editExportStart.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				;
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Only a valid date is saved and counted; while the user is partway through
				// typing, the last valid date stays in the settings, and that is what the counts
				// and the export use.
				if (Globals.IsValidDate(s.toString())) {
					Globals.SetAppSetting("QBExportStartDate", s.toString());
					UpdateNumRecordstoExport(true);
					UpdateNumRecordstoExport(false);
				}
			}
		});
        editExportEnd.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				;
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (Globals.IsValidDate(s.toString())) {
					Globals.SetAppSetting("QBExportEndDate", s.toString());
					UpdateNumRecordstoExport(true);
					UpdateNumRecordstoExport(false);
				}
			}
		});

        // Add button listeners.
        btnExportTime.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { EnableControls(); Export(true); } } );
        // EnableControls runs first so that the current spinner choice is saved before exporting.
        btnExportExpenses.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { EnableControls(); Export(false); } } );
        btnExportStart.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { Globals.OpenDateTimeDialog(editExportStart, true); } } );
        btnExportEnd.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { Globals.OpenDateTimeDialog(editExportEnd, true); } } );

        // At startup this also writes back the corrected values, e.g. date range forced on when
        // nothing was selected, or the method reset to 0.
        EnableControls();
        UpdateNumRecordstoExport(true);
        UpdateNumRecordstoExport(false);
        
        // Ensure we can write to SD card.
        if (!Globals.CheckHasRemovableSDCard()) {
        	// Only a warning here; Export repeats both checks and stops if either fails.
        	Toast.makeText(this, getString(R.string.errorNoSDCard), Toast.LENGTH_LONG).show();
        }
        // Ensure we can write files to disk.
        if (!Globals.CheckCanWriteTempFiles()) {
			Toast.makeText(this, getString(R.string.errorCantWriteTempFiles), Toast.LENGTH_LONG).show();
        }
    }

    // Enable or disable the controls based on user selections.
    protected void EnableControls() {
    	boolean bExportDateRange = radioExportDateRange.isChecked();
    	boolean bExportNotExported = radioNotExported.isChecked();
    	boolean bExportExportAll = radioExportAll.isChecked();
    	// The spinner has no listener of its own, so the chosen method is saved only when this
    	// method runs: on a radio change, on an export click and at startup.
    	int nExportMethod = spinExportMethod.getSelectedItemPosition();

    	editExportStart.setEnabled(bExportDateRange);
    	editExportEnd.setEnabled(bExportDateRange);
    	btnExportStart.setEnabled(bExportDateRange);
    	btnExportEnd.setEnabled(bExportDateRange);
    	
    	// Save current settings.
    	Globals.SetAppSetting("QBExportDateRange", bExportDateRange);
        Globals.SetAppSetting("QBExportNotExported", bExportNotExported);
        Globals.SetAppSetting("QBExportExportAll", bExportExportAll);
        // Stored as text; onCreate reads it back with StringToInt and resets it to 0 when it is
        // outside the spinner's range.
        Globals.SetAppSetting("QBExportExportMethod", ((Integer) nExportMethod).toString());
    }
    
    @Override
	protected void onResume() {
	    super.onResume();

	    // mDBApi is set only by the Dropbox path in Export, so this runs only when resuming after
	    // that path started authentication.
	    if (mDBApi != null && mDBApi.getSession().authenticationSuccessful()) {
		    try {
		        // Required to complete auth, sets the access token on the session
		    	mDBApi.getSession().finishAuthentication();

		    	// Saving the token lets later Dropbox exports skip authentication (see Export).
		    	String sDropboxAccessToken = mDBApi.getSession().getOAuth2AccessToken();
		    	
		        Globals.SetAppSetting("DropboxAccessToken", sDropboxAccessToken);

		        // Open a dialog to send the file to DropBox.
		        DlgDropbox DlgDropbox1 = new DlgDropbox();
		        // ExportFile is the file created by the Export call that started authentication,
		        // so it must not be cleared before this point.
		        DlgDropbox1.openSendDialog(mDBApi, ExportFile);
		    } catch (Exception e) {
	    		Globals.GeneralErrorAlert(e);
		    }
	    }
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getSupportMenuInflater().inflate(R.menu.export_qb, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection.
        switch (item.getItemId()) {
        // Starts HomeActivity with a new intent instead of finishing this activity.
        case android.R.id.home:
			Intent IntentHome= new Intent(this, HomeActivity.class);
			startActivity(IntentHome);
			break;
		case R.id.action_settings:
			Intent IntentSettings= new Intent(this, SettingsActivity.class);
			startActivity(IntentSettings);
			break;
        default:
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    // Query the database and count the number of time or expense records to export for the selected criteria.
    // Display the count in the specified edit box.
    protected void UpdateNumRecordstoExport(boolean bTimeRecords) {
        Cursor		cursor = null;
        
        // Reset first, so that when no criterion applies, or the dates are invalid, the count
        // shown and kept is 0. sExportContents is shared by the time and expense counts; both use
        // the same criteria, so either call leaves the same text.
        sExportContents = "";
        if (bTimeRecords)
        	lExportTimeRecords = 0;
        else
        	lExportExpenseRecords = 0;
        
    	boolean bExportDateRange = radioExportDateRange.isChecked();
    	boolean bExportNotExported = radioNotExported.isChecked();
    	boolean bExportExportAll = radioExportAll.isChecked();

    	String sStart = Globals.GetAppSetting("QBExportStartDate");
    	String sEnd = Globals.GetAppSetting("QBExportEndDate");
    	Date Start = Globals.StringToDate(sStart);
    	// One day is added so the whole end day falls in the range, e.g. an end date of the 15th
    	// gives an upper bound on the 16th. GetExportData and SetExportedFlag use the same bound,
    	// so the counts, the file and the flagged records cover the same days.
    	Date End = Globals.AddDays(Globals.StringToDate(sEnd), 1.0);
    	
    	// The date range is queried only when both saved dates are valid; otherwise cursor stays
    	// null and the count is 0.
    	if (bExportDateRange && Globals.IsValidDate(sStart) && Globals.IsValidDate(sEnd)) {
    		if (bTimeRecords)
    			cursor = new TimeLogSet().queryByValues(Start, End);
    		else
    			cursor = new ExpenseSet().queryByValues(Start, End);
    		// The arguments are the start date and end date, in that order, to match the
    		// placeholders in the string resource.
    		sExportContents = String.format(getString(R.string.txtSTExportDateRange), sStart, sEnd);
    	}
    	// If more than one radio flag is set, the later block wins: export all over not exported
    	// over date range. The same holds for sExportContents.
    	if (bExportNotExported) {
    		if (bTimeRecords)
    			cursor = new TimeLogSet().queryNotExportedToQB();
    		else
    			cursor = new ExpenseSet().queryNotExportedToQB();
    		sExportContents = getString(R.string.txtSTExportNotExported);
    	}
    	if (bExportExportAll) {
    		if (bTimeRecords)
    			cursor = new TimeLogSet().queryAll();
    		else
    			cursor = new ExpenseSet().queryAll();
    		sExportContents = getString(R.string.txtSTExportAll);
    	}
    	
    	if (cursor == null) {
    		if (bTimeRecords)
    			txtExportTimeNum.setText("0");
    		else
    			txtExportExpenseNum.setText("0");
    	}
    	else {
    		// Only the count is needed, so the cursor is closed at once.
    		int nRecords = cursor.getCount();
    		cursor.close();
    		if (bTimeRecords) {
    			txtExportTimeNum.setText(Integer.toString(nRecords));
    			lExportTimeRecords = nRecords;
    		} else {
    			txtExportExpenseNum.setText(Integer.toString(nRecords));
    			lExportExpenseRecords = nRecords;
    		}
    	}
    }

    // This gets the data to be exported to the specified file.
    // The data returned is in QuickBooks-import format.
    protected String GetExportData(boolean bTimeRecords) {
    	
    	// These criteria must stay the same as in UpdateNumRecordstoExport and SetExportedFlag, or
    	// the count in the email body will not match the file and the wrong records will be
    	// flagged.
    	boolean bExportDateRange = radioExportDateRange.isChecked();
    	boolean bExportNotExported = radioNotExported.isChecked();
    	boolean bExportExportAll = radioExportAll.isChecked();
    	
    	String sStart = Globals.GetAppSetting("QBExportStartDate");
    	String sEnd = Globals.GetAppSetting("QBExportEndDate");
    	
    	Date Start = Globals.StringToDate(sStart);
    	Date End = Globals.AddDays(Globals.StringToDate(sEnd), 1.0);
    	
    	return bTimeRecords ?
    			new TimeLogSet().GetIIFFileText(bExportDateRange, bExportNotExported, bExportExportAll, Start, End) :
    			new ExpenseSet().GetIIFFileText(bExportDateRange, bExportNotExported, bExportExportAll, Start, End) ;
    }
    
    // Update the ExportedToQB field in all of the relevent records.
    // The "relevant" records are those selected by the same criteria as in GetExportData().
    protected void SetExportedFlag(boolean bTimeRecords) {
    	
    	boolean bExportDateRange = radioExportDateRange.isChecked();
    	boolean bExportNotExported = radioNotExported.isChecked();
    	boolean bExportExportAll = radioExportAll.isChecked();
    	
    	String sStart = Globals.GetAppSetting("QBExportStartDate");
    	String sEnd = Globals.GetAppSetting("QBExportEndDate");
    	
    	Date Start = Globals.StringToDate(sStart);
    	Date End = Globals.AddDays(Globals.StringToDate(sEnd), 1.0);
    	
    	if (bTimeRecords)
    		new TimeLogSet().SetQBExportedFlag(bExportDateRange, bExportNotExported, bExportExportAll, Start, End);
    	else
    		new ExpenseSet().SetQBExportedFlag(bExportDateRange, bExportNotExported, bExportExportAll, Start, End);
    }

	/**
	 * Create a temporary file containing all records selected for export, and return a URI for the file.
	 * Return null if no records will be in file (or if an error occurred).
	 * 
	 * @param bTimeRecords: specify whether to retrieve time records (true) or expenses records (false)
	 * 
	 * @param ErrMsg: return error message
	 * 
	 * @return URI of file, null if can't create file (or if no records to export).
	 */
	protected Uri GetExportFile(boolean bTimeRecords, StringBuilder ErrMsg) {
		try {
			return GetExportFileRaw(bTimeRecords, ErrMsg);
		} catch (Exception e) {
			Globals.GeneralErrorAlert(e);
			// Separates this message from any already in the buffer.
			if (ErrMsg.length() > 0)
				ErrMsg.append(" ,");
			ErrMsg.append("GetExportFile Exception: " + e.getMessage());
			// null means either an error or nothing to export; the caller tells them apart by
			// whether ErrMsg has text.
			return null;
		}
	}
	
    //  Create a temporary file containing all records selected for export, and return a URI for the file.
    //  We do not set the ExportedToQB value here, which will be done when the email is sent.
    //  If an error occurs, it throws an exception.
    //
    //  We write a bare-bones description of the error to the ErrMsg buffer.
    //  Return a URI to the file.  Return null if no records will be in file.
    //
    //		bTimeRecords:	true to create a time record file, false to create expense records file.
	protected Uri GetExportFileRaw(boolean bTimeRecords, StringBuilder ErrMsg) throws IOException {
		Uri uri = null;
		// Cleared first so that a failed run does not leave an earlier file for the Dropbox step.
		ExportFile = null;
    	
		String sExportData = GetExportData(bTimeRecords);
	    // When there is nothing to export, no file is created and null is returned with a message.
	    if (sExportData == null || sExportData.length() == 0) {
			if (ErrMsg.length() > 0)
				ErrMsg.append(" ,");
			ErrMsg.append("Error: GetExportData() returned no text.");
		} else {
			// Name prefix for the file, depending on the kind of records.
			String sName;
			// The prefix starts the temp file name; createTempFile adds a unique number and the
			// ".iif" suffix, e.g. "Expense Records1234.iif", so earlier exports are not
			// overwritten.
			if (bTimeRecords)
				sName = "Timer Activities";
			else
				sName = "Expense Records";

			// If the directory cannot be made, createTempFile throws, and GetExportFile reports
			// the exception.
			File ExternalDir = new File(Environment.getExternalStorageDirectory() + "/Standard Time");
			
			// Create the directory if necessary.
			if (!ExternalDir.exists())
				ExternalDir.mkdir();
			
			// Create a temporary filename based on above.
			ExportFile = File.createTempFile(sName, ".iif", ExternalDir);
			if (ExportFile == null) {
				if (ErrMsg.length() > 0)
					ErrMsg.append(" ,");
				ErrMsg.append("Error: File.createTempFile() failed.");
			}
			else {
				// Write the export text to the export file.
				OutputStream fo = new FileOutputStream(ExportFile);
				// getBytes() encodes with the platform default charset.
				fo.write(sExportData.getBytes());
				fo.close();
	
				// Get a URI for the temp file and return to calling routine.
				uri = Uri.fromFile(ExportFile);
			}
		}
		
		return uri;
	}

	/**
	 * Create email body content for email.  The parm contains #records and the globals contain the rest.
	 * 
	 * String format: look in strings.xml
	 * 
	 * @param uriExportFile filename
	 * @return The body of the email
	 */
	protected String GetExportEmailBody(Uri uriExportFile, boolean bTimeRecords) {
		// Only the file name goes in the body, not the full path.
		String sFilename = uriExportFile.getLastPathSegment();
		String sEmployee = Globals.GetAppSetting("QBEmployee");
		String sContents = sExportContents;
		// The counts come from the last UpdateNumRecordstoExport, not from the file, so they match
		// only if the records have not changed since.
		String sRecords = Integer.toString(bTimeRecords ? lExportTimeRecords : lExportExpenseRecords);
		String sFormat = getString(bTimeRecords ? R.string.bodyExportQBTime : R.string.bodyExportQBExpenses);
		// The argument order (file name, employee, contents, count) must match the placeholders in
		// the string resource.
		return String.format(sFormat, sFilename, sEmployee, sContents, sRecords);
	}
	
	/**
	 *  Save a copy of all records selected for export to an import file.
	 *  Then email the file, or send it to DropBox.
	 *  When emailing, update all of these records so that they aren't selected again.
	 *  
	 * @param bTimeRecords: specify whether to create time record file (true) or expense records file (false)
	 */
	protected void Export(boolean bTimeRecords) {
		// Ensure we can write to SD card.
        if (!Globals.CheckHasRemovableSDCard()) {
        	Toast.makeText(this, getString(R.string.errorNoSDCard), Toast.LENGTH_LONG).show();
        	return;
        }
        // Ensure we can create temp files.
        if (!Globals.CheckCanWriteTempFiles()) {
        	Toast.makeText(this, getString(R.string.errorCantWriteTempFiles), Toast.LENGTH_LONG).show();
        	return;
        }
		
        // Ensure that the QB settings are available.
		String sError = "";
		// Each missing setting overwrites sError, so only the last one found is reported: export
		// email first, then company number, company name, employee.
		String sQBEmployee = Globals.GetAppSetting("QBEmployee");
		String sCompanyName = Globals.GetAppSetting("QBCompanyName");
		String sCompanyNum = Globals.GetAppSetting("QBCompanyNum");
		String sRecipient = Globals.GetAppSetting("QBExportEmail");

        // Validate QB settings.
		if (sQBEmployee == null || sQBEmployee.length() == 0)
			sError = getString(R.string.errorNoQBEmployee);
		if (sCompanyName == null || sCompanyName.length() == 0)
			sError = getString(R.string.errorNoQBCompanyName);
		if (sCompanyNum == null || sCompanyNum.length() == 0)
			sError = getString(R.string.errorNoQBCompanyNum);
		if (sRecipient == null || sRecipient.length() == 0)
			sError = getString(R.string.errorNoExportEmail);

		// If there was an error, go to Settings Activity.
		if (sError.length() > 0) {
    		Toast.makeText(this, sError, Toast.LENGTH_LONG).show();
			Intent IntentSettings = new Intent(this, SettingsActivity.class);
			startActivity(IntentSettings);
			return;
		}
		
		// Generate the exported file.
		StringBuilder ErrMsg = new StringBuilder();
		Uri uriExportFile = GetExportFile(bTimeRecords, ErrMsg);
		// The message is shown before the null check, so the user sees why nothing was sent.
		if (ErrMsg.length() > 0)
    		Toast.makeText(this, ErrMsg, Toast.LENGTH_LONG).show();
		if (uriExportFile == null)
			return;
	    
        // Send file via Email or DropBox, depending on the user selection.
	    int nExportMethod = spinExportMethod.getSelectedItemPosition();
	    // Position 1 means Dropbox; every other position sends by email. This depends on the order
	    // of the spinner's items.
	    boolean bDropbox = nExportMethod == 1;
	    
	    // If we are sending via dropbox.
	    if (bDropbox) {
		    try {
		        AppKeyPair appKeys = new AppKeyPair("YOUR_APP_KEY", "YOUR_APP_SECRET");
		    	AndroidAuthSession session = new AndroidAuthSession(appKeys);
		    	mDBApi = new DropboxAPI<AndroidAuthSession>(session);

		    	// If we already have an access token, reuse it (and avoid processing dropbox user authentication).
		    	String sDropboxAccessToken = Globals.GetAppSetting("DropboxAccessToken");
		    	// A stored token skips the login; without one, authentication starts and the
		    	// upload continues in onResume.
		    	if (sDropboxAccessToken != null && sDropboxAccessToken.length() > 0) {
		    		mDBApi.getSession().setOAuth2AccessToken(sDropboxAccessToken);
		    		
			        // Open a dialog to send the file to DropBox.
			        DlgDropbox DlgDropbox1 = new DlgDropbox();
			        // Passes the File, not the URI the email path uses.
			        DlgDropbox1.openSendDialog(mDBApi, ExportFile);
		    	}
		    	else
		    		mDBApi.getSession().startOAuth2Authentication(this);
		    	// At this point, the Dropbox dialog will open, the user will log in, and onResume() will get called.
	    	} catch (Exception e) {
	    		Globals.GeneralErrorAlert(e);
	    	}
	    }
	    else {
			String sSubject = getString(bTimeRecords ? R.string.subjectExportQBTime : R.string.subjectExportQBExpenses);
			String sBody = GetExportEmailBody(uriExportFile, bTimeRecords);
			final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
	    	
		    // Set up, and attach file to email message.
	    	emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { sRecipient });
	    	emailIntent.setType("plain/text");
	    	emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, sSubject);
	    	emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, sBody);
	    	// The attachment is a file URI on external storage, which the receiving mail app
	    	// reads.
	    	emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, uriExportFile);
	    	
	    	// We don't automatically send the email because an error could occur.
	    	// Instead, the user must click "Send".
	    	startActivity(Intent.createChooser(emailIntent, "Send email..."));
	    	
	        // Update all of the exported records so that they aren't included in future exports.
	    	SetExportedFlag(bTimeRecords);
	    }
	}

}
