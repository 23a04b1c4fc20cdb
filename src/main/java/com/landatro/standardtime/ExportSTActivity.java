/*
 * Lets the user choose which time logs or expenses to export (a date range, those not yet
 * exported, or all), shows how many records each choice covers, writes the chosen set to a CSV
 * file under external storage, and sends it by email or to Dropbox. onCreate restores the choices
 * from app settings and wires listeners that save them back and recount through
 * UpdateNumRecordstoExport. The export buttons call Export, which checks storage and required
 * settings, builds the file through GetExportFile, GetExportFileRaw and GetExportData, then
 * branches on the spinner position. The recount fills sExportContents and the two record counts,
 * which the email body later reads, while ExportFile and mDBApi carry state from Export into
 * onResume when Dropbox sign-in returns here.
 */
package com.landatro.standardtime;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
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

public class ExportSTActivity extends SherlockActivity {

	RadioButton radioExportDateRange, radioNotExported, radioExportAll;
	EditText editExportStart, editExportEnd;
	TextView txtExportTimeNum, txtExportExpenseNum;
	Button btnExportTime, btnExportExpenses;
	ImageButton btnExportStart, btnExportEnd;
	Spinner spinExportMethod;
	
	/**
	 * Set while one radio listener changes the other radios, so the listeners those setChecked
	 * calls trigger skip their own work instead of recursing.
	 */
	boolean bCheckingRadioBtn = false;
	/**
	 * Text describing the current selection, rebuilt by each UpdateNumRecordstoExport call and
	 * placed into the email body by GetExportEmailBody.
	 */
	String sExportContents = "";
	/**
	 * Record counts from the last recount, shown on screen and reused in the email body; each is
	 * reset to 0 before its query runs.
	 */
	int lExportTimeRecords = 0, lExportExpenseRecords = 0;
	/**
	 * Written by GetExportFileRaw and read again in Export and onResume, so the Dropbox dialog can
	 * send the file after sign-in returns to this activity.
	 */
	File ExportFile = null;
	/**
	 * Created only on the Dropbox path of Export; while it is null, onResume does nothing.
	 */
	private DropboxAPI<AndroidAuthSession> mDBApi = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_export_st);
		Globals.Context = this;
		Globals.Activity = this;

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		radioExportDateRange = (RadioButton)findViewById(R.id.radioExportDateRange);
		radioNotExported = (RadioButton)findViewById(R.id.radioNotExported);
		radioExportAll = (RadioButton)findViewById(R.id.radioExportAll);
		editExportStart = (EditText)findViewById(R.id.editExportStart);
		editExportEnd = (EditText)findViewById(R.id.editExportEnd);
		txtExportTimeNum = (TextView)findViewById(R.id.txtExportTimeNum);
		txtExportExpenseNum = (TextView)findViewById(R.id.txtExportExpenseNum);
		btnExportTime = (Button)findViewById(R.id.btnExportTime);
		btnExportExpenses = (Button)findViewById(R.id.btnExportExpenses);
		btnExportStart = (ImageButton)findViewById(R.id.btnExportStart);
		btnExportEnd = (ImageButton)findViewById(R.id.btnExportEnd);
		spinExportMethod = (Spinner)findViewById(R.id.spinExportMethod);
		
		boolean bExportDateRange = Globals.GetAppSettingBoolean("STExportDateRange");
		boolean bExportNotExported = Globals.GetAppSettingBoolean("STExportNotExported");
		boolean bExportExportAll = Globals.GetAppSettingBoolean("STExportExportAll");
		// When all three stored flags are false, the date range option is selected so one radio is
		// always checked on first display.
		if (!bExportDateRange && !bExportNotExported && !bExportExportAll) bExportDateRange = true;
		String sStart = Globals.GetAppSetting("STExportStartDate");
		String sEnd = Globals.GetAppSetting("STExportEndDate");
		int nExportMethod = Globals.StringToInt(Globals.GetAppSetting("STExportExportMethod"));
		// A stored position below 0 or above the spinner's item count falls back to 0; for example
		// a stored "-1" selects the first item.
		if (nExportMethod < 0 || nExportMethod > spinExportMethod.getCount()) nExportMethod = 0;

		radioExportDateRange.setChecked(bExportDateRange);
		radioNotExported.setChecked(bExportNotExported);
		radioExportAll.setChecked(bExportExportAll);
		editExportStart.setText(sStart);
		editExportEnd.setText(sEnd);
		spinExportMethod.setSelection(nExportMethod);

		// Keeps the keyboard closed on entry even though the date fields can take focus.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		radioExportDateRange.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton arg0,
					boolean arg1) {
				// Checking one option clears the other two by hand, then refreshes enabled state
				// and both counts; the same pattern repeats in the next two listeners.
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

		radioNotExported.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton arg0,
					boolean arg1) {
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
		
		radioExportAll.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton arg0,
					boolean arg1) {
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
		
		editExportStart.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
				// Only a text that parses as a date is saved and counted, so partial typing leaves
				// the stored start date at its last valid value.
				if (Globals.IsValidDate(s.toString())) {
					Globals.SetAppSetting("STExportStartDate", s.toString());
					UpdateNumRecordstoExport(true);
					UpdateNumRecordstoExport(false);
				}
			}
		});
		
		editExportEnd.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
				// Same rule as the start field: invalid or partial text changes neither the stored
				// end date nor the counts.
				if (Globals.IsValidDate(s.toString())) {
					Globals.SetAppSetting("STExportEndDate", s.toString());
					UpdateNumRecordstoExport(true);
					UpdateNumRecordstoExport(false);
				}
			}
		});

		btnExportTime.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// EnableControls runs first so the current spinner position and radio choice are
				// saved to settings before the export reads them.
				EnableControls();
				Export(true);
			}
		});
		btnExportExpenses.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				EnableControls();
				Export(false);
			}
		});
		btnExportStart.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Globals.OpenDateTimeDialog(editExportStart, true);
			}
		});
		btnExportEnd.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Globals.OpenDateTimeDialog(editExportEnd, true);
			}
		});
		
		// Applies the restored choices to the date controls and fills both record counts before
		// the user acts.
		EnableControls();
		UpdateNumRecordstoExport(true);
		UpdateNumRecordstoExport(false);
		
		//Check if SD Card is available
		if (!Globals.CheckHasRemovableSDCard())
			Toast.makeText(this, getString(R.string.errorNoSDCard), Toast.LENGTH_LONG).show();
		//Check if application can write temp files to SD Card
		if (!Globals.CheckCanWriteTempFiles())
			Toast.makeText(this, getString(R.string.errorCantWriteTempFiles), Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Enables the date fields and picker buttons only for the date range option, and saves all
	 * three radio states and the spinner position as settings; it runs on every radio change and
	 * before each export, and is the only place shown that saves the spinner choice.
	 */
	protected void EnableControls() {
		boolean bExportDateRange = radioExportDateRange.isChecked();
		boolean bExportNotExported = radioNotExported.isChecked();
		boolean bExportExportAll = radioExportAll.isChecked();
		int nExportMethod = spinExportMethod.getSelectedItemPosition();

		editExportStart.setEnabled(bExportDateRange);
		editExportEnd.setEnabled(bExportDateRange);
		btnExportStart.setEnabled(bExportDateRange);
		btnExportEnd.setEnabled(bExportDateRange);
		
		Globals.SetAppSetting("STExportDateRange", bExportDateRange);
		Globals.SetAppSetting("STExportNotExported", bExportNotExported);
		Globals.SetAppSetting("STExportExportAll", bExportExportAll);
		Globals.SetAppSetting("STExportExportMethod", Integer.valueOf(nExportMethod).toString());
	}
	
	protected void onResume() {
		super.onResume();
		// authenticationSuccessful is true after the Dropbox sign-in started in Export returns;
		// the token is then saved so later exports skip sign-in, and the send dialog opens with
		// the file Export already wrote.
		if (mDBApi != null && mDBApi.getSession().authenticationSuccessful()) {
			try {
				mDBApi.getSession().finishAuthentication();
				String sDropboxAccessToken = mDBApi.getSession().getOAuth2AccessToken();
				Globals.SetAppSetting("DropboxAccessToken", sDropboxAccessToken);
				DlgDropbox DlgDropbox1 = new DlgDropbox();
				DlgDropbox1.openSendDialog(mDBApi, ExportFile);
			} catch (Exception e) {
				Globals.GeneralErrorAlert(e);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.export_st, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bRet = true;
		Intent IntentSettings;
		Intent IntentHome;
		
		switch (item.getItemId()) {
		// The action bar home icon starts HomeActivity rather than closing this activity.
		case android.R.id.home:
			//Handle app icon on action bar click
			IntentHome = new Intent(this, HomeActivity.class);
			startActivity(IntentHome);
			break;
		case R.id.action_settings:
			IntentSettings = new Intent(this, SettingsActivity.class);
			startActivity(IntentSettings);
			break;
		default:
			bRet = super.onOptionsItemSelected(item);
			break;
		}
		return bRet;
	}
	
	/**
	 * Counts the records the current choice would export, using the same query sets and date rules
	 * as GetExportData and SetExportedFlag. When more than one radio is checked, the later
	 * branches win: all overrides not exported, which overrides the date range. When no query
	 * runs, the count shows 0 and the stored count stays 0.
	 */
	protected void UpdateNumRecordstoExport(boolean bTimeRecords)
	{
		Cursor cursor = null;
		int nRecords = 0;

		sExportContents = "";
		if (bTimeRecords) lExportTimeRecords = 0; else lExportExpenseRecords = 0;

		boolean bExportDateRange = radioExportDateRange.isChecked();
		boolean bExportNotExported = radioNotExported.isChecked();
		boolean bExportExportAll = radioExportAll.isChecked();

		String sStart = Globals.GetAppSetting("STExportStartDate");
		String sEnd = Globals.GetAppSetting("STExportEndDate");
		
		// When no dates are stored, the count uses the current month, as do GetExportData and
		// SetExportedFlag.
		if ((sStart == null || sStart.length() == 0) && (sEnd == null || sEnd.length() == 0)) {
			Date ThisMonthStart = Globals.DateThisMonth();
			Date ThisMonthEnd = Globals.DateThisMonthEnd();
			sStart = Globals.DateShortFormat(ThisMonthStart);
			sEnd = Globals.DateShortFormat(ThisMonthEnd);
		}
		
		Date Start = Globals.StringToDate(sStart);
		// End is one day after the stored end date; for example an end date of the 31st of a month
		// gives End on the 1st of the next month, so queries bounded by End cover the whole last
		// day.
		Date End = Globals.AddDays(Globals.StringToDate(sEnd), 1.0);

		// The date range branch also needs both dates valid; otherwise cursor stays null and the
		// count shows 0.
		if (bExportDateRange && Globals.IsValidDate(sStart) && Globals.IsValidDate(sEnd)) {
			if (bTimeRecords)
				cursor = new TimeLogSet().queryByValues(Start, End);
			else
				cursor = new ExpenseSet().queryByValues(Start, End);
			sExportContents = String.format(this.getString(R.string.txtSTExportDateRange), sStart, sEnd);
		}

		if (bExportNotExported) {
			if (bTimeRecords)
				cursor = new TimeLogSet().queryNotExportedToST();
			else
				cursor = new ExpenseSet().queryNotExportedToST();
			sExportContents = this.getString(R.string.txtSTExportNotExported);
		}
			
		if (bExportExportAll) {
			if (bTimeRecords)
				cursor = new TimeLogSet().queryAll();
			else
				cursor = new ExpenseSet().queryAll();
			sExportContents = this.getString(R.string.txtSTExportAll);
		}
			
		if (cursor == null) {
			if (bTimeRecords)
				txtExportTimeNum.setText("0");
			else
				txtExportExpenseNum.setText("0");
		} else {
			// The cursor is only used for its row count and is closed right after.
			nRecords = cursor.getCount();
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

	/**
	 * Returns the CSV text for the selected set, passing all three radio flags and the same Start
	 * and End that the recount uses, so the file matches the count shown.
	 */
	protected String GetExportData(boolean bTimeRecords)
	{
		boolean bExportDateRange = radioExportDateRange.isChecked();
		boolean bExportNotExported = radioNotExported.isChecked();
		boolean bExportExportAll = radioExportAll.isChecked();

		String sStart = Globals.GetAppSetting("STExportStartDate");
		String sEnd = Globals.GetAppSetting("STExportEndDate");
		if ((sStart == null || sStart.length() == 0) && (sEnd == null || sEnd.length() == 0)) {
			sStart = Globals.DateShortFormat(Globals.DateThisMonth());
			sEnd = Globals.DateShortFormat(Globals.DateThisMonthEnd());
		}
		
		Date Start = Globals.StringToDate(sStart);
		// As in UpdateNumRecordstoExport, End is one day past the stored end date.
		Date End = Globals.AddDays(Globals.StringToDate(sEnd), 1.0);

		String sData = "";
		if (bTimeRecords)
			sData = new TimeLogSet().GetCSVFileText(bExportDateRange, bExportNotExported, bExportExportAll, Start, End);
		else
			sData = new ExpenseSet().GetCSVFileText(bExportDateRange, bExportNotExported, bExportExportAll, Start, End);

		return sData;
	}
	
	/**
	 * Marks the records of the current selection as exported, using the same flags and dates as
	 * GetExportData so the marked set matches the file just built.
	 */
	protected void SetExportedFlag(boolean bTimeRecords)
	{
		boolean bExportDateRange = radioExportDateRange.isChecked();
		boolean bExportNotExported = radioNotExported.isChecked();
		boolean bExportExportAll = radioExportAll.isChecked();

		String sStart = Globals.GetAppSetting("STExportStartDate");
		String sEnd = Globals.GetAppSetting("STExportEndDate");
		if ((sStart == null || sStart.length() == 0) && (sEnd == null || sEnd.length() == 0)) {
			sStart = Globals.DateShortFormat(Globals.DateThisMonth());
			sEnd = Globals.DateShortFormat(Globals.DateThisMonthEnd());
		}
		
		Date Start = Globals.StringToDate(sStart);
		Date End = Globals.AddDays(Globals.StringToDate(sEnd), 1.0);

		if (bTimeRecords)
			new TimeLogSet().SetSTExportedFlag(bExportDateRange, bExportNotExported, bExportExportAll, Start, End);
		else
			new ExpenseSet().SetSTExportedFlag(bExportDateRange, bExportNotExported, bExportExportAll, Start, End);
	}
	
	/**
	 * Wraps GetExportFileRaw so any exception becomes an error alert plus a message appended to
	 * ErrMsg, and the caller gets null instead of an exception.
	 */
	protected Uri GetExportFile(boolean bTimeRecords, StringBuilder ErrMsg)
	{
		Uri uriRet = null;
		try
		{
			uriRet = GetExportFileRaw(bTimeRecords, ErrMsg);
		}
		catch (Exception e)
		{
			Globals.GeneralErrorAlert(e);
			// Messages from earlier steps are kept; a separator goes in before each added one.
			if (ErrMsg.length() > 0) ErrMsg.append(" ,");
			ErrMsg.append("GetExportFile Exception: " + e.getMessage());
		}
		return uriRet;
	}

	/**
	 * Builds the CSV text and writes it to a new file in a "Standard Time" folder on external
	 * storage, returning its Uri, or null with a message in ErrMsg when the text is empty. IO
	 * errors propagate to GetExportFile.
	 */
	protected Uri GetExportFileRaw(boolean bTimeRecords, StringBuilder ErrMsg) throws IOException 
	{ 
		Uri uriRet = null;
		ExportFile = null;
		String sExportData;
	    OutputStream fo; 

		sExportData = GetExportData(bTimeRecords);
		if (sExportData == null || sExportData.length() == 0) 
		{
			if (ErrMsg.length() > 0) ErrMsg.append(" ,");
			ErrMsg.append("Error: GetExportData() returned no text.");
		}
		else 
		{
			String sName;
			if (bTimeRecords) sName = "Time Logs"; else sName = "Expenses";
		
			File ExternalDir = new File(Environment.getExternalStorageDirectory() + "/Standard Time");
			// mkdir creates only this last folder level; the storage root itself must already
			// exist.
			if (!ExternalDir.exists()) ExternalDir.mkdir();
		
	        // createTempFile puts a generated part between the prefix and ".csv", so each export
	        // gets a new file and earlier exports are kept.
	        ExportFile = File.createTempFile(sName, ".csv", ExternalDir);

	        if (ExportFile == null) 
	        {
				if (ErrMsg.length() > 0) ErrMsg.append(" ,");
				ErrMsg.append("Error: File.createTempFile() failed.");
	        }
	        else 
	        {
		        fo = new FileOutputStream(ExportFile);
		        // getBytes uses the platform default charset for the file's encoding.
		        fo.write(sExportData.getBytes());
		        fo.close();
		        uriRet = Uri.fromFile(ExportFile);
	        }
		}
		
		return uriRet;
	}

	/**
	 * Fills the body format with the file name, the stored username, the selection text and the
	 * record count, in that order; the text and count come from the last UpdateNumRecordstoExport
	 * call, not from the file just written.
	 */
	protected String GetExportEmailBody(Uri uriExportFile, boolean bTimeRecords)
	{
		String sFilename = uriExportFile.getLastPathSegment();
		String sUsername = Globals.GetAppSetting("STUsername");
		String sContents = sExportContents;
		String sRecords = Integer.toString((bTimeRecords) ? lExportTimeRecords : lExportExpenseRecords);
		String sFormat = this.getString((bTimeRecords) ? R.string.bodyExportTimeLogs : R.string.bodyExportExpenses);
		return String.format(sFormat, sFilename, sUsername, sContents, sRecords);
	}
	
	/**
	 * Checks storage, then the username and export email settings, opening settings and stopping
	 * when one is missing; then writes the file and sends it by Dropbox or email.
	 */
	protected void Export(boolean bTimeRecords)
	{
		//Check if SD Card is available
		if (!Globals.CheckHasRemovableSDCard()) {
			Toast.makeText(this, getString(R.string.errorNoSDCard), Toast.LENGTH_LONG).show();
			return;
		}
		//Check if application can write temp files to SD Card
		if (!Globals.CheckCanWriteTempFiles()) {
			Toast.makeText(this, getString(R.string.errorCantWriteTempFiles), Toast.LENGTH_LONG).show();
			return;
		}

		//Check required STUsername setting
		String sSTUsername = Globals.GetAppSetting("STUsername");
		if (sSTUsername == null || sSTUsername.length() == 0) 
		{
			Toast.makeText(this, getString(R.string.errorNoSTUsername), Toast.LENGTH_LONG).show();
		    Intent IntentSettings = new Intent(this, SettingsActivity.class);
			startActivity(IntentSettings);
			return;
		}
		//Check required STExportEmail setting
		String sRecipient = Globals.GetAppSetting("STExportEmail");
		if (sRecipient == null || sRecipient.length() == 0) 
		{
			Toast.makeText(this, getString(R.string.errorNoExportEmail), Toast.LENGTH_LONG).show();
		    Intent IntentSettings = new Intent(this, SettingsActivity.class);
			startActivity(IntentSettings);
			return;
		}

		StringBuilder ErrMsg = new StringBuilder();
		Uri uriExportFile = GetExportFile(bTimeRecords, ErrMsg);
		// Errors are shown, but a non-null Uri still goes on to be sent.
		if (ErrMsg.length() > 0) Toast.makeText(this, ErrMsg, Toast.LENGTH_LONG).show();

		if (uriExportFile != null) {

			int nExportMethod = spinExportMethod.getSelectedItemPosition();
			boolean bDropbox = false;
			// Spinner position 1 selects Dropbox; every other position sends by email.
			if (nExportMethod == 1) bDropbox = true;

			if (bDropbox) {
				try {
					AppKeyPair appKeys = new AppKeyPair(Globals.DROPBOX_APP_KEY, Globals.DROPBOX_APP_SECRET);
					AndroidAuthSession session = new AndroidAuthSession(appKeys);
					mDBApi = new DropboxAPI<AndroidAuthSession>(session);
		
					String sDropboxAccessToken = Globals.GetAppSetting("DropboxAccessToken");
					// A saved token opens the send dialog at once; without one, sign-in starts and
					// onResume finishes it and opens the dialog when this activity returns to the
					// foreground.
					if (sDropboxAccessToken != null && sDropboxAccessToken.length() > 0) {
						mDBApi.getSession().setOAuth2AccessToken(sDropboxAccessToken);
						DlgDropbox DlgDropbox1 = new DlgDropbox();
						DlgDropbox1.openSendDialog(mDBApi, ExportFile);
					} else {
						// On this path the exported flag is not set here.
						mDBApi.getSession().startOAuth2Authentication(this);
					}
		
				} catch (Exception e) {
					Globals.GeneralErrorAlert(e);
				}
			} else {
				String sSubject = this.getString((bTimeRecords) ? R.string.subjectExportTimeLogs : R.string.subjectExportExpenses);
				String sBody = GetExportEmailBody(uriExportFile, bTimeRecords);
	    		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
	    		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{sRecipient});
			    emailIntent.setType("plain/text");
			    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, sSubject);
			    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, sBody);
			    emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, uriExportFile);
			    startActivity(Intent.createChooser(emailIntent, "Send email..."));
				
				// Records are marked exported right after the chooser is started, without waiting
				// to learn whether the email was sent.
				SetExportedFlag(bTimeRecords);
			}

		}
		
	}
	
}
