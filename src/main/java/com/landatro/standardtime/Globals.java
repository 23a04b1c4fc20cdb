/*
 * Starts, stops and reports the running timer, creates time-log and expense records and opens
 * their editors, and dispatches menu commands. All UI work goes through the static Context and
 * Activity fields, which must be assigned before any method here shows a dialog or toast, looks up
 * a string or starts an activity. Named settings are read and written through SettingsSet. Those
 * settings also hold the rounding options, which loadRoundingOptions copies into the static fields
 * that roundSeconds reads. The remaining helpers convert between text, numbers, dates and epoch
 * seconds, and most parse leniently, falling back to 0 or the current time. There are also cursor,
 * CSV, alert and storage utilities.
 */
package com.landatro.standardtime;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Every member except CallSoap is static, so the class is used without instances; the shared
 * Context and Activity fields are its only link to the running UI.
 */
@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class Globals
	{
	/**
	 * Asks a fresh TimeLogSet whether any time log is running; the no-argument StartTimer uses
	 * this to refuse a second timer.
	 */
	public static boolean isTimerRunning()
		{ 
		TimeLogSet timeLog = new TimeLogSet();
		return (timeLog.isRunning());
		}
	public static final String DROPBOX_APP_KEY = "YOUR_DROPBOX_APP_KEY";
	public static final String DROPBOX_APP_SECRET = "YOUR_DROPBOX_APP_SECRET";
    public static final int SPEECH_REQUEST_CODE = 1000;
	/**
	 * Shared context used by every toast, dialog, intent and string lookup here; it starts null
	 * and must be assigned before those methods run.
	 */
	public static Context Context = null;
	/**
	 * Shared activity needed for layout inflation, content resolver reads and
	 * startActivityForResult; also null until assigned.
	 */
	public static Activity Activity = null;
	/**
	 * Creates a zero-hour, uncategorised time log, starts it, saves it, switches ViewMode to 0 and
	 * opens its editor. Returns the new id, or "" when a timer was already running and nothing was
	 * created.
	 */
	public static String StartTimer()
		{
		TimeLogSet db;
		String sGuid = "";
		
		if (!isTimerRunning())
			{
			String sDefaultCategory = "";
			db = new TimeLogSet();
			// newRecord may return null or empty; the guards below then skip starting, and that
			// value is returned as is.
			sGuid = db.newRecord("", 0, sDefaultCategory);
			if (sGuid != null && sGuid.length() > 0)
				if (db.getRecord(sGuid))
					{
					db.startTimer();
					db.updateRecord();
					SetAppSetting("ViewMode", Integer.valueOf(0).toString());
					OpenTimeLogActivity(sGuid, "");
					}
			}
		return sGuid;
		}
	/**
	 * Starts a new timer that copies the client, project, category, subproject and task ids from
	 * SrcTimeLogSet; unlike the no-argument form it does not check whether a timer is already
	 * running.
	 */
	public static String StartTimer(TimeLogSet SrcTimeLogSet)
		{
		TimeLogSet db;
		String sGuid = "";
		
		db = new TimeLogSet();
		sGuid = db.newRecord("", 0, "");
		if (sGuid != null && sGuid.length() > 0)
			if (db.getRecord(sGuid))
				{
				// The ids are assigned before startTimer and updateRecord, so the single save
				// stores both the copied ids and the start.
				db.sClientId = SrcTimeLogSet.sClientId;
				db.sProjectId = SrcTimeLogSet.sProjectId;
				db.sCategoryId = SrcTimeLogSet.sCategoryId;
				db.sSubprojectId = SrcTimeLogSet.sSubprojectId;
				db.sProjectTaskId = SrcTimeLogSet.sProjectTaskId;
				db.startTimer();
				db.updateRecord();
				SetAppSetting("ViewMode", Integer.valueOf(0).toString());
				OpenTimeLogActivity(sGuid, "");
				}
		return sGuid;
		}
	/**
	 * Stops whichever log queryRunningTimeLog reports, calling stopTimer and updateRecord on the
	 * same instance that ran the query. With no running log it does nothing; bEditAfterStop then
	 * opens the stopped log's editor.
	 */
	public static void StopTimer(boolean bEditAfterStop)
		{
		TimeLogSet timeLog = new TimeLogSet();
		String sTimeLogId = timeLog.queryRunningTimeLog();
		if (sTimeLogId != null && sTimeLogId.length() > 0)
			{
			timeLog.stopTimer();
			timeLog.updateRecord();
			if (bEditAfterStop)
				OpenTimeLogActivity(sTimeLogId, "");
			}
		}
	/**
	 * Builds the status from string resources: running, or else stopped or not running as chosen
	 * by bShowStopped. When running and bAddHours is set, the elapsed time since Start is appended
	 * in brackets. For example, 5400 seconds pass through DurationToString as 1.50 hours.
	 */
	public static String getTimerStatus(boolean bAddHours, boolean bShowStopped)
		{
		StringBuilder sStatus;
		
		TimeLogSet timeLog = new TimeLogSet();
		String sTimeLogId = timeLog.queryRunningTimeLog();
		if (sTimeLogId != null && sTimeLogId.length() > 0)
			{
			long lDur;
			String sHours;
			sStatus = new StringBuilder(Context.getString(R.string.statusRunning));
			lDur = GetTotalSeconds(timeLog.Start, new Date());
			sHours = "[" + Globals.DurationToString(Long.toString(lDur)) + "]";
			if (bAddHours)
				sStatus.append(" " + sHours);
			}
		else
			sStatus = new StringBuilder(Context.getString(bShowStopped ? R.string.statusStopped : R.string.statusNotRunning));

		return sStatus.toString();
		}
	/**
	 * Shows getTimerStatus as a long toast on the shared Context.
	 */
	public static void toastTimerStatus(boolean bAddHours, boolean bShowStopped)
		{
		String sStatus = getTimerStatus(bAddHours, bShowStopped);
		Toast.makeText(Context, sStatus, Toast.LENGTH_LONG).show();
		}
	public static void SummaryActivity()
		{
		Intent intent = new Intent(Context, SummaryActivity.class);
		Context.startActivity(intent);			
		}
	/**
	 * Creates a time log preloaded with hours from the one-shot NewTimeLogHours setting, then
	 * opens it in time-log view mode.
	 */
	public static void NewTimeLog()
		{
		TimeLogSet db;
		String sGuid = "";
		
		String sDefaultCategory = "";
		double dHours = 0;
		String sHours = Globals.GetAppSetting("NewTimeLogHours");
		if (sHours != null && sHours.length() > 0)
			{
			dHours = Globals.StringToDouble(sHours);
			// Clearing the setting after reading makes the preset apply once; the next new log
			// starts at 0 hours unless the setting is written again.
			SetAppSetting("NewTimeLogHours", "");
			}
		db = new TimeLogSet();
		sGuid = db.newRecord("", dHours, sDefaultCategory);
		if (sGuid != null && sGuid.length() > 0)
			if (db.getRecord(sGuid))
				{
				SetAppSetting("ViewMode", Integer.valueOf(0).toString());
				OpenTimeLogActivity(sGuid, "");
				}
		}
	/**
	 * Same flow as NewTimeLog for expenses, using the one-shot NewExpenseAmount setting, ViewMode
	 * 1 and the expense editor.
	 */
	public static void NewExpense()
		{
		ExpenseSet db;
		String sGuid = "";
		
		String sDefaultCategory = "";
		double dAmount = 0;
		String sAmount = Globals.GetAppSetting("NewExpenseAmount");
		if (sAmount != null && sAmount.length() > 0)
			{
			// StringToDouble strips the currency symbol and accepts a comma decimal, so formatted
			// currency text still yields a number; unparseable text gives 0.
			dAmount = Globals.StringToDouble(sAmount);
			SetAppSetting("NewExpenseAmount", "");
			}
		db = new ExpenseSet();
		sGuid = db.newRecord("", dAmount, 0L, sDefaultCategory);
		if (sGuid != null && sGuid.length() > 0)
			if (db.getRecord(sGuid))
				{
				SetAppSetting("ViewMode", Integer.valueOf(1).toString());
				OpenExpenseActivity(sGuid, "");
				}
		}
	/**
	 * Maps a menu item id to its action and returns true when handled, or false for unknown ids so
	 * the caller can fall back. Every action uses the static Context, not the context argument.
	 */
	public static boolean processMenus(Context context, int itemId) 
		{
		
		switch (itemId)
			{
			case R.id.syncST:
				Intent intentSyncST = new Intent(Context, SyncSTActivity.class);
				Context.startActivity(intentSyncST);			
				break;
			case R.id.action_settings:
				Intent intentSettings = new Intent(Context, SettingsActivity.class);
				Context.startActivity(intentSettings);
				break;
			case R.id.menuSpeakCmds:
				startSpeechCommandsIntent();
				break;
			case R.id.newTimeLog: 	
				NewTimeLog();
				break;
			case R.id.startTimer: 	
				StartTimer();
				break;
			case R.id.stopTimer:
				StopTimer(true);
				break;
			case R.id.newExpense: 	
				NewExpense();
				break;
			case R.id.menuQuickTasks: 	
				Intent intentQuick = new Intent(Context, QuickTasksActivity.class);
				Context.startActivity(intentQuick);			
				break;
			case R.id.menuSummary: 	
				SummaryActivity();
				break;
			case R.id.emailST:
				Intent intentExportST = new Intent(Context, ExportSTActivity.class);
				Context.startActivity(intentExportST);			
				break;
			case R.id.emailQB:
				Intent intentExportQB = new Intent(Context, ExportQBActivity.class);
				Context.startActivity(intentExportQB);			
				break;
			case R.id.aboutST:
				Intent intentAbout = new Intent(Context, AboutActivity.class);
				Context.startActivity(intentAbout);
				break;
				
			// The view switches only store ViewMode (0 for time logs, 1 for expenses); nothing is
			// opened here.
			case R.id.timeLogView:
				SetAppSetting("ViewMode", Integer.valueOf(0).toString());
				break;
			case R.id.expenseView:
				SetAppSetting("ViewMode", Integer.valueOf(1).toString());
				break;
				
			default:
				return false;
			}
		return true;
		}
	/**
	 * Ignores a null or empty id. Otherwise it records the id as LastSelectedTimeLogId and starts
	 * the editor with the Guid and UserText extras.
	 */
	public static void OpenTimeLogActivity(String sGuid, String sUserText)
		{
		if (sGuid == null || sGuid.length() == 0)
			return;
		SetAppSetting("LastSelectedTimeLogId", sGuid);
		Intent intent = new Intent(Context, TimeLogEditActivity.class);
		intent.putExtra("Guid", sGuid);
		intent.putExtra("UserText", sUserText);
		Context.startActivity(intent);			
		}
	/**
	 * Same as OpenTimeLogActivity for expenses, recording LastSelectedExpenseId.
	 */
	public static void OpenExpenseActivity(String sGuid, String sUserText)
		{
		if (sGuid == null || sGuid.length() == 0)
			return;
		SetAppSetting("LastSelectedExpenseId", sGuid);
		Intent intent = new Intent(Context, ExpenseEditActivity.class);
		intent.putExtra("Guid", sGuid);
		intent.putExtra("UserText", sUserText);
		Context.startActivity(intent);			
		}
	/**
	 * Shows a date/time picker seeded from the field's text and writes the chosen value back into
	 * that field. It requires Context and Activity; a null field does nothing.
	 */
	public static void OpenDateTimeDialog(final EditText editDateTime, final boolean bSetDateOnly)
		{
		final Dialog mDateTimeDialog;
		final DateTimePicker mDateTimePicker;
		RelativeLayout mDateTimeDialogView;
		
		if (editDateTime != null)
			{
			mDateTimeDialog = new Dialog(Context);
			mDateTimeDialogView = (RelativeLayout) Activity.getLayoutInflater().inflate(R.layout.date_time_dialog, null);
			mDateTimePicker = (DateTimePicker) mDateTimeDialogView.findViewById(R.id.DateTimePicker);

			String timeS = android.provider.Settings.System.getString(
					Activity.getContentResolver(),
					android.provider.Settings.System.TIME_12_24);
			// A missing (null) setting gives the 12-hour view; any value other than "12" gives the
			// 24-hour view.
			final boolean is24Hour = timeS != null && !timeS.equals("12");

			String sDateTime = editDateTime.getText().toString();
			// StringToDate returns the current time for empty or unparseable text, so a blank
			// field opens on now.
			Date DateTime = Globals.StringToDate(sDateTime);
			
			// One calendar is edited by the picker and the other is passed as the initial
			// calendar. reset is called both at open and by the Reset button.
			Calendar calendar = Calendar.getInstance();
			Calendar initialCalendar = Calendar.getInstance();
			
			calendar.setTime(DateTime);
			initialCalendar.setTime(DateTime);
			mDateTimePicker.setCalendar(calendar);
			mDateTimePicker.setInitialCalendar(initialCalendar);
			mDateTimePicker.setDateOnly(bSetDateOnly);
			mDateTimePicker.setIs24HourView(is24Hour);
			mDateTimePicker.reset();
			Button SetDateTime = (Button) mDateTimeDialogView.findViewById(R.id.SetDateTime);
			SetDateTime.setOnClickListener(new View.OnClickListener()
				{
				public void onClick(View v)
					{
					mDateTimePicker.clearFocus();
					Calendar calnReturn = mDateTimePicker.getCalendar();
					Date NewDateTime = calnReturn.getTime();
					String sNewDateTime;
					
					// Date-only mode clears the time and writes the locale short date; otherwise
					// it writes the short date with medium time. StringToDate tries both formats,
					// so the field text parses back.
					if (bSetDateOnly)
						sNewDateTime = DateShortFormat(Globals.GetDateOnly(NewDateTime));
					else
						sNewDateTime = DateTimeShortFormat(NewDateTime);
					editDateTime.setText(sNewDateTime);
					editDateTime.requestFocus();
					mDateTimeDialog.dismiss();
					}
				});
			Button CancelDialog = (Button) mDateTimeDialogView.findViewById(R.id.CancelDialog);
			CancelDialog.setOnClickListener(new View.OnClickListener()
				{
				public void onClick(View v)
					{
					mDateTimeDialog.cancel();
					}
				});
	        Button ResetDateTime = (Button) mDateTimeDialogView.findViewById(R.id.ResetDateTime);
	        ResetDateTime.setOnClickListener(new View.OnClickListener()
	            {
	            public void onClick(View v)
	                {
	                mDateTimePicker.reset();
	                }
	            });
			mDateTimePicker.setIs24HourView(is24Hour);			
			mDateTimeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			mDateTimeDialog.setContentView(mDateTimeDialogView);
			mDateTimeDialog.show();
			}
		}
	/**
	 * Opens a duration picker seeded from a decimal-hours field and writes the choice back as
	 * decimal hours with two places.
	 */
	public static void OpenDurationHoursDialog(final EditText editHours)
		{
		if (editHours != null)
			{
			Dialog mTimePickerDialog;
			TimePickerDialog.OnTimeSetListener mTimeSetListener;
			mTimeSetListener = new TimePickerDialog.OnTimeSetListener()
				{
			    public void onTimeSet(TimePicker view, int hour, int minute)
			    	{
			    	// Converts hours and minutes to decimal hours; for example, 2 h 30 min gives
			    	// 2.5, written as "2.50".
			    	double dNewHours = hour + (double)minute / 60;
			    	String sNewHours = DoubleToString(dNewHours, 2);
			    	editHours.setText(sNewHours);
			    	}
				};
			String sHours = editHours.getText().toString();

			double dHours = StringToDouble(sHours);
			// Splits decimal hours into whole hours and rounded minutes; for example, 1.75 gives 1
			// hour and round(0.75 × 60) = 45 minutes.
			int hours = (int)dHours;
			double dMinutes = dHours - hours;
			int minutes = (int)round(60d * dMinutes, 0);
			
			mTimePickerDialog = new DurationPickerDialog(Context, 0, mTimeSetListener, hours, minutes);
			mTimePickerDialog.show();
			}
		}
	/**
	 * Builds a TLS context with the platform's default key and trust managers (null arguments) and
	 * installs its socket factory as the default for later HttpsURLConnection instances. A failure
	 * is only printed and leaves the previous default in place.
	 */
	public static void trustEveryone() 
		{
		try 
			{
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, null, new SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
			} 
		catch (Exception e) 
			{
			e.printStackTrace();
			}
		}	
	/**
	 * Checks that some installed activity handles speech recognition. If none does, it shows the
	 * no_speech toast; otherwise it starts free-form recognition, whose result returns to Activity
	 * with SPEECH_REQUEST_CODE.
	 */
	public static void startSpeechCommandsIntent()
		{
		PackageManager pm = Context.getPackageManager();
		List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
		boolean bHasSpeech = false;
		
		if (activities.size() > 0)
			bHasSpeech = true;
			
		if (!bHasSpeech)
			Toast.makeText(Context, Context.getString(R.string.no_speech), Toast.LENGTH_LONG).show();
		else
			{
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            Activity.startActivityForResult(intent, SPEECH_REQUEST_CODE);        
			}
		}
	/**
	 * Rounding state shared by roundSeconds and the options dialog. nRoundFields 0 means no
	 * rounding; 1 and 2 select the field sets named by the RoundingStartStopFields and
	 * RoundingDurationField texts.
	 */
	public static int nRoundFields = 0;
	public static int nRoundMinutes = 15;
	/**
	 * Derived from nRoundMinutes at class load and afterwards only in loadRoundingOptions. After
	 * nRoundMinutes changes, these two keep their old values until the next load.
	 */
	public static int nRoundSeconds = nRoundMinutes * 60;
	public static int nRoundHalfSeconds = nRoundSeconds / 2;
	public static boolean bRoundUpDown = true;
	public static boolean bRoundNeverZero = false;
	/**
	 * Writes the given options straight to settings without touching the static fields;
	 * loadRoundingOptions must run afterwards for roundSeconds to use them.
	 */
	public static void setRoundingOptions(int nRoundFields, int nRoundMinutes, boolean bRoundUpDown, boolean bNeverZero)
		{
		SetAppSetting("Round_Fields", Integer.valueOf(nRoundFields).toString());
		SetAppSetting("Round_Minutes", Integer.valueOf(nRoundMinutes).toString());
		// Stored inverted as Round_UpOnly: "0" means up/down rounding and "1" means up-only;
		// getRoundingUpDown negates it back.
		SetAppSetting("Round_UpOnly", bRoundUpDown ? "0" : "1");
		SetAppSetting("Round_NeverZero", bNeverZero? "1" : "0");
		}
	public static int getRoundingFields()
		{
		return StringToInt(GetAppSetting("Round_Fields"));
		}
	/**
	 * Missing, zero, negative or unparseable values all fall back to 15 minutes.
	 */
	public static int getRoundingMinutes()
		{
		int nRoundMinutes = StringToInt(GetAppSetting("Round_Minutes"));
		if (nRoundMinutes <= 0)
			nRoundMinutes = 15;
		return nRoundMinutes;
		}
	public static boolean getRoundingUpDown()
		{
		boolean bUpOnly = StringToBool(GetAppSetting("Round_UpOnly"));
		return !bUpOnly;
		}
	public static boolean getRoundingNeverZero()
		{
		return StringToBool(GetAppSetting("Round_NeverZero"));
		}
	/**
	 * Refreshes every static rounding field from settings and rederives the seconds values; for
	 * example, 6 minutes gives nRoundSeconds 360 and nRoundHalfSeconds 180.
	 */
	public static void loadRoundingOptions()
		{
		nRoundFields = getRoundingFields();
		nRoundMinutes = getRoundingMinutes();
		bRoundUpDown = getRoundingUpDown();
		bRoundNeverZero = getRoundingNeverZero();
		if (nRoundMinutes <= 0)
			nRoundMinutes = 15;
		nRoundSeconds = nRoundMinutes * 60;
		nRoundHalfSeconds = nRoundSeconds / 2;
		}
	/**
	 * Persists the static fields as they stand, in the same encoding as setRoundingOptions; it
	 * does not rederive the seconds values.
	 */
	public static void saveRoundingOptions()
		{
		if (nRoundMinutes <= 0)
			nRoundMinutes = 15;
		SetAppSetting("Round_Fields", Integer.valueOf(nRoundFields).toString());
		SetAppSetting("Round_Minutes", Integer.valueOf(nRoundMinutes).toString());
		SetAppSetting("Round_UpOnly", bRoundUpDown ? "0" : "1");
		SetAppSetting("Round_NeverZero", bRoundNeverZero ? "1" : "0");
		}
	/**
	 * Reloads the options first, then returns either the none text or the field-set text and the
	 * minutes text joined by ", ". A field value other than 1 or 2 leaves the first part empty.
	 */
	public static String getRoundingOptionsText()
		{
		String sText;
		
		loadRoundingOptions();
		if (nRoundFields == 0)
			{
			sText = Globals.Context.getString(R.string.RoundingNone);
			}
		else
			{
			sText = "";
			switch (nRoundFields)
				{
				case 1: sText = Globals.Context.getString(R.string.RoundingStartStopFields); break;
				case 2: sText = Globals.Context.getString(R.string.RoundingDurationField); break;
				}
			String sMins = String.format(Globals.Context.getString(R.string.RoundingToMinutes), Integer.valueOf(nRoundMinutes));
			sText += ", ";

			sText += sMins;
			}
		return sText;
		}
	/**
	 * Reentry guard for the radio listeners: setChecked inside one listener fires the listeners
	 * again, and this flag makes those nested calls do nothing.
	 */
	public static boolean bCheckingRadioBtn = false;
	/**
	 * Shows the rounding dialog, which edits the static rounding fields live as controls change.
	 * Set saves them and asks the callback to refresh its text; Cancel reloads from settings,
	 * discarding the live edits.
	 */
	protected static void openRoundingOptionsDialog(final UpdateRoundingOptionsCallback callback)
		{
		AlertDialog.Builder builder = new AlertDialog.Builder(Context);
		
		LayoutInflater inflater =  (LayoutInflater)Context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		           
		builder.setTitle(Context.getString(R.string.titleRoundingOptions));
		final View dlg = inflater.inflate (R.layout.dlg_roundingoptions, null);
		
		// Add action buttons
		builder.setView(dlg)
			// Add the buttons
			.setPositiveButton(R.string.btnSetRounding, new DialogInterface.OnClickListener()
				{
				public void onClick(DialogInterface dialog, int id)
					{
					saveRoundingOptions();
					callback.updateRoundingOptionsText();
					}
				})
			 .setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener()
			 	{
					public void onClick(DialogInterface dialog, int id)
					{
					loadRoundingOptions();
					}
				});

		final Spinner spinRoundingFields = (Spinner) dlg.findViewById(R.id.spinRoundingFields);
		final EditText editRoundingMinutes = (EditText) dlg.findViewById(R.id.editRoundingMinutes);
		final RadioButton radioRoundUpDown = (RadioButton) dlg.findViewById(R.id.radioRoundUpDown);
		final RadioButton radioRoundUpOnly = (RadioButton) dlg.findViewById(R.id.radioRoundUpOnly);
		final CheckBox checkRoundNeverZero = (CheckBox) dlg.findViewById(R.id.checkRoundNeverZero);
		
		int nRoundPosition = 0;

		// The spinner position equals the field value for 0 to 2; any other value shows position
		// 0.
		switch (nRoundFields)
			{
			case 0: nRoundPosition = 0; break;
			case 1: nRoundPosition = 1; break;
			case 2: nRoundPosition = 2; break;
			}
		spinRoundingFields.setSelection(nRoundPosition);
		spinRoundingFields.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
			{
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id)
				{
				boolean enable;
				spinRoundingFields.getSelectedItem().toString();
				switch (position)
					{
					case 0: nRoundFields = 0; break;
					case 1: nRoundFields = 1; break;
					case 2: nRoundFields = 2; break;
					}
				// The minutes field, both radio buttons and the never-zero box are editable only
				// when some rounding is selected.
				enable = nRoundFields != 0;
				radioRoundUpDown.setEnabled(enable);
				radioRoundUpOnly.setEnabled(enable);
				checkRoundNeverZero.setEnabled(enable);
				editRoundingMinutes.setEnabled(enable);
				}
			public void onNothingSelected(AdapterView<?> adapter) 
				{
				}
			});
		editRoundingMinutes.setText(Integer.valueOf(nRoundMinutes).toString());
		radioRoundUpDown.setChecked(bRoundUpDown);
		radioRoundUpOnly.setChecked(!bRoundUpDown);
		
		checkRoundNeverZero.setChecked(bRoundNeverZero);
		// Never-zero matters only in up/down mode, because up-only rounding already turns any
		// non-zero input into at least one interval.
		checkRoundNeverZero.setEnabled(bRoundUpDown);
				
		radioRoundUpDown.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
			{
	        @Override
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
	        	{
	        	if (!bCheckingRadioBtn)
	        		{
	        		bCheckingRadioBtn = true;
	        		bRoundUpDown = true;
	        		radioRoundUpDown.setChecked(true);
	        		radioRoundUpOnly.setChecked(false);
	        		checkRoundNeverZero.setEnabled(true);
	        		bCheckingRadioBtn = false;
	        		}
	        	}
			});
		radioRoundUpOnly.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
			{
	        @Override
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
	        	{
	        	if (!bCheckingRadioBtn)
	        		{
	        		bCheckingRadioBtn = true;
	        		bRoundUpDown = false;
	        		radioRoundUpDown.setChecked(false);
	        		radioRoundUpOnly.setChecked(true);
	        		checkRoundNeverZero.setEnabled(false);
	        		bCheckingRadioBtn = false;
	        		}
	        	}
			});
		checkRoundNeverZero.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
			{
	        @Override
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
	        	{
	        	bRoundNeverZero = isChecked;
	        	}
			});
		editRoundingMinutes.addTextChangedListener(new TextWatcher ()
			{
		    public void afterTextChanged(Editable s) {}
		    
		    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		    
		    public void onTextChanged(CharSequence s, int start, int before, int count) 
		    	{
		    	// Empty, zero or unparseable text sets 15 minutes, so the minutes value never
		    	// drops below 1.
		    	nRoundMinutes = Globals.StringToInt(s.toString());
		    	if (nRoundMinutes <= 0)
		    		nRoundMinutes = 15;
		    	}
			});
		AlertDialog dialog = builder.create();
		dialog.show();
		}
	/**
	 * Rounds a duration in seconds to a multiple of nRoundSeconds using the loaded static options.
	 * With rounding off or a zero input it returns the input unchanged.
	 */
	public static long roundSeconds(long lRndSeconds)
		{
		double dIntervals;
		
		if (lRndSeconds == 0)
			lRndSeconds = 0;
		else if (nRoundFields != 0 && nRoundSeconds != 0)
			{
	    	// Up/down adds half an interval and truncates; up-only adds one second less than an
	    	// interval. With 900 s: 1000 s gives (1000 + 450) / 900 = 1.61 → 900 s up/down, and
	    	// (1000 + 899) / 900 = 2.1 → 1800 s up-only.
	    	dIntervals = (double)(lRndSeconds + (bRoundUpDown ? nRoundHalfSeconds : nRoundSeconds - 1)) / nRoundSeconds;
	    	dIntervals = (int)dIntervals;
	    	lRndSeconds = (int)(nRoundSeconds * dIntervals);
	    	// A short duration can round to 0 in up/down mode; for example, 200 s gives 650 / 900
	    	// → 0. With never-zero set it becomes one full interval, 900 s.
	    	if (lRndSeconds == 0 && (!bRoundUpDown || bRoundNeverZero))
	    		lRndSeconds = nRoundSeconds;
			}
		return lRndSeconds;
		}
	/**
	 * Returns 0 for null, empty or non-numeric text, so callers cannot tell "0" from bad input.
	 */
	static long StringToLong(String s)
		{
		long l = 0;
		
		if (s != null && s.length() != 0)
			try
				{
				l = Long.parseLong(s);
				}
			catch (NumberFormatException e)
				{
				}
		return l;
		}
	/**
	 * Narrows by cast, so values outside the int range wrap instead of failing.
	 */
	static int StringToInt(String s)
		{
		return (int)StringToLong(s);
		}
	/**
	 * Tries progressively looser parses and returns 0 when all fail. "12,5" fails plain parsing
	 * and becomes 12.5 once the comma is swapped. "1,234.50" fails both plain tries and is read by
	 * the locale NumberFormat, giving 1234.5 in an English locale.
	 */
	static double StringToDouble(String s)
		{
		double d = 0d;
		
		if (s != null && s.length() != 0)
			{
			// The symbol comes from the default locale's currency, so only that currency's symbol
			// is removed.
			Currency currency = Currency.getInstance(Locale.getDefault());
			String sSym = currency.getSymbol();
			String sValue = s.replace(sSym, "");	// strip out currency symbol
			
			try
				{
				d = Double.parseDouble(sValue);
				}
			catch (NumberFormatException e)
				{
				String sReplace = sValue.replace(",", ".");	// allow for comma as decimal separator
				try
					{
					d = Double.parseDouble(sReplace);
					}
				catch (NumberFormatException e2)
					{
					try
						{
						d = NumberFormat.getNumberInstance().parse(sValue.trim()).doubleValue();	// allow for grouping separators, as FormatCurrency writes them
						}
					catch (ParseException e3)
						{
						}
					}
				} 
			}
		return d;
		}
	@SuppressLint("DefaultLocale")
	static boolean StringToBool(String s)
		{
		boolean b = false;
		
		if (s == null || s.length() == 0)
			b = false;
		else
			{
			s = s.toLowerCase();
			b = s.compareTo("1") == 0 || 
				s.compareTo("true") == 0 ||
				s.compareTo("yes") == 0;
			}
		return b;
		}
	static Date StringToDate_TEST(String s)
		{
		Date d = new Date();
		
		if (s != null && s.length() != 0)
			{
			s.replace("-", "/").replace(".", "/");
			try
				{
				String sDateFormat = Settings.System.getString(Context.getContentResolver(), Settings.System.DATE_FORMAT);
				Toast.makeText(Context, "Date format: " + sDateFormat, Toast.LENGTH_LONG).show();
				}
			catch (Exception e)
				{
				}
			}
		return d;
		}
	/**
	 * Parses user-entered dates leniently. It tries locale short date-time, short date with medium
	 * time, and short date alone. It then tries the same three with '-' and '.' turned into '/',
	 * and finally the deprecated Date(String). If all fail, or s is null or empty, it returns the
	 * current time.
	 */
	static Date StringToDate(String s)
		{
		Date d = new Date();
		
		if (s != null && s.length() != 0)
			{
			try
				{
				d = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).parse(s);
				}
			catch (ParseException e)
				{
				try
					{
					d = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).parse(s);
					}
				catch (ParseException e2)
					{
					try
						{
						d = DateFormat.getDateInstance(DateFormat.SHORT).parse(s);
						}
					catch (ParseException e3)
						{        	
	                	s = s.replace("-", "/");
						s = s.replace(".", "/");
						try
							{
							d = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).parse(s);
							}
						catch (ParseException e4)
							{
							try
								{
								d = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).parse(s);
								}
							catch (ParseException e5)
								{
								try
									{
									d = DateFormat.getDateInstance(DateFormat.SHORT).parse(s);
									}
								catch (ParseException e6)
									{
									try
										{
										// last ditch effort
										d = new Date(s);
										}
									catch (Exception e7)
										{
										}
									}
								}
							
							}
						}
					}
				}
			}
		return d;
		}
	/**
	 * Parses the fixed yyyy-MM-dd HH:mm:ss form; null, empty or mismatching text yields the
	 * current time instead of an error.
	 */
	static Date SQLStringToDate(String s)
		{
		Date dResult;
		Date d = new Date();
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		if (s == null || s.length() == 0)
			dResult = d;
		else
			{
			try
				{
				d = df.parse(s);
				dResult = d;
				}
			catch (ParseException e)
				{
				String sMsg = e.getMessage();
				dResult = d;
				}
			}
		return dResult;
		}
	/**
	 * True when the deprecated Date(String) or the locale short date-time format accepts the text,
	 * first as given and then with '.' replaced by '/'. Null or empty is false.
	 */
	static boolean IsValidDate(String s)
		{
		boolean bValid = true;
		
		if (s == null || s.length() == 0)
			bValid = false;
		else
			{
			try {
				@SuppressWarnings("unused")
				Date PDate = new Date(s);
				}
			catch (Exception  e)
				{
				try
					{
					@SuppressWarnings("unused")
					Date d = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).parse(s);
					}
				catch (ParseException e2)
					{
						String s2 = s.replace(".", "/");
						try
							{
							@SuppressWarnings("unused")
							Date PDate = new Date(s2);
							}
						catch (Exception  e3)
							{
							try
								{
								@SuppressWarnings("unused")
								Date d = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).parse(s2);
								}
							catch (ParseException e4)
								{
								bValid = false;
								}
							}
					}
				}
			}
		return bValid;
		}	
	/**
	 * True only when the text parses with yyyy-MM-dd HH:mm:ss; null or empty is false.
	 */
	static boolean IsValidSQLDate(String s)
		{
		boolean bValid = false;
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		if (s == null || s.length() == 0)
			bValid = false;
		else
			{
			try
				{
				@SuppressWarnings("unused")
				Date d = df.parse(s);
				bValid = true;
				}
			catch (ParseException e)
				{
				String sMsg = e.getMessage();
				bValid = false;
				}
			}
		return bValid;
		}
	/**
	 * Locale short date only; the time is dropped.
	 */
	static String DateShortFormat(Date d)
		{
		return DateFormat.getDateInstance(DateFormat.SHORT).format(d);
        }
	/**
	 * Short date with both '/' and '\' turned into '-'.
	 */
	static String DateShortDashFormat(Date d)
		{
		String s = DateShortFormat(d);
		String ss = s.replace('/', '-');
		ss = ss.replace('\\', '-');
        return ss;
        }
	/**
	 * Builds yyyy-MM-dd from the deprecated local-time getters, which count years from 1900 and
	 * months from 0, hence the + 1900 and + 1.
	 */
	static String DateSQLFormat(Date d)
		{
	    return new StringBuilder().append(Integer.toString(d.getYear() + 1900)).append("-").append(String.format("%02d", d.getMonth() + 1)).append("-").append(String.format("%02d", d.getDate())).toString();
        }
	/**
	 * Same as DateSQLFormat plus 24-hour HH:mm:ss, matching the pattern that SQLStringToDate and
	 * IsValidSQLDate parse.
	 */
	static String DateTimeSQLFormat(Date d)
		{
	    return new StringBuilder().append(Integer.toString(d.getYear() + 1900)).append("-").append(String.format("%02d", d.getMonth() + 1)).append("-").append(String.format("%02d", d.getDate()))
	    	.append(" ").append(String.format("%02d", d.getHours())).append(":").append(String.format("%02d", d.getMinutes())).append(":").append(String.format("%02d", d.getSeconds())).toString();
        }
	/**
	 * The epoch (getTime() == 0) is treated like null and gives an empty string, so unset dates
	 * show blank.
	 */
	static String DateTimeShortFormat(Date d)
		{
		if (d == null || d.getTime() == 0)
			return "";
		else
			return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).format(d);
        }
	/**
	 * Turns a seconds count held as text into hours with two decimals, placed in the hrsFmt
	 * resource; for example, "5400" gives 1.5 hours, shown as "1.50". Null or empty counts as 0,
	 * and the text is parsed as an int.
	 */
	static String DurationToString(String s)
		{
		long lDuration = Integer.parseInt(s != null && s.length() != 0 ? s : "0");
		double dHours = lDuration / 3600.0D;
		return String.format(Context.getString(R.string.hrsFmt), DoubleToString(dHours, 2));
		}
	/**
	 * Fixed decimals with a leading zero: 2 places builds the pattern "0.00", so 0.5 prints
	 * "0.50". Zero or fewer places prints a whole number.
	 */
	static String DoubleToString(double d, int nDecPlaces)
		{
		String sDec = "";
		
		if (nDecPlaces > 0)
			{
			for (int i = 0; i < nDecPlaces; i++)
				sDec += "0";
			return new DecimalFormat("0." + sDec).format(d);
			}
		else
			return new DecimalFormat("#").format(d);
		}
	/**
	 * Formats with the default locale's currency instance; StringToDouble can read such text back.
	 */
	static String FormatCurrency(double dValue)
		{
		NumberFormat NumFmt = NumberFormat.getCurrencyInstance();
		return NumFmt.format(dValue);
		}
	/**
	 * Rounds half up at the given scale via a BigDecimal built from the exact binary value of the
	 * double; negative places throw.
	 */
	public static double round(double value, int places)
		{
	    if (places < 0) throw new IllegalArgumentException();
	
	    BigDecimal bd = new BigDecimal(value);
	    bd = bd.setScale(places, BigDecimal.ROUND_HALF_UP);
	    return bd.doubleValue();
		}
	/**
	 * True when the text contains the default locale's currency symbol; sText must not be null.
	 */
	public static boolean isCurrencyString(String sText)
		{
		Currency currency = Currency.getInstance(Locale.getDefault());
	    String sSym = currency.getSymbol();
	    return sText.indexOf(sSym) >= 0;
		}
	/**
	 * Adds seconds in local calendar terms; the long is cast to int, so the amount must fit the
	 * int range.
	 */
	static Date AddSeconds(Date d, long duration)
		{
		Calendar cal = Calendar.getInstance();
		cal.setTime(d);
		cal.add(Calendar.SECOND, (int) duration);
		return cal.getTime();
		}
	/**
	 * Fractional hours become whole seconds by truncation; for example, 1.5 gives 5400 and 0.0001
	 * gives 0.
	 */
	static Date AddHours(Date d, double dHours)
		{
		return AddSeconds(d, (long)(dHours * 3600));
		}
	/**
	 * Days go through hours and then seconds; for example, -1 gives -86400 seconds.
	 */
	static Date AddDays(Date d, double dDays)
		{
		return AddHours(d, dDays * 24d);
		}
	/**
	 * Whole seconds from Start to Stop, truncated toward zero; negative when Stop is earlier.
	 */
	static long GetTotalSeconds(Date Start, Date Stop)
		{
        return (Stop.getTime() - Start.getTime())/1000; 
		}
	/**
	 * Epoch seconds, or 0 for null.
	 */
	static long GetTotalSeconds(Date d)
		{
		return (d == null ? 0 : d.getTime() / 1000);
		}
	static String GetTotalSecondsAsString(Date d)
		{
		return Long.toString(GetTotalSeconds(d));
		}
	/**
	 * Unparseable text gives 0 and therefore the epoch.
	 */
	static Date SecondsToDate(String sSeconds)
		{
		long lSeconds = StringToLong(sSeconds);
        return new Date(1000*lSeconds);
		}
	static Date SecondsToDate(long lSeconds)
		{
        return new Date(1000*lSeconds);
		}
	/**
	 * Sets hour, minute and second to 0 on the passed Date itself and returns that same object;
	 * milliseconds are left as they were.
	 */
	static Date GetDateOnly(Date d)
		{
		d.setHours(0);
		d.setMinutes(0);
		d.setSeconds(0);
		return d;
		}
	/**
	 * Steps back one day at a time until Monday, so on a Monday it returns today, then clears the
	 * time.
	 */
	static Date DateThisWeek()
		{
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());
		while (cal.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY)
			cal.add(Calendar.HOUR, -24);	// go back to scan for the Monday date
		return GetDateOnly(cal.getTime());
		}
	/**
	 * Finds this week's Monday, steps one day back into Sunday, then walks back to the Monday
	 * before it: the start of the previous week.
	 */
	static Date DateLastWeek()
		{
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());
		while (cal.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY)
			cal.add(Calendar.HOUR, -24);	// go back to scan for the Monday date
		cal.add(Calendar.HOUR, -24);		// always go back to prev Sunday date
		while (cal.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY)
			cal.add(Calendar.HOUR, -24);	// go back to scan for the Monday date
		return GetDateOnly(cal.getTime());
		}
	/**
	 * Because it moves a day first, a Monday today yields next Monday, never today.
	 */
	static Date DateNextWeek()
		{
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());
		cal.add(Calendar.HOUR, 24);			// always move at least one day forward
		while (cal.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY)
			cal.add(Calendar.HOUR, 24);		// go forward to scan for the Monday date
		return GetDateOnly(cal.getTime());
		}
	/**
	 * The first day of the current month at midnight, reached by stepping back a day at a time.
	 */
	static Date DateThisMonth()
		{
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());
		while (cal.get(Calendar.DAY_OF_MONTH) != 1)
			cal.add(Calendar.HOUR, -24);	// go back to 1st date
		return GetDateOnly(cal.getTime());
		}
	/**
	 * The last day of this month: the next month's first day minus one day, with the time cleared
	 * again.
	 */
	static Date DateThisMonthEnd()
		{
		return GetDateOnly(AddDays(DateNextMonth(), -1));
		}
	/**
	 * The initial step forward makes the first of a month return the first of the following month.
	 */
	static Date DateNextMonth()
		{
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());
		cal.add(Calendar.HOUR, 24);			// always go to next date
		while (cal.get(Calendar.DAY_OF_MONTH) != 1)
			cal.add(Calendar.HOUR, 24);		// go forward to scan for the next 1st date
		return GetDateOnly(cal.getTime());
		}
	/**
	 * Goes to the first of this month, one day back into the previous month, then back to that
	 * month's first.
	 */
	static Date DateLastMonth()
		{
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());
		while (cal.get(Calendar.DAY_OF_MONTH) != 1)
			cal.add(Calendar.HOUR, -24);	// go back to prev 1st date
		cal.add(Calendar.HOUR, -24);		// always go back to prev last day date
		while (cal.get(Calendar.DAY_OF_MONTH) != 1)
			cal.add(Calendar.HOUR, -24);	// go back to scan for the prev 1st date
		return GetDateOnly(cal.getTime());
		}
    /**
     * Reads column idx as text; any exception from the cursor yields "".
     */
    static String getCursorString(Cursor cursor, int idx)
        {
        String s = "";
        try
            {
            s = cursor.getString(idx);
            }
        catch (Exception e)
            {
            }
        return s;
        }
    /**
     * Null gives "", and the text "anyType{}" is also treated as empty.
     */
    static String getObjectString(Object obj)
    	{
    	String sValue;
    	
    	if (obj == null)
    		sValue = "";
    	else
    		{
    		sValue = obj.toString();
	    	if (sValue.equals("anyType{}"))
	    		sValue = "";
    		}
    	return sValue;
    	}
    /**
     * Finds the column by name ignoring case, then reads it as text; an unknown name, a null value
     * or any exception gives "".
     */
    static String getCursorString(Cursor cursor, String sName)
        {
        int idx, i;
    	String[] Names;
    	String s;
    	
        try
            {
        	Names = cursor.getColumnNames();
        	idx = -1;
        	for (i = 0; i < Names.length; i++)
        		{
        		if (sName.compareToIgnoreCase(Names[i]) == 0)
        			{
        			idx = i;
        			break;
        			}
        		}
        	if (idx >= 0)
            	{
	            s = cursor.getString(idx);
	            if (s == null)
	            	s = "";
            	}
            else
            	s = "";
            return s;
            }
        catch (Exception e)
            {
            return "";
            }
        }
    /**
     * Sends one SOAP 1.1 request in .NET style to sUrl with a fixed sSelectSql property, using
     * namespace plus method as the SOAP action, and returns the response text. On any failure it
     * returns "" and appends "Error: " and the message to ErrMsg, separated from earlier entries
     * by " ,". Unlike the other members, it is an instance method.
     */
    protected String CallSoap(String sNameSpace, String sMethod, String sUrl, StringBuilder ErrMsg)
    	{
    	String sMsg = "";

    	try
	    	{
    		SoapObject request = new SoapObject(sNameSpace, sMethod);
      		request.addProperty("sSelectSql", "SELECT guid from tasks");

	        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
	        envelope.dotNet = true;
	        envelope.setOutputSoapObject(request);

	        // make the HTTP transport
	        HttpTransportSE androidHttpTransport = new HttpTransportSE(sUrl);
	        
	        String sAction = sNameSpace + sMethod;
	        
	        // Issue the request
	        androidHttpTransport.call(sAction, envelope);
	        
	        Object result = envelope.getResponse();
	        sMsg = result.toString();
	    	}
    	catch (Exception e)
    		{
    		if (ErrMsg.length() > 0)
    			ErrMsg.append(" ,");
    		ErrMsg.append("Error: " + e.getMessage());
    		}
    	return sMsg;
    	}
    /**
     * A null cursor yields an empty array.
     */
    public static String[] GetCursorColumns(Cursor cursor)
    	{
		String[] Values;

    	if (cursor == null)
    		Values = new String[0];
    	else
    		Values = cursor.getColumnNames();
    	return Values;
    	}
    /**
     * Reads every column of the cursor's current row as text, so the caller must move the cursor
     * to a row first; a null cursor yields an empty array.
     */
    public static String[] GetCursorValues(Cursor cursor)
    	{
		String[] Values;

    	if (cursor == null)
    		Values = new String[0];
    	else
    		{
    		int nColumns = cursor.getColumnCount();
    		Values = new String[nColumns];
    		for (int i = 0; i < nColumns; i++)
    			{
    			Values[i] = cursor.getString(i);
    			}
    		}
    	return Values;
    	}
    /**
     * sValue must not be null; values without those characters pass through unchanged.
     */
    static String CheckQuotedValue(String sValue)
    	{
    	// CSV values containing a comma or line break need to be enclosed in quotes
    	if (sValue.indexOf(',') >= 0 || sValue.indexOf('\r') >= 0 || sValue.indexOf('\n') >= 0)
    		sValue = "\"" + sValue + "\""; 
    	return sValue;
    	}
	/**
	 * Shows the exception's message in a dialog with the database error title and a single Close
	 * button that only dismisses it.
	 */
	static void DatabaseErrorAlert(Exception e)
		{
		new AlertDialog.Builder(Context)
	     .setTitle(Context.getString(R.string.error_db_alerttitle))
	     .setMessage(e.getMessage())
	     .setNeutralButton("Close", null)
	     .show();
		}
	/**
	 * Same dialog with the general error title; the String overload below shows the given text
	 * instead.
	 */
	static void GeneralErrorAlert(Exception e)
		{
		new AlertDialog.Builder(Context)
	     .setTitle(Context.getString(R.string.error_gn_alerttitle))
	     .setMessage(e.getMessage())
	     .setNeutralButton("Close", null)
	     .show();
		}
	static void GeneralErrorAlert(String s)
		{
		new AlertDialog.Builder(Context)
	     .setTitle(Context.getString(R.string.error_gn_alerttitle))
	     .setMessage(s)
	     .setNeutralButton("Close", null)
	     .show();
		}
	/**
	 * Same dialog titled with the app name, used for plain messages.
	 */
	static void GeneralApplicationMsg(String s)
		{
		new AlertDialog.Builder(Context)
	     .setTitle(Context.getString(R.string.app_name))
	     .setMessage(s)
	     .setNeutralButton("Close", null)
	     .show();
		}
	/**
	 * Checks for a file by name in the app's private files directory.
	 */
	static boolean FileExists(String sFile)
		{
		File file = Context.getFileStreamPath(sFile);
		return file.exists();
		}
	/**
	 * Each call builds a new SettingsSet, so nothing is cached here. Names used in this class
	 * include ViewMode, LastSelectedTimeLogId, NewTimeLogHours and the Round_ keys.
	 */
	static String GetAppSetting(String sName)
		{
	    final SettingsSet settings = new SettingsSet();
	    return settings.getValueByName(sName);
		}
	static void SetAppSetting(String sName, String sValue)
		{
	    final SettingsSet settings = new SettingsSet();
	    settings.setValueByName(sName, sValue);
		}
	static boolean GetAppSettingBoolean(String sName)
		{
	    return StringToBool(GetAppSetting(sName));
		}
	/**
	 * Booleans are stored as "1" or "0", which StringToBool reads back.
	 */
	static void SetAppSetting(String sName, boolean b)
		{
	    SetAppSetting(sName, b ? "1" : "0");
		}
	/**
	 * Probes external storage by creating a Standard Time folder if needed, then writing and
	 * deleting a temp file; any exception along the way returns false.
	 */
	static boolean CheckCanWriteTempFiles()
		{
		File ExternalDir;
		boolean bCanCreate = false;
		try
			{
			ExternalDir = new File(Environment.getExternalStorageDirectory() + "/Standard Time");
			
			if (!ExternalDir.exists())
	            ExternalDir.mkdir();
	
			File temp = File.createTempFile("test", ".txt", ExternalDir);
			OutputStream fo;
			fo = new FileOutputStream(temp);
			fo.write("testing...".getBytes());
			fo.close();
			temp.delete();
			bCanCreate = true;
			}
		catch (Exception e)
			{
			}
		return bCanCreate;
		}
	/**
	* Check whether external storage is present and mounted.
	*
	* return true if the external storage is mounted, false otherwise
	*/
	static boolean CheckHasRemovableSDCard()
		{
		boolean bSDPresent;
		
		// Only the plain mounted state counts, so a read-only mount reports false.
		if (Environment.getExternalStorageState() == null)
			bSDPresent = false;
		else
			{
			bSDPresent = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
			}
		
	    return bSDPresent;
		}
  }
