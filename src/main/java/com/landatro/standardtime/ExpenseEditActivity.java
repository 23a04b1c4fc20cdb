package com.landatro.standardtime;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.Date;
import java.util.List;

/**
 * Edit screen for a single expense record. There is no save step: each field, checkbox and spinner
 * change copies the value into ExpenseSet and calls updateRecord right away, so the record always
 * mirrors the screen.
 */
public class ExpenseEditActivity extends SherlockActivity 
{
	private static final int SPEECH_REQUEST_CODE = 1000;
	
	// GUI references
	ImageButton btnStartDate;
	ImageButton btnStopDate;
	ImageButton btnText1Date;
	ImageButton btnMileage;
	ImageButton btnSpeak;
	
	EditText editStart;
	EditText editStop;
	EditText editNotes;
	EditText editAmount;
	EditText editMiles;
	EditText editOdoBegin;
	EditText editOdoEnd;
	
	EditText editText1;
	EditText editText2;
	EditText editText3;

	CheckBox checkBillable;
	CheckBox checkBilled;
	
	Spinner spinBank;
	Spinner spinAccount;
	Spinner spinClient;
	Spinner spinProject;
	Spinner spinVehicle;
	Spinner spinCategory;

	TextView txtHours;
	TextView txtAmount;
	LinearLayout amountLayout;
	
	// Global variables & objects
	boolean bInUpdateFields = false;
	boolean bInitializing = false;
	boolean bSettingMiles = false;
	
	String 	sVehicleId = "";

	/**
	 * This field has the same name as its class. Inside this activity, every ExpenseSet.x
	 * expression refers to this instance, never to a static member of the class.
	 */
	ExpenseSet ExpenseSet = null;
	
	// ------------------------------------------------------------------
	// onCreate
	// ------------------------------------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Set content and context
		setContentView(R.layout.activity_expense_edit);
		// These shared references point at this screen and are set before any Globals helper below
		// is called.
		Globals.Context = this;
		Globals.Activity = this;

		// Create BO object
		ExpenseSet = new ExpenseSet();

		// Display the Up button
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Get the details from the extras, if the record exists...
		String sGuid = "";
		// The Guid extra is optional. Without it, getRecord is never called and ExpenseSet keeps
		// the values its constructor gave.
		if (getIntent() != null && getIntent().getExtras() != null) {
			if (getIntent().getExtras().getString("Guid") != null) {
				sGuid = getIntent().getExtras().getString("Guid");
			}
		}
		
		if (sGuid != null && sGuid.length() > 0) {
			// Get the object
			ExpenseSet.getRecord(sGuid);
		}
		
		// Hide keyboard
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				
		// Load activity controls
		editStart		= (EditText) 		findViewById(R.id.editStartDate);
		editStop		= (EditText) 		findViewById(R.id.editStopDate);
		editNotes		= (EditText) 		findViewById(R.id.editNotes);
		editAmount		= (EditText)		findViewById(R.id.editAmount);
		editMiles		= (EditText)		findViewById(R.id.editMiles);
		txtHours		= (TextView) 		findViewById(R.id.txtHours);
		txtAmount		= (TextView) 		findViewById(R.id.txtAmount);
		checkBillable	= (CheckBox) 		findViewById(R.id.checkBillable);
		checkBilled		= (CheckBox) 		findViewById(R.id.checkBilled);
		spinClient		= (Spinner) 		findViewById(R.id.spinClient);
		spinProject		= (Spinner) 		findViewById(R.id.spinProject);
		spinCategory	= (Spinner) 		findViewById(R.id.spinCategory);
		spinBank		= (Spinner) 		findViewById(R.id.spinBank);
		spinAccount		= (Spinner) 		findViewById(R.id.spinAccount);
		editText1		= (EditText) 		findViewById(R.id.editText1);
		editText2		= (EditText) 		findViewById(R.id.editText2);
		editText3		= (EditText) 		findViewById(R.id.editText3);
		btnStartDate	= (ImageButton) 	findViewById(R.id.btnStartDate);
		btnStopDate		= (ImageButton) 	findViewById(R.id.btnStopDate);
		btnMileage		= (ImageButton)		findViewById(R.id.btnMileage);
		btnSpeak		= (ImageButton)		findViewById(R.id.btnSpeak);
		btnText1Date	= (ImageButton)		findViewById(R.id.btnText1Date);
		amountLayout	= (LinearLayout)	findViewById(R.id.amountLayout);
		

		// Fill controls
		bInitializing = true;
		// Controls are filled before any watcher or change listener is attached, so loading the
		// record into the screen does not write it back. Moving these lines below the listeners
		// would save the record once per field during startup.
		editStart.setText		(Globals.DateTimeShortFormat(ExpenseSet.Start));
		editStop.setText		(Globals.DateTimeShortFormat(ExpenseSet.Stop));
		editNotes.setText		(ExpenseSet.sNotes);
		editAmount.setText		(Globals.FormatCurrency(ExpenseSet.dAmount));
		editMiles.setText		(""+ExpenseSet.Distance);
		checkBillable.setChecked(ExpenseSet.bBillable);
		checkBilled.setChecked	(ExpenseSet.bBilled);
		// The same rule the Billable listener enforces later: Billed is editable only when the
		// record is billable.
		checkBilled.setEnabled	(ExpenseSet.bBillable);
		editText1.setText		(ExpenseSet.sText1);
		editText2.setText		(ExpenseSet.sText2);
		editText3.setText		(ExpenseSet.sText3);

		// This runs before the watchers exist, so the amount and miles text it sets does not
		// trigger a save.
		setupMileageAndAmountControls();

		// Open dialogs to get the date values
		btnStartDate.setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View v) {
					Globals.OpenDateTimeDialog(editStart, false);
				}
			}
		);

		btnStopDate.setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View v) {
					Globals.OpenDateTimeDialog(editStop, false);
				}
			}
		);

		btnText1Date.setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View v) {
					Globals.OpenDateTimeDialog(editText1, false);
				}
			}
		);

		// Detect any changes in the start date text
		editStart.addTextChangedListener(new TextWatcher(){
		    public void afterTextChanged(Editable s ) {
		    }
		    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		    }
		    public void onTextChanged(CharSequence s, int start, int before, int count) {

		    	// Date was changed...
		    	ExpenseSet.Start = Globals.StringToDate(s.toString());
		    	// The record is written on every keystroke, including partial date text, so
		    	// whatever StringToDate returns for incomplete input is what gets stored.
		    	ExpenseSet.updateRecord();
		  }}); 
		
		// Detect any changes in the stop date text
		editStop.addTextChangedListener(new TextWatcher(){
		    public void afterTextChanged(Editable s ) {
		    }
		    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		    }
		    public void onTextChanged(CharSequence s, int start, int before, int count) {
		    	// Date was changed...
		    	String sDate = s.toString();
		    	// An empty stop field is stored as new Date(0), the epoch, instead of being
		    	// parsed.
		    	if (sDate != null && sDate.length() != 0)
		    		ExpenseSet.Stop = Globals.StringToDate(sDate);
		    	else
		    		ExpenseSet.Stop = new Date(0);
		    	ExpenseSet.updateRecord();
		  }}); 

		// Detect any changes in the notes 
		editNotes.addTextChangedListener(new TextWatcher(){
		    public void afterTextChanged(Editable s ) {
		    }
		    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		    }
		    public void onTextChanged(CharSequence s, int start, int before, int count) {

		    	// Text was changed...
		    	ExpenseSet.sNotes = s.toString();
		    	ExpenseSet.updateRecord();
		  }}); 
		
		// Detect any changes in the Amount
		editAmount.addTextChangedListener(new TextWatcher(){
		    public void afterTextChanged(Editable s ) {
		    }
		    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		    }
		    // Each keystroke parses the box into dAmount and saves it. This watcher also fires
		    // when code sets the amount text after a miles change.
		    public void onTextChanged(CharSequence s, int start, int before, int count) {

		    	// Text was changed...
		    	ExpenseSet.dAmount = Globals.StringToDouble(s.toString());
		    	ExpenseSet.updateRecord();
		  }}); 
		
		// Detect any changes in the Miles
		editMiles.addTextChangedListener(new TextWatcher(){
		    public void afterTextChanged(Editable s ) {
		    }
		    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		    }
		    public void onTextChanged(CharSequence s, int start, int before, int count) {
		    	
		    	//  Text was changed...
		    	long lMiles = Globals.StringToLong(s.toString());
		    	// Miles only drive the amount when both miles and the stored rate are above zero.
		    	// Clearing the box or typing 0 leaves Distance and dAmount as they were. For
		    	// example, 120 miles at a rate of 0.545 stores 65.40 as the amount. bSettingMiles
		    	// is raised around the update, and any miles change arriving while it is set is
		    	// ignored.
		    	if (lMiles > 0 && ExpenseSet.dMileageRate > 0 && !bSettingMiles) {
		    		bSettingMiles = true;
		    		ExpenseSet.Distance = lMiles;
		    		ExpenseSet.dAmount = ExpenseSet.dMileageRate*lMiles;
		    		ExpenseSet.updateRecord();
		    		// Setting the amount box fires its own watcher, which parses the formatted
		    		// text back into dAmount and saves the record a second time. A miles change
		    		// therefore ends with two updateRecord calls.
		    		editAmount.setText(Globals.FormatCurrency(ExpenseSet.dAmount));
		    		bSettingMiles = false;
		    	}
		  }}); 

		// Detect any changes in the 'Billable' checkbox
		checkBillable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
		    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		    	
		    	// Checkbox was changed...
		    	ExpenseSet.bBillable = isChecked;
		    	// Billed can be changed only while Billable is checked. Unchecking Billable
		    	// disables the box but keeps its current value.
		    	checkBilled.setEnabled(ExpenseSet.bBillable);
		    	ExpenseSet.updateRecord();
		  }});

		// Detect any changes in the 'Billed' checkbox
		checkBilled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
		    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		    	
		    	// Checkbox was changed...
		    	ExpenseSet.bBilled = isChecked;
		    	ExpenseSet.updateRecord();
		  }});

		// Detect any changes in the text 1 control 
		editText1.addTextChangedListener(new TextWatcher(){
		    public void afterTextChanged(Editable s ) {
		    }
		    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		    }
		    public void onTextChanged(CharSequence s, int start, int before, int count) {
		    	
		    	// Text was changed...
		    	ExpenseSet.sText1 = s.toString();
		    	ExpenseSet.updateRecord();
		  }}); 
		
		// Detect any changes in the text 2 control 
		editText2.addTextChangedListener(new TextWatcher(){
		    public void afterTextChanged(Editable s ) {
		    }
		    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		    }
		    public void onTextChanged(CharSequence s, int start, int before, int count) {

		    	// Text was changed...
		    	ExpenseSet.sText2 = s.toString();
		    	ExpenseSet.updateRecord();
		  }}); 
		
		// Detect any changes in the text 3 control 
		editText3.addTextChangedListener(new TextWatcher(){
		    public void afterTextChanged(Editable s ) {
		    }
		    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		    }
		    public void onTextChanged(CharSequence s, int start, int before, int count) {
		    	
		    	// Text was changed...
		    	ExpenseSet.sText3 = s.toString();
		    	ExpenseSet.updateRecord();
		  }}); 
		
		// This will prevent the scrollview from stealing the touch event
		editNotes.setOnTouchListener(new View.OnTouchListener() {
		    public boolean onTouch(View view, MotionEvent event) {
		        if (view.getId() == R.id.editNotes) {
		            // While a finger is on the notes box, its parent is not allowed to take over
		            // the gesture, so the notes box scrolls its own text instead of the page.
		            view.getParent().requestDisallowInterceptTouchEvent(true);
		            // ACTION_MASK removes the pointer index bits so a multi-touch up still
		            // matches. Returning false below lets the EditText handle the touch as usual.
		            switch (event.getAction() & MotionEvent.ACTION_MASK){
		            case MotionEvent.ACTION_UP:
		                view.getParent().requestDisallowInterceptTouchEvent(false);
		                break;
		            }
		        }
		        // Handle event normally.
		        return false;
		    }
		});

		// Set mileage recording
		btnMileage.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						openMileageDialog();
					}
				}
		);
		
		// Set dictation button
		btnSpeak.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
		                  boolean bHasSpeech = false;

		                  // Check to see if a recognition activity is present
		                  PackageManager pm = getPackageManager();
		                  // Speech input is offered only if some installed activity can handle
		                  // ACTION_RECOGNIZE_SPEECH. Otherwise a toast is shown and nothing else
		                  // happens.
		                  List<ResolveInfo> activities = pm.queryIntentActivities(
		                          new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
		                  if (activities.size() > 0)
		                	  bHasSpeech = true;
		                      
		                  if (!bHasSpeech) {
		                      Toast.makeText(ExpenseEditActivity.this, getString(R.string.no_speech),
		                              Toast.LENGTH_LONG)
		                              .show();
		                      
		                  } else {
			                    // Create the ACTION_RECOGNIZE_SPEECH intent and start the activity
			                    Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			                    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
			                            RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
			                    startActivityForResult(intent, SPEECH_REQUEST_CODE);
		                  }
					}
				}
		);
		
		// Create the adapters for the spinners
		FillClients(spinClient);
		FillProjects(spinProject);
		FillCategories(spinCategory);
		FillBanks(spinBank);
		FillAccounts(spinAccount);
		
		// All done
		bInitializing = false;

	} // End onCreate

	// ------------------------------------------------------------------
	// onCreateOptionsMenu
	// ------------------------------------------------------------------
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getSupportMenuInflater().inflate(R.menu.expense_edit, menu);
		return true;
	}

	// ------------------------------------------------------------------
	// onOptionsItemSelected
	// ------------------------------------------------------------------
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bResult = true;
		switch(item.getItemId()) {
        	// Up button
			case android.R.id.home:
				// Up starts MainTabActivity with no intent flags rather than finishing, so this
				// screen stays on the back stack beneath it.
				Intent IntentHome = new Intent(this, MainTabActivity.class);
				startActivity(IntentHome);
				break;

        	// Delete button
			case R.id.itemDelete:
				// Ask for delete
				DeleteRecord();
				break;

        	// Items not handled here go to the superclass, and its answer is returned.
        	default:
        		bResult = super.onOptionsItemSelected(item);
        		break;
		}
		return bResult;
	}

	// ------------------------------------------------------------------
	// DeleteRecord
	// ------------------------------------------------------------------
	public void DeleteRecord() {

		// Display question box
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.titleDelete));
		builder.setMessage(getString(R.string.msgDeleteRecord));
		builder.setCancelable(true);
		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		   // Only the Yes button deletes the record, and the screen then closes. No and a back
		   // press just close the question.
		   public void onClick(DialogInterface dialog, int id) {
				// If this option is selected, delete the record and close the activity
			   dialog.cancel();	    
			   
			   // Delete record
			   ExpenseSet.deleteRecord(ExpenseSet.sGuid);

			   // End activity
			   finish();
		   }
		});
		builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		builder.show();
	}
	
	// ------------------------------------------------------------------
	// FillClient
	// ------------------------------------------------------------------
	protected void FillClients(Spinner spinner) {
		
		// Initialize list of display elements
		int idxClientID = -1;
		
		// Get the array of records to represent the data in the spinner
		List<RecordItem> ClientRecords = (new ClientSet()).getAllRecordListItems();
		
		// Search for match, which is record GUID
		for (int i = 0; i < ClientRecords.size(); i++) {
			// The match is an exact, case-sensitive id compare. An empty or unknown id falls back
			// to the first entry in the list.
			if (ClientRecords.get(i).sGuid.equals(ExpenseSet.sClientId)) {
				idxClientID = i;
				break;
			}
		}
		
		// If not found, select the first one on list
		if (idxClientID < 0)
			idxClientID = 0;
		
		// Create adapter based on our own RecordItem array
		final SpinnerAdapter clientSpinAdapter = new SpinnerAdapter(this, android.R.layout.simple_spinner_item, ClientRecords);
		// The adapter and selection are set before the listener is attached. Selection events that
		// arrive later go through the id compare below, so the current record is not written
		// again.
		spinner.setAdapter(clientSpinAdapter);
		spinner.setSelection(idxClientID);

		// Handle spinner selection
		spinner.setOnItemSelectedListener(
		    new AdapterView.OnItemSelectedListener() {
		        // Entries whose display text equals the create or edit strings are treated as
		        // actions, not records. Any record whose name is exactly one of those strings
		        // takes the same path.
		        @Override
		        public void onItemSelected(AdapterView<?> adapterView, View view, int position,
		                                   long id) {

		        	// The sGuid is contained in the RecordItem selected
		        	RecordItem item = clientSpinAdapter.getItem(position);
		        	
		        	// Check if it's a special one
		        	if (item.sText1.equals(getString(R.string.create_new_client))) {
		        		// Create a new client
		        		EditClient(true);
		        	} else if (item.sText1.equals(getString(R.string.edit_client))) {
		        		// Edit current
		        		EditClient(false);
		        		
		        	} else {
			        	// The user selected another client, save
			        	if (ExpenseSet.sClientId.compareToIgnoreCase(item.sGuid) != 0) {
			        		// The compare guard means that reselecting the client already on the
			        		// record writes nothing. The chosen client is also remembered as
			        		// LastClientId.
			        		ExpenseSet.sClientId = item.sGuid;
			        		Globals.SetAppSetting("LastClientId", item.sGuid);
			        		ExpenseSet.updateRecord();
			        	}
		        	}
		        }
		        @Override
		        public void onNothingSelected(AdapterView<?> adapter) {
		        }
		});
	}
	
	// ------------------------------------------------------------------
	// EditClient
	// ------------------------------------------------------------------
	protected void EditClient(boolean bCreateNew) {
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.dlg_edit_object);
		dialog.setTitle(getString(bCreateNew ? R.string.newClientDlgTitle : R.string.editClientDlgTitle));
		
		// Load controls in Dialog
		final EditText editName = (EditText)dialog.findViewById(R.id.editName);
		// In edit mode the box starts with the current client's name. In create mode it starts
		// empty and the Delete button is hidden.
		if (!bCreateNew)
			editName.setText(ClientSet.getName(ExpenseSet.sClientId));

		final Button btnOk = (Button)dialog.findViewById(R.id.btnNew);
		btnOk.setText(bCreateNew ? R.string.btnNew : R.string.btnChange);
		final Button btnCancel = (Button)dialog.findViewById(R.id.btnCancel);
		final Button btnDelete = (Button)dialog.findViewById(R.id.btnDelete);

		if (bCreateNew)
			btnDelete.setVisibility(View.GONE);
		
		btnOk.setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View v) {
					// See if we're creating
					boolean bCreateMode = false;
					Button btnOk = (Button)dialog.findViewById(R.id.btnNew);
					// Create mode is read back from the button's label, not from bCreateNew. This
					// depends on the btnNew and btnChange strings differing even when case is
					// ignored.
					if (btnOk.getText().toString().compareToIgnoreCase(getString(R.string.btnNew)) == 0)
						bCreateMode = true;
					
					// Get text
					EditText editName = (EditText)dialog.findViewById(R.id.editName);
					String sName = editName.getText().toString();
					
					// The dialog closes before the client is created or renamed. With an empty
					// name, neither CreateNewClient nor RenameClient refills the spinner, so it
					// stays on the create or edit entry.
					dialog.dismiss();
					
					// Create a new one or rename the current one
					if (bCreateMode) {
						CreateNewClient(sName);
					} else {
						RenameClient(sName);
					}
				}
			}
		);
		
		btnDelete.setOnClickListener(
			new View.OnClickListener() {
				// The edit dialog closes first. Nothing is asked, and the spinner is not refilled,
				// when the expense has no client.
				public void onClick(View v) {
					// Delete client
					dialog.dismiss();
					
					// Delete only if there's an id
					if (ExpenseSet.sClientId == null || ExpenseSet.sClientId.length() <= 0)
						return;

					// Display question box
					AlertDialog.Builder builder = new AlertDialog.Builder(ExpenseEditActivity.this);
					builder.setTitle(getString(R.string.titleDelete));
					builder.setMessage(String.format(getString(R.string.msgDelete), ClientSet.getName(ExpenseSet.sClientId)));
					builder.setCancelable(true);
					builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					   public void onClick(DialogInterface dialog, int id) {
							// If this option is selected, delete the record
						   dialog.cancel();	    
						   
						   // Delete records
						   DeleteClient();
						   // DeleteClient refills the spinner itself when an id exists, so the
						   // spinner is filled twice on this path.
						   FillClients(spinClient);
					   }
					});
					builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int id) {
					        dialog.cancel();
							// Refilling the spinner moves it off the create or edit entry and back
							// to the record's current client.
							FillClients(spinClient);
				        }
					});
					builder.show();
				}
			}
		);
		
		// Handle cancel selection
		btnCancel.setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
					// Cancelling refills the spinner so it no longer shows the create or edit
					// entry that opened this dialog.
					FillClients(spinClient);
				}
			}
		);

		// Detect any changes in the name 
		editName.addTextChangedListener(new TextWatcher(){
		    public void afterTextChanged(Editable s ) {
		    }
		    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		    }
		    public void onTextChanged(CharSequence s, int start, int before, int count) {
		    	// Name was changed... Check if there were any returns
		    	if (s.toString().indexOf((char)13) >= 0 || s.toString().indexOf((char)10) >= 0) {
		    		// Remove any stray character
		    		String sNew = s.toString().replace("\r", "").replace("\n", "");
		    		// Putting back the text without line breaks fires this watcher again, but it
		    		// stops because no line break remains. Pressing Enter in a name that is not
		    		// empty submits the dialog through the OK button, while an Enter on its own is
		    		// simply removed.
		    		editName.setText(sNew);
		    		if (sNew.length() > 0) {
			    		// Cause the user to select the Ok button
				    	btnOk.performClick();
		    		}
		    	}
		    }
		}); 
		
		dialog.show();
	}

	// ------------------------------------------------------------------
	// CreateNewClient
	// ------------------------------------------------------------------
	public void CreateNewClient(String sName) {
		// Create a new record, return the id (Guid) of the new record
		if (sName != null && sName.length() != 0) {
			// The new client is linked to the expense, saved, and remembered as LastClientId. An
			// empty name creates nothing and leaves the spinner as it is.
			String sClientId = (new ClientSet()).newRecord(sName, "", new Date());
			ExpenseSet.sClientId = sClientId;
    		ExpenseSet.updateRecord();
    		Globals.SetAppSetting("LastClientId", sClientId);
			
			// Go and fill the spinner again
			FillClients(spinClient);
		}
	}
	
	// ------------------------------------------------------------------
	// RenameClient
	// ------------------------------------------------------------------
	public void RenameClient(String sName) {
		// Rename the current record
		if (sName != null && sName.length() != 0 && ExpenseSet.sClientId != null && ExpenseSet.sClientId.length() != 0) {
			ClientSet.Rename(ExpenseSet.sClientId, sName);
			
			// Go and fill the spinner again
			FillClients(spinClient);
		}
	}	

	// ------------------------------------------------------------------
	// DeleteClient
	// ------------------------------------------------------------------
	public void DeleteClient() {
		// Delete record
		if (ExpenseSet.sClientId != null && ExpenseSet.sClientId.length() != 0) {
			(new ClientSet()).deleteRecord(ExpenseSet.sClientId);
			// The expense is left with no client. FillClients then selects the first entry, and
			// the empty id is never equal to any entry's id.
			ExpenseSet.sClientId = "";
    		ExpenseSet.updateRecord();
			
			// Go and fill the spinner again
			FillClients(spinClient);
		}
	}	
	
	// ------------------------------------------------------------------
	// FillProjects
	// ------------------------------------------------------------------
	protected void FillProjects(Spinner spinner) {
		
		// Initialize list of display elements
		int idxProjectID = -1;
		
		// Get the array of records to represent the data in the spinner
		List<RecordItem> ProjectRecords = (new ProjectSet()).getAllRecordListItems(true, false, true, true);
		
		// Search for match, which is record GUID
		for (int i = 0; i < ProjectRecords.size(); i++) {
			// Same exact-match rule as the client list, with a fallback to the first entry.
			if (ProjectRecords.get(i).sGuid.equals(ExpenseSet.sProjectId)) {
				idxProjectID = i;
				break;
			}
		}
		
		// If not found, select the first one on list
		if (idxProjectID < 0)
			idxProjectID = 0;
		
		// Create adapter based on our own RecordItem array
		final SpinnerAdapter projectSpinAdapter = new SpinnerAdapter(this, android.R.layout.simple_spinner_item, ProjectRecords);
		spinner.setAdapter(projectSpinAdapter);
		spinner.setSelection(idxProjectID);

		// Handle spinner selection
		spinner.setOnItemSelectedListener(
		    new AdapterView.OnItemSelectedListener() {
		        @Override
		        public void onItemSelected(AdapterView<?> adapterView, View view, int position,
		                                   long id) {

		        	// The sGuid is contained in the RecordItem selected
		        	RecordItem item = projectSpinAdapter.getItem(position);
		        	
		        	// Check if it's a special one
		        	if (item.sText1.equals(getString(R.string.create_new_project))) {
		        		// Create a new Project
		        		EditProject(true);
		        	} else if (item.sText1.equals(getString(R.string.edit_project))) {
		        		// Edit current
		        		EditProject(false);
		        		
		        	} else {
			        	// The user selected another Project, save
			        	if (ExpenseSet.sProjectId.compareToIgnoreCase(item.sGuid) != 0) {
			        		ExpenseSet.sProjectId = item.sGuid;
			        		Globals.SetAppSetting("LastProjectId", item.sGuid);
			        		ExpenseSet.updateRecord();
			        	}
		        	}
		        }
		        @Override
		        public void onNothingSelected(AdapterView<?> adapter) {
		        }
		});
	}
	
	// ------------------------------------------------------------------
	// EditProject
	// ------------------------------------------------------------------
	protected void EditProject(boolean bCreateNew) {
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.dlg_edit_object);
		dialog.setTitle(getString(bCreateNew ? R.string.newProjectDlgTitle : R.string.editProjectDlgTitle));
		
		// Load controls in Dialog
		final EditText editName = (EditText)dialog.findViewById(R.id.editName);
		if (!bCreateNew)
			editName.setText(ProjectSet.getName(ExpenseSet.sProjectId));

		final Button btnOk = (Button)dialog.findViewById(R.id.btnNew);
		btnOk.setText(bCreateNew ? R.string.btnNew : R.string.btnChange);
		final Button btnCancel = (Button)dialog.findViewById(R.id.btnCancel);
		final Button btnDelete = (Button)dialog.findViewById(R.id.btnDelete);

		if (bCreateNew)
			btnDelete.setVisibility(View.GONE);
		
		btnOk.setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View v) {
					// See if we're creating
					boolean bCreateMode = false;
					Button btnOk = (Button)dialog.findViewById(R.id.btnNew);
					if (btnOk.getText().toString().compareToIgnoreCase(getString(R.string.btnNew)) == 0)
						bCreateMode = true;
					
					// Get text
					EditText editName = (EditText)dialog.findViewById(R.id.editName);
					String sName = editName.getText().toString();
					
					dialog.dismiss();
					
					// Create a new one or rename the current one
					if (bCreateMode) {
						CreateNewProject(sName);
					} else {
						RenameProject(sName, "");
					}
				}
			}
		);
		
		btnDelete.setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View v) {
					// Delete Project
					dialog.dismiss();
					
					// Delete only if there's an id
					if (ExpenseSet.sProjectId == null || ExpenseSet.sProjectId.length() <= 0)
						return;

					// Display question box
					AlertDialog.Builder builder = new AlertDialog.Builder(ExpenseEditActivity.this);
					builder.setTitle(getString(R.string.titleDelete));
					builder.setMessage(String.format(getString(R.string.msgDelete), ProjectSet.getName(ExpenseSet.sProjectId)));
					builder.setCancelable(true);
					builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					   public void onClick(DialogInterface dialog, int id) {
							// If this option is selected, delete the record
						   dialog.cancel();	    
						   
						   // Delete records
						   DeleteProject();
						   FillProjects(spinProject);
					   }
					});
					builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int id) {
					        dialog.cancel();
							FillProjects(spinProject);
				        }
					});
					builder.show();
				}
			}
		);
		
		// Handle cancel selection
		btnCancel.setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
					FillProjects(spinProject);
				}
			}
		);

		// Detect any changes in the name 
		editName.addTextChangedListener(new TextWatcher(){
		    public void afterTextChanged(Editable s ) {
		    }
		    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		    }
		    public void onTextChanged(CharSequence s, int start, int before, int count) {
		    	// Name was changed... Check if there were any returns
		    	if (s.toString().indexOf((char)13) >= 0 || s.toString().indexOf((char)10) >= 0) {
		    		// Remove any stray character
		    		String sNew = s.toString().replace("\r", "").replace("\n", "");
		    		editName.setText(sNew);
		    		if (sNew.length() > 0) {
			    		// Cause the user to select the Ok button
				    	btnOk.performClick();
		    		}
		    	}
		    }
		}); 
		
		dialog.show();
	}

	// ------------------------------------------------------------------
	// CreateNewProject
	// ------------------------------------------------------------------
	public void CreateNewProject(String sName) {
		// Create a new record, return the id (Guid) of the new record
		if (sName != null && sName.length() != 0) {
			// Same flow as CreateNewClient: create, link, remember as LastProjectId, save, then
			// refill.
			String sProjectId = (new ProjectSet()).newRecord(sName, "", new Date(), "");
			ExpenseSet.sProjectId = sProjectId;
    		Globals.SetAppSetting("LastProjectId", sProjectId);
			
    		ExpenseSet.updateRecord();
			
			// Go and fill the spinner again
			FillProjects(spinProject);
		}
	}
	
	// ------------------------------------------------------------------
	// RenameProject
	// ------------------------------------------------------------------
	public void RenameProject(String sName, String sClientId) {
		// Rename the current record
		if (sName != null && sName.length() != 0 && ExpenseSet.sProjectId != null && ExpenseSet.sProjectId.length() != 0) {
			// The empty third argument is passed as sClientId.
			ProjectSet.Rename(ExpenseSet.sProjectId, sName, sClientId);
			
			// Go and fill the spinner again
			FillProjects(spinProject);
		}
	}	

	// ------------------------------------------------------------------
	// DeleteProject
	// ------------------------------------------------------------------
	public void DeleteProject() {
		// Delete record
		if (ExpenseSet.sProjectId != null && ExpenseSet.sProjectId.length() != 0) {
			(new ProjectSet()).deleteRecord(ExpenseSet.sProjectId);
			ExpenseSet.sProjectId = "";
			
    		ExpenseSet.updateRecord();
			
			// Go and fill the spinner again
			FillProjects(spinProject);
		}
	}
	
	// ------------------------------------------------------------------
	// FillCategories
	// ------------------------------------------------------------------
	protected void FillCategories(Spinner spinner) {
		
		// Initialize list of display elements
		int idxCategoryID = -1;
		
		// Get the array of records to represent the data in the spinner
		List<RecordItem> CategoryRecords = (new CategorySet()).getAllRecordListItems();
		
		// Search for match, which is record GUID
		for (int i = 0; i < CategoryRecords.size(); i++) {
			if (CategoryRecords.get(i).sGuid.equals(ExpenseSet.sCategoryId)) {
				idxCategoryID = i;
				break;
			}
		}
		
		// If not found, select the first one on list
		if (idxCategoryID < 0)
			idxCategoryID = 0;
		
		// Create adapter based on our own RecordItem array
		final SpinnerAdapter categorySpinAdapter = new SpinnerAdapter(this, android.R.layout.simple_spinner_item, CategoryRecords);
		spinner.setAdapter(categorySpinAdapter);
		spinner.setSelection(idxCategoryID);

		// Handle spinner selection
		spinner.setOnItemSelectedListener(
		    new AdapterView.OnItemSelectedListener() {
		        @Override
		        public void onItemSelected(AdapterView<?> adapterView, View view, int position,
		                                   long id) {

		        	// The sGuid is contained in the RecordItem selected
		        	RecordItem item = categorySpinAdapter.getItem(position);
		        	
		        	// Check if it's a special one
		        	if (item.sText1.equals(getString(R.string.create_new_category))) {
		        		// Create a new Category
		        		EditCategory(true);
		        	} else if (item.sText1.equals(getString(R.string.edit_category))) {
		        		// Edit current
		        		EditCategory(false);
		        		
		        	} else {
			        	// The user selected another Category, save
			        	if (ExpenseSet.sCategoryId.compareToIgnoreCase(item.sGuid) != 0) {
			        		ExpenseSet.sCategoryId = item.sGuid;
			        		Globals.SetAppSetting("LastCategoryId", item.sGuid);
			        		ExpenseSet.updateRecord();
			        	}
		        	}
		        }
		        @Override
		        public void onNothingSelected(AdapterView<?> adapter) {
		        }
		});
	}
	
	// ------------------------------------------------------------------
	// EditCategory
	// ------------------------------------------------------------------
	protected void EditCategory(boolean bCreateNew) {
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.dlg_edit_object);
		dialog.setTitle(getString(bCreateNew ? R.string.newCategoryDlgTitle : R.string.editCategoryDlgTitle));
		
		// Load controls in Dialog
		final EditText editName = (EditText)dialog.findViewById(R.id.editName);
		if (!bCreateNew)
			editName.setText(CategorySet.getName(ExpenseSet.sCategoryId));

		final Button btnOk = (Button)dialog.findViewById(R.id.btnNew);
		btnOk.setText(bCreateNew ? R.string.btnNew : R.string.btnChange);
		final Button btnCancel = (Button)dialog.findViewById(R.id.btnCancel);
		final Button btnDelete = (Button)dialog.findViewById(R.id.btnDelete);

		if (bCreateNew)
			btnDelete.setVisibility(View.GONE);
		
		btnOk.setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View v) {
					// See if we're creating
					boolean bCreateMode = false;
					Button btnOk = (Button)dialog.findViewById(R.id.btnNew);
					if (btnOk.getText().toString().compareToIgnoreCase(getString(R.string.btnNew)) == 0)
						bCreateMode = true;
					
					// Get text
					EditText editName = (EditText)dialog.findViewById(R.id.editName);
					String sName = editName.getText().toString();
					
					dialog.dismiss();
					
					// Create a new one or rename the current one
					if (bCreateMode) {
						CreateNewCategory(sName);
					} else {
						RenameCategory(sName);
					}
				}
			}
		);
		
		btnDelete.setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View v) {
					// Delete Category
					dialog.dismiss();
					
					// Delete only if there's an id
					if (ExpenseSet.sCategoryId == null || ExpenseSet.sCategoryId.length() <= 0)
						return;

					// Display question box
					AlertDialog.Builder builder = new AlertDialog.Builder(ExpenseEditActivity.this);
					builder.setTitle(getString(R.string.titleDelete));
					builder.setMessage(String.format(getString(R.string.msgDelete), CategorySet.getName(ExpenseSet.sCategoryId)));
					builder.setCancelable(true);
					builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					   public void onClick(DialogInterface dialog, int id) {
							// If this option is selected, delete the record
						   dialog.cancel();	    
						   
						   // Delete records
						   DeleteCategory();
						   FillCategories(spinCategory);
					   }
					});
					builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int id) {
					        dialog.cancel();
							FillCategories(spinCategory);
				        }
					});
					builder.show();
				}
			}
		);
		
		// Handle cancel selection
		btnCancel.setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
					FillCategories(spinCategory);
				}
			}
		);

		// Detect any changes in the name 
		editName.addTextChangedListener(new TextWatcher(){
		    public void afterTextChanged(Editable s ) {
		    }
		    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		    }
		    public void onTextChanged(CharSequence s, int start, int before, int count) {
		    	// Name was changed... Check if there were any returns
		    	if (s.toString().indexOf((char)13) >= 0 || s.toString().indexOf((char)10) >= 0) {
		    		// Remove any stray character
		    		String sNew = s.toString().replace("\r", "").replace("\n", "");
		    		editName.setText(sNew);
		    		if (sNew.length() > 0) {
			    		// Cause the user to select the Ok button
				    	btnOk.performClick();
		    		}
		    	}
		    }
		}); 
		
		dialog.show();
	}

	// ------------------------------------------------------------------
	// CreateNewCategory
	// ------------------------------------------------------------------
	public void CreateNewCategory(String sName) {
		// An empty name creates nothing, as for clients and projects
		if (sName == null || sName.length() == 0) return;
		// Create a new record, return the id (Guid) of the new record
		String sCategoryId = (new CategorySet()).newRecord(sName, "", new Date());
		ExpenseSet.sCategoryId = sCategoryId;
		Globals.SetAppSetting("LastCategoryId", sCategoryId);		
		ExpenseSet.updateRecord();
		
		// Go and fill the spinner again
		FillCategories(spinCategory);
	}
	
	// ------------------------------------------------------------------
	// RenameCategory
	// ------------------------------------------------------------------
	public void RenameCategory(String sName) {
		// Rename the current record
		if (sName != null && sName.length() != 0 && ExpenseSet.sCategoryId != null && ExpenseSet.sCategoryId.length() != 0) {
			CategorySet.Rename(ExpenseSet.sCategoryId, sName);
			
			// Go and fill the spinner again
			FillCategories(spinCategory);
		}
	}	

	// ------------------------------------------------------------------
	// DeleteCategory
	// ------------------------------------------------------------------
	public void DeleteCategory() {
		// Delete record
		if (ExpenseSet.sCategoryId != null && ExpenseSet.sCategoryId.length() != 0) {
			(new CategorySet()).deleteRecord(ExpenseSet.sCategoryId);
			ExpenseSet.sCategoryId = "";
    		ExpenseSet.updateRecord();
			
			// Go and fill the spinner again
			FillCategories(spinCategory);
		}
	}
	
	// ------------------------------------------------------------------
	// FillBanks
	// ------------------------------------------------------------------
	protected void FillBanks(Spinner spinner) {
		
		// Initialize list of display elements
		int idxBankID = -1;
		
		// Get the array of records to represent the data in the spinner
		List<RecordItem> BankRecords = (new AccountSet()).getAllRecordListItems(true);
		
		// Search for match, which is record GUID
		for (int i = 0; i < BankRecords.size(); i++) {
			// Banks and accounts both come from AccountSet. The boolean argument picks which list
			// is returned: true here and false in FillAccounts.
			if (BankRecords.get(i).sGuid.equals(ExpenseSet.sBankId)) {
				idxBankID = i;
				break;
			}
		}
		
		// If not found, select the first one on list
		if (idxBankID < 0)
			idxBankID = 0;
		
		// Create adapter based on our own RecordItem array
		final SpinnerAdapter bankSpinAdapter = new SpinnerAdapter(this, android.R.layout.simple_spinner_item, BankRecords);
		spinner.setAdapter(bankSpinAdapter);
		spinner.setSelection(idxBankID);

		// Handle spinner selection
		spinner.setOnItemSelectedListener(
		    new AdapterView.OnItemSelectedListener() {
		        @Override
		        public void onItemSelected(AdapterView<?> adapterView, View view, int position,
		                                   long id) {

		        	// The sGuid is contained in the RecordItem selected
		        	RecordItem item = bankSpinAdapter.getItem(position);
		        	
		        	// Check if it's a special one
		        	if (item.sText1.equals(getString(R.string.create_new_bank))) {
		        		// Create a new Bank
		        		EditBank(true);
		        	} else if (item.sText1.equals(getString(R.string.edit_bank))) {
		        		// Edit current
		        		EditBank(false);
		        		
		        	} else {
			        	// The user selected another Bank, save
			        	if (ExpenseSet.sBankId.compareToIgnoreCase(item.sGuid) != 0) {
			        		ExpenseSet.sBankId = item.sGuid;
			        		Globals.SetAppSetting("LastBankId", item.sGuid);
			        		ExpenseSet.updateRecord();
			        	}
		        	}
		        }
		        @Override
		        public void onNothingSelected(AdapterView<?> adapter) {
		        }
		});
	}
	
	// ------------------------------------------------------------------
	// EditBank
	// ------------------------------------------------------------------
	protected void EditBank(boolean bCreateNew) {
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.dlg_edit_object);
		dialog.setTitle(getString(bCreateNew ? R.string.newBankDlgTitle : R.string.editBankDlgTitle));
		
		// Load controls in Dialog
		final EditText editName = (EditText)dialog.findViewById(R.id.editName);
		if (!bCreateNew)
			editName.setText(AccountSet.getName(ExpenseSet.sBankId));

		final Button btnOk = (Button)dialog.findViewById(R.id.btnNew);
		btnOk.setText(bCreateNew ? R.string.btnNew : R.string.btnChange);
		final Button btnCancel = (Button)dialog.findViewById(R.id.btnCancel);
		final Button btnDelete = (Button)dialog.findViewById(R.id.btnDelete);

		if (bCreateNew)
			btnDelete.setVisibility(View.GONE);
		
		btnOk.setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View v) {
					// See if we're creating
					boolean bCreateMode = false;
					Button btnOk = (Button)dialog.findViewById(R.id.btnNew);
					if (btnOk.getText().toString().compareToIgnoreCase(getString(R.string.btnNew)) == 0)
						bCreateMode = true;
					
					// Get text
					EditText editName = (EditText)dialog.findViewById(R.id.editName);
					String sName = editName.getText().toString();
					
					dialog.dismiss();
					
					// Create a new one or rename the current one
					if (bCreateMode) {
						CreateNewBank(sName);
					} else {
						RenameBank(sName);
					}
				}
			}
		);
		
		btnDelete.setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View v) {
					// Delete Bank
					dialog.dismiss();
					
					// Delete only if there's an id
					if (ExpenseSet.sBankId == null || ExpenseSet.sBankId.length() <= 0)
						return;

					// Display question box
					AlertDialog.Builder builder = new AlertDialog.Builder(ExpenseEditActivity.this);
					builder.setTitle(getString(R.string.titleDelete));
					builder.setMessage(String.format(getString(R.string.msgDelete), AccountSet.getName(ExpenseSet.sBankId)));
					builder.setCancelable(true);
					builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					   public void onClick(DialogInterface dialog, int id) {
							// If this option is selected, delete the record
						   dialog.cancel();	    
						   
						   // Delete records
						   DeleteBank();
						   FillBanks(spinBank);
					   }
					});
					builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int id) {
					        dialog.cancel();
							FillBanks(spinBank);
				        }
					});
					builder.show();
				}
			}
		);
		
		// Handle cancel selection
		btnCancel.setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
					FillBanks(spinBank);
				}
			}
		);

		// Detect any changes in the name 
		editName.addTextChangedListener(new TextWatcher(){
		    public void afterTextChanged(Editable s ) {
		    }
		    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		    }
		    public void onTextChanged(CharSequence s, int start, int before, int count) {
		    	// Name was changed... Check if there were any returns
		    	if (s.toString().indexOf((char)13) >= 0 || s.toString().indexOf((char)10) >= 0) {
		    		// Remove any stray character
		    		String sNew = s.toString().replace("\r", "").replace("\n", "");
		    		editName.setText(sNew);
		    		if (sNew.length() > 0) {
			    		// Cause the user to select the Ok button
				    	btnOk.performClick();
		    		}
		    	}
		    }
		}); 
		
		dialog.show();
	}

	// ------------------------------------------------------------------
	// CreateNewBank
	// ------------------------------------------------------------------
	public void CreateNewBank(String sName) {
		if (sName == null || sName.length() == 0) return;
		// Create a new record, return the id (Guid) of the new record
		String sBankId = (new AccountSet()).newRecord(sName, "", new Date(), 1);
		// The last newRecord argument is 1 for a bank and 2 for an account in CreateNewAccount.
		ExpenseSet.sBankId = sBankId;
    	Globals.SetAppSetting("LastBankId", sBankId);
    	ExpenseSet.updateRecord();
		
		// Go and fill the spinner again
		FillBanks(spinBank);
	}
	
	// ------------------------------------------------------------------
	// RenameBank
	// ------------------------------------------------------------------
	public void RenameBank(String sName) {
		// Rename the current record
		if (sName != null && sName.length() != 0 && ExpenseSet.sBankId != null && ExpenseSet.sBankId.length() != 0) {
			// Bank names are changed through AccountSet, the same store used for accounts.
			AccountSet.Rename(ExpenseSet.sBankId, sName);
			
			// Go and fill the spinner again
			FillBanks(spinBank);
		}
	}	

	// ------------------------------------------------------------------
	// DeleteBank
	// ------------------------------------------------------------------
	public void DeleteBank() {
		// Delete record
		if (ExpenseSet.sBankId != null && ExpenseSet.sBankId.length() != 0) {
			(new AccountSet()).deleteRecord(ExpenseSet.sBankId);
			
			// Set the bank id to nothing	
			ExpenseSet.sBankId = "";
	    	ExpenseSet.updateRecord();
			
			// Go and fill the spinner again
			FillBanks(spinBank);
		}
	}
	
	// ------------------------------------------------------------------
	// FillAccounts
	// ------------------------------------------------------------------
	protected void FillAccounts(Spinner spinner) {
		
		// Initialize list of display elements
		int idxAccountID = -1;
		
		// Get the array of records to represent the data in the spinner
		List<RecordItem> AccountRecords = (new AccountSet()).getAllRecordListItems(false);
		
		// Search for match, which is record GUID
		for (int i = 0; i < AccountRecords.size(); i++) {
			if (AccountRecords.get(i).sGuid.equals(ExpenseSet.sAccountId)) {
				idxAccountID = i;
				break;
			}
		}
		
		// If not found, select the first one on list
		if (idxAccountID < 0)
			idxAccountID = 0;
		
		// Create adapter based on our own RecordItem array
		final SpinnerAdapter accountSpinAdapter = new SpinnerAdapter(this, android.R.layout.simple_spinner_item, AccountRecords);
		spinner.setAdapter(accountSpinAdapter);
		spinner.setSelection(idxAccountID);

		// Handle spinner selection
		spinner.setOnItemSelectedListener(
		    new AdapterView.OnItemSelectedListener() {
		        @Override
		        public void onItemSelected(AdapterView<?> adapterView, View view, int position,
		                                   long id) {

		        	// The sGuid is contained in the RecordItem selected
		        	RecordItem item = accountSpinAdapter.getItem(position);
		        	
		        	// Check if it's a special one
		        	if (item.sText1.equals(getString(R.string.create_new_account))) {
		        		// Create a new Account
		        		EditAccount(true);
		        	} else if (item.sText1.equals(getString(R.string.edit_account))) {
		        		// Edit current
		        		EditAccount(false);
		        		
		        	} else {
			        	// The user selected another Account, save
			        	if (ExpenseSet.sAccountId.compareToIgnoreCase(item.sGuid) != 0) {
			        		ExpenseSet.sAccountId = item.sGuid;
			        		Globals.SetAppSetting("LastAccountId", item.sGuid);
			        		ExpenseSet.updateRecord();
			        	}
		        	}
		        }
		        @Override
		        public void onNothingSelected(AdapterView<?> adapter) {
		        }
		});
	}
	
	// ------------------------------------------------------------------
	// EditAccount
	// ------------------------------------------------------------------
	protected void EditAccount(boolean bCreateNew) {
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.dlg_edit_object);
		dialog.setTitle(getString(bCreateNew ? R.string.newAccountDlgTitle : R.string.editAccountDlgTitle));
		
		// Load controls in Dialog
		final EditText editName = (EditText)dialog.findViewById(R.id.editName);
		if (!bCreateNew)
			editName.setText(AccountSet.getName(ExpenseSet.sAccountId));

		final Button btnOk = (Button)dialog.findViewById(R.id.btnNew);
		btnOk.setText(bCreateNew ? R.string.btnNew : R.string.btnChange);
		final Button btnCancel = (Button)dialog.findViewById(R.id.btnCancel);
		final Button btnDelete = (Button)dialog.findViewById(R.id.btnDelete);

		if (bCreateNew)
			btnDelete.setVisibility(View.GONE);
		
		btnOk.setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View v) {
					// See if we're creating
					boolean bCreateMode = false;
					Button btnOk = (Button)dialog.findViewById(R.id.btnNew);
					if (btnOk.getText().toString().compareToIgnoreCase(getString(R.string.btnNew)) == 0)
						bCreateMode = true;
					
					// Get text
					EditText editName = (EditText)dialog.findViewById(R.id.editName);
					String sName = editName.getText().toString();
					
					dialog.dismiss();
					
					// Create a new one or rename the current one
					if (bCreateMode) {
						CreateNewAccount(sName);
					} else {
						RenameAccount(sName);
					}
				}
			}
		);
		
		btnDelete.setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View v) {
					// Delete Account
					dialog.dismiss();
					
					// Delete only if there's an id
					if (ExpenseSet.sAccountId == null || ExpenseSet.sAccountId.length() <= 0)
						return;

					// Display question box
					AlertDialog.Builder builder = new AlertDialog.Builder(ExpenseEditActivity.this);
					builder.setTitle(getString(R.string.titleDelete));
					builder.setMessage(String.format(getString(R.string.msgDelete), AccountSet.getName(ExpenseSet.sAccountId)));
					builder.setCancelable(true);
					builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					   public void onClick(DialogInterface dialog, int id) {
							// If this option is selected, delete the record
						   dialog.cancel();	    
						   
						   // Delete records
						   DeleteAccount();
						   FillAccounts(spinAccount);
					   }
					});
					builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int id) {
					        dialog.cancel();
							FillAccounts(spinAccount);
				        }
					});
					builder.show();
				}
			}
		);
		
		// Handle cancel selection
		btnCancel.setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
					FillAccounts(spinAccount);
				}
			}
		);

		// Detect any changes in the name 
		editName.addTextChangedListener(new TextWatcher(){
		    public void afterTextChanged(Editable s ) {
		    }
		    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		    }
		    public void onTextChanged(CharSequence s, int start, int before, int count) {
		    	// Name was changed... Check if there were any returns
		    	if (s.toString().indexOf((char)13) >= 0 || s.toString().indexOf((char)10) >= 0) {
		    		// Remove any stray character
		    		String sNew = s.toString().replace("\r", "").replace("\n", "");
		    		editName.setText(sNew);
		    		if (sNew.length() > 0) {
			    		// Cause the user to select the Ok button
				    	btnOk.performClick();
		    		}
		    	}
		    }
		}); 
		
		dialog.show();
	}

	// ------------------------------------------------------------------
	// CreateNewAccount
	// ------------------------------------------------------------------
	public void CreateNewAccount(String sName) {
		if (sName == null || sName.length() == 0) return;
		// Create a new record, return the id (Guid) of the new record
		String sAccountId = (new AccountSet()).newRecord(sName, "", new Date(), 2);
		// The same AccountSet call as for banks, with 2 as the last argument. The new id is linked
		// as the expense account and remembered as LastAccountId.
		ExpenseSet.sAccountId = sAccountId;
    	Globals.SetAppSetting("LastAccountId", sAccountId);
    	ExpenseSet.updateRecord();
		
		// Go and fill the spinner again
		FillAccounts(spinAccount);
	}
	
	// ------------------------------------------------------------------
	// RenameAccount
	// ------------------------------------------------------------------
	public void RenameAccount(String sName) {
		// Rename the current record
		if (sName != null && sName.length() != 0 && ExpenseSet.sAccountId != null && ExpenseSet.sAccountId.length() != 0) {
			AccountSet.Rename(ExpenseSet.sAccountId, sName);
			
			// Go and fill the spinner again
			FillAccounts(spinAccount);
		}
	}	

	// ------------------------------------------------------------------
	// DeleteAccount
	// ------------------------------------------------------------------
	public void DeleteAccount() {
		// Delete record
		if (ExpenseSet.sAccountId != null && ExpenseSet.sAccountId.length() != 0) {
			(new AccountSet()).deleteRecord(ExpenseSet.sAccountId);
			ExpenseSet.sAccountId = "";
    		ExpenseSet.updateRecord();
			
			// Go and fill the spinner again
			FillAccounts(spinAccount);
		}
	}
	
	// ------------------------------------------------------------------
	// FillVehicles
	// ------------------------------------------------------------------
	protected void FillVehicles(Spinner spinner) {
		
		// Initialize list of display elements
		int idxVehicleID = -1;
		
		// Get the array of records to represent the data in the spinner
		List<RecordItem> VehicleRecords = (new VehicleSet()).getAllRecordListItems();
		
		// Search for match, which is record GUID
		for (int i = 0; i < VehicleRecords.size(); i++) {
			// Unlike the other spinners, the match here uses sVehicleId, which is copied from the
			// record when the dialog opens and then follows the user's picks.
			if (VehicleRecords.get(i).sGuid.equals(sVehicleId)) {
				idxVehicleID = i;
				break;
			}
		}
		
		// If not found, select the first one on list
		if (idxVehicleID < 0)
			idxVehicleID = 0;
		
		// Create adapter based on our own RecordItem array
		final SpinnerAdapter VehicleSpinAdapter = new SpinnerAdapter(this, android.R.layout.simple_spinner_item, VehicleRecords);
		spinner.setAdapter(VehicleSpinAdapter);
		spinner.setSelection(idxVehicleID);

		// Handle spinner selection
		spinner.setOnItemSelectedListener(
		    new AdapterView.OnItemSelectedListener() {
		        @Override
		        public void onItemSelected(AdapterView<?> adapterView, View view, int position,
		                                   long id) {

		        	// The sGuid is contained in the RecordItem selected
		        	RecordItem item = VehicleSpinAdapter.getItem(position);
		        	
		        	// Check if it's a special one
		        	if (item.sText1.equals(getString(R.string.create_new_vehicle))) {
		        		// Create a new Vehicle
		        		EditVehicle(true);
		        	} else if (item.sText1.equals(getString(R.string.edit_vehicle))) {
		        		// Edit current
		        		EditVehicle(false);
		        		
		        	} else {
			        	// The user selected another Vehicle, save
			        	if (sVehicleId.compareToIgnoreCase(item.sGuid) != 0) {
			        		// Only the remembered LastVehicleId setting and sVehicleId change
			        		// here. updateRecord is not called until Set is pressed.
			        		sVehicleId = item.sGuid;
			        		Globals.SetAppSetting("LastVehicleId", item.sGuid);
			        		
			        		// Set odometer begin
			        		String sLastOdoEnd = Globals.GetAppSetting("LastOdoEnd_" + sVehicleId);
		    				// Picking a different vehicle loads its last end reading as the new
		    				// begin reading and clears the end box. A vehicle with no saved
		    				// reading leaves both boxes as they were.
		    				if (sLastOdoEnd != null && sLastOdoEnd.length() > 0) {
		    					editOdoBegin.setText(sLastOdoEnd);
		    					editOdoEnd.setText("");
		    				}
			        	}
		        	}
		        }
		        @Override
		        public void onNothingSelected(AdapterView<?> adapter) {
		        }
		});
	}
	
	// ------------------------------------------------------------------
	// EditVehicle
	// ------------------------------------------------------------------
	protected void EditVehicle(boolean bCreateNew) {
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.dlg_edit_object);
		dialog.setTitle(getString(bCreateNew ? R.string.newVehicleDlgTitle : R.string.editVehicleDlgTitle));
		
		// Load controls in Dialog
		final EditText editName = (EditText)dialog.findViewById(R.id.editName);
		// In edit mode the name comes from the dialog's current vehicle pick, not from the record.
		if (!bCreateNew)
			editName.setText(VehicleSet.getName(sVehicleId));

		final Button btnOk = (Button)dialog.findViewById(R.id.btnNew);
		btnOk.setText(bCreateNew ? R.string.btnNew : R.string.btnChange);
		final Button btnCancel = (Button)dialog.findViewById(R.id.btnCancel);
		final Button btnDelete = (Button)dialog.findViewById(R.id.btnDelete);

		if (bCreateNew)
			btnDelete.setVisibility(View.GONE);
		
		btnOk.setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View v) {
					// See if we're creating
					boolean bCreateMode = false;
					Button btnOk = (Button)dialog.findViewById(R.id.btnNew);
					if (btnOk.getText().toString().compareToIgnoreCase(getString(R.string.btnNew)) == 0)
						bCreateMode = true;
					
					// Get text
					EditText editName = (EditText)dialog.findViewById(R.id.editName);
					String sName = editName.getText().toString();
					
					dialog.dismiss();
					
					// Create a new one or rename the current one
					if (bCreateMode) {
						CreateNewVehicle(sName);
					} else {
						RenameVehicle(sName);
					}
				}
			}
		);
		
		btnDelete.setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View v) {
					// Delete Vehicle
					dialog.dismiss();
					
					// Delete only if there's an id
					if (sVehicleId == null || sVehicleId.length() <= 0)
						return;

					// Display question box
					AlertDialog.Builder builder = new AlertDialog.Builder(ExpenseEditActivity.this);
					builder.setTitle(getString(R.string.titleDelete));
					builder.setMessage(String.format(getString(R.string.msgDelete), VehicleSet.getName(sVehicleId)));
					builder.setCancelable(true);
					builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					   public void onClick(DialogInterface dialog, int id) {
							// If this option is selected, delete the record
						   dialog.cancel();	    
						   
						   // Delete records
						   DeleteVehicle();
						   FillVehicles(spinVehicle);
					   }
					});
					builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int id) {
					        dialog.cancel();
							FillVehicles(spinVehicle);
				        }
					});
					builder.show();
				}
			}
		);
		
		// Handle cancel selection
		btnCancel.setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
					FillVehicles(spinVehicle);
				}
			}
		);

		// Detect any changes in the name 
		editName.addTextChangedListener(new TextWatcher(){
		    public void afterTextChanged(Editable s ) {
		    }
		    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		    }
		    public void onTextChanged(CharSequence s, int start, int before, int count) {
		    	// Name was changed... Check if there were any returns
		    	if (s.toString().indexOf((char)13) >= 0 || s.toString().indexOf((char)10) >= 0) {
		    		// Remove any stray character
		    		String sNew = s.toString().replace("\r", "").replace("\n", "");
		    		editName.setText(sNew);
		    		if (sNew.length() > 0) {
			    		// Cause the user to select the Ok button
				    	btnOk.performClick();
		    		}
		    	}
		    }
		}); 
		
		dialog.show();
	}

	// ------------------------------------------------------------------
	// CreateNewVehicle
	// ------------------------------------------------------------------
	public void CreateNewVehicle(String sName) {
		if (sName == null || sName.length() == 0) return;
		// Create a new record, return the id (Guid) of the new record
		String sNewVehicleId = (new VehicleSet()).newRecord(sName, "", new Date());
		// The new vehicle becomes the dialog's current pick. The expense itself is untouched until
		// Set is pressed.
		sVehicleId = sNewVehicleId;
		Globals.SetAppSetting("LastVehicleId", sVehicleId);
		
		// Go and fill the spinner again
		FillVehicles(spinVehicle);
	}
	
	// ------------------------------------------------------------------
	// RenameVehicle
	// ------------------------------------------------------------------
	public void RenameVehicle(String sName) {
		// Rename the current record
		if (sName != null && sName.length() != 0 && sVehicleId != null && sVehicleId.length() != 0) {
			VehicleSet.Rename(sVehicleId, sName);
			
			// Go and fill the spinner again
			FillVehicles(spinVehicle);
		}
	}	

	// ------------------------------------------------------------------
	// DeleteVehicle
	// ------------------------------------------------------------------
	public void DeleteVehicle() {
		// Delete record
		if (sVehicleId != null && sVehicleId.length() != 0) {
			(new VehicleSet()).deleteRecord(sVehicleId);
			// Only the dialog's selection is cleared. ExpenseSet.sVehicleId is not changed by this
			// deletion.
			sVehicleId = "";
			
			// Go and fill the spinner again
			FillVehicles(spinVehicle);
		}
	}
	
	// ------------------------------------------------------------------
	// setupMileageAndAmountControls
	// ------------------------------------------------------------------
	void setupMileageAndAmountControls() {
		
		// Determine which option to show
		boolean bHasMiles = (ExpenseSet.Distance > 0);
		// The miles box is shown only when the record has a distance above zero, and the label
		// switches to match. When this runs after the watchers are attached, the two setText calls
		// below fire them: the amount is saved, and with a distance and rate above zero it is
		// recomputed from the miles.
		txtAmount.setText(bHasMiles ? getString(R.string.txtMiles) : getString(R.string.txtAmount));
		editMiles.setVisibility(bHasMiles ? View.VISIBLE : View.GONE);
		// These calls ask for a fresh layout and redraw of the amount box after the miles box next
		// to it appears or disappears.
		editAmount.requestLayout();
		editAmount.invalidate();
		editAmount.setText(Globals.FormatCurrency(ExpenseSet.dAmount));
		editMiles.setText(""+ExpenseSet.Distance);
	}
	
	// ------------------------------------------------------------------
	// openMileageDialog
	// ------------------------------------------------------------------
	void openMileageDialog() {
		// Open dialog to edit
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.dlg_mileage);
		dialog.setTitle(getString(R.string.titleMileage));
		
		// Load controls
		Button btnSet = (Button)dialog.findViewById(R.id.btnSetMiles);
		Button btnRemove = (Button)dialog.findViewById(R.id.btnRemoveMiles);
		Button btnCancel = (Button)dialog.findViewById(R.id.btnCancel);
		// The vehicle is held in sVehicleId while the dialog is open. It is written to the expense
		// only when Set is pressed, so picking, creating or deleting a vehicle never changes the
		// record by itself.
		sVehicleId = ExpenseSet.sVehicleId;
		// The vehicle spinner exists only in the mileage dialog. spinVehicle is reassigned to the
		// new dialog's spinner each time the dialog opens.
		spinVehicle = (Spinner)dialog.findViewById(R.id.spinVehicle);
		FillVehicles(spinVehicle);
		
		// This local editMiles is the dialog's miles box and hides the activity's editMiles field
		// for the rest of this method. Every use of editMiles inside these listeners reaches the
		// dialog control, while setupMileageAndAmountControls still works on the activity's box.
		final EditText editMiles = (EditText)dialog.findViewById(R.id.editMiles);
		editOdoBegin = (EditText)dialog.findViewById(R.id.editOdoBegin);
		editOdoEnd = (EditText)dialog.findViewById(R.id.editOdoEnd);
		final EditText editMileageRate = (EditText)dialog.findViewById(R.id.editMileageRate);
		final TextView txtMileageTotal = (TextView)dialog.findViewById(R.id.txtMileageTotal);
			
		// Set odometer begin
		String sLastOdoEnd = Globals.GetAppSetting("LastOdoEnd_" + sVehicleId);
		// The begin reading defaults to the last end reading saved for this vehicle.
		if (sLastOdoEnd != null && sLastOdoEnd.length() > 0) {
			editOdoBegin.setText(sLastOdoEnd);
		}

		// Set data
		if (ExpenseSet.Distance > 0)
			editMiles.setText(new Long(ExpenseSet.Distance).toString());
		// The record's own odometer and miles values are applied after the per-vehicle default, so
		// an existing entry keeps its saved begin reading instead of taking the last end reading.
		if (ExpenseSet.OdoBegin > 0)
			editOdoBegin.setText(new Long(ExpenseSet.OdoBegin).toString());
		if (ExpenseSet.OdoEnd > 0)
			editOdoEnd.setText(new Long(ExpenseSet.OdoEnd).toString());
		// A stored rate is shown with three decimals. Without one, the last rate saved in the
		// MileageRate setting is offered, and the box stays empty if there is none.
		if (ExpenseSet.dMileageRate > 0)
			editMileageRate.setText(Globals.DoubleToString(ExpenseSet.dMileageRate, 3));
		else {
			// Get default value
			String sMileageRate = Globals.GetAppSetting("MileageRate");
			if (sMileageRate != null && sMileageRate.length() > 0) {
				editMileageRate.setText(sMileageRate);
			}
		}
		
		// Add listeners
		btnSet.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						// The dialog closes before validation, so missing or out-of-range input
						// leaves the record untouched with no message shown.
						dialog.dismiss();
						
						// Add values only if there's data
						String sMiles = editMiles.getText().toString();
						String sRate = editMileageRate.getText().toString();
						// Both miles and rate must be entered; an empty box stops here.
						if (sMiles == null || sMiles.length() <= 0 || sRate == null || sRate.length() <= 0)
							return;
						
						// Convert to numbers, check that miles is in range
						long lMiles = Globals.StringToLong(sMiles);
						double dRate = Globals.StringToDouble(sRate);
						// The amount is miles times rate, with no rounding at this step. For
						// example, 37 miles at 0.655 gives 24.235.
						double dAmount = lMiles * dRate;
						// Miles must be from 1 to 9999, the same range the odometer watchers
						// accept. The rate has no range check here, so a rate of 0 stores an
						// amount of 0. For example, 250 miles at 0.56 gives 140.00.
						if (lMiles <= 0 || lMiles >= 10000)
							return;
						
						// Get odometers
						long lOdoBegin = Globals.StringToLong(editOdoBegin.getText().toString());
						long lOdoEnd   = Globals.StringToLong(editOdoEnd.getText().toString());
						
						// Update object
						ExpenseSet.sVehicleId = sVehicleId;
						// The vehicle, distance, odometers, rate and amount are all replaced
						// together and then saved once. The setText calls that follow fire the
						// activity's amount and miles watchers, and those save again.
						ExpenseSet.Distance = lMiles;
						ExpenseSet.OdoBegin = lOdoBegin;
						ExpenseSet.OdoEnd   = lOdoEnd;
						ExpenseSet.dMileageRate = dRate;
						ExpenseSet.dAmount = dAmount;
						
						// Update record
						ExpenseSet.updateRecord();
						
						// Update amount edit box
						editAmount.setText(Globals.FormatCurrency(ExpenseSet.dAmount));
						
						// Update controls
						setupMileageAndAmountControls();
						
						// Save mileage rate as default
						Globals.SetAppSetting("MileageRate", sRate);
						
						// Save ending odometer as default begin
						String sLastOdoEnd = editOdoEnd.getText().toString();
						// The end reading is remembered per vehicle under "LastOdoEnd_" plus its
						// id, and it becomes the begin reading the next time that vehicle is
						// picked or the dialog opens. An empty end box leaves the previous value
						// in place.
						if (sLastOdoEnd != null && sLastOdoEnd.length() > 0) {
							Globals.SetAppSetting("LastOdoEnd_" + sVehicleId, sLastOdoEnd);
						}
					}
				}
		);

		// Add listeners
		btnRemove.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						// The dialog is closed before the record changes.
						dialog.dismiss();

						// Update object
						ExpenseSet.Distance = 0;
						ExpenseSet.OdoBegin = 0;
						ExpenseSet.OdoEnd   = 0;

						// Update record
						ExpenseSet.updateRecord();
						
						// Update controls
						setupMileageAndAmountControls();
					}
				}
		);

		
		// Handle cancel selection
		btnCancel.setOnClickListener(
		    new View.OnClickListener() {
		        @Override
		        public void onClick(View v) {
		        	dialog.dismiss();
		        }
		});
		
		// Recalculate the total when the miles or the rate change
		TextWatcher TotalWatcher = new TextWatcher(){
		    public void afterTextChanged(Editable s ) {
		    }
		    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		    }
		    // This is a preview only and is never saved.
		    public void onTextChanged(CharSequence s, int start, int before, int count) {
		    	// Miles or rate changed, calculate total
		    	String sMiles = editMiles.getText().toString();
		    	long lMiles = Globals.StringToLong(sMiles);
		    	String sRate = editMileageRate.getText().toString();
		    	double dRate = Globals.StringToDouble(sRate);
		    	
		    	// Check amount
		    	if (lMiles > 0 && dRate > 0) {
		    		// Calculate total
		    		double dAmount = lMiles * dRate;
		    		
		    		// Set values of controls
		    		txtMileageTotal.setText(Globals.FormatCurrency(dAmount));
		    	} else {
		    		// Clear
		    		txtMileageTotal.setText("");
		    	}
		    }
		};
		editMiles.addTextChangedListener(TotalWatcher);
		editMileageRate.addTextChangedListener(TotalWatcher);

		// Calculate miles according to odometer begin and end
		editOdoBegin.addTextChangedListener(new TextWatcher(){
		    public void afterTextChanged(Editable s ) {
		    }
		    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		    }
		    public void onTextChanged(CharSequence s, int start, int before, int count) {
		    	// Odometer changed, calculate miles
		    	String sOdoBegin = editOdoBegin.getText().toString();
		    	if (sOdoBegin == null || sOdoBegin.length() == 0)
		    		return;

		    	// Both odometer boxes must contain text before the miles are derived. This watcher
		    	// and the one on the end box apply the same rule, so either field can be typed
		    	// last.
		    	String sOdoEnd = editOdoEnd.getText().toString();
		    	if (sOdoEnd == null || sOdoEnd.length() == 0)
		    		return;
		    	
		    	// Convert to numbers
		    	long lOdoBegin = Globals.StringToLong(sOdoBegin);
		    	long lOdoEnd = Globals.StringToLong(sOdoEnd);
		    	
		    	// Calculate
		    	long lMiles = lOdoEnd - lOdoBegin;
		    	// The difference must be from 1 to 9999, or the miles box is left alone. For
		    	// example, begin 45210 and end 45330 give 120. Setting the miles box then fires
		    	// the preview total.
		    	if (lMiles > 0 && lMiles < 10000) {
		    		// Set miles
		    		editMiles.setText(""+lMiles);
		    	}
		    }
		}); 
		
		// Calculate miles according to odometer begin and end
		editOdoEnd.addTextChangedListener(new TextWatcher(){
		    public void afterTextChanged(Editable s ) {
		    }
		    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		    }
		    public void onTextChanged(CharSequence s, int start, int before, int count) {
		    	// Odometer changed, calculate miles
		    	String sOdoBegin = editOdoBegin.getText().toString();
		    	if (sOdoBegin == null || sOdoBegin.length() == 0)
		    		return;

		    	String sOdoEnd = editOdoEnd.getText().toString();
		    	if (sOdoEnd == null || sOdoEnd.length() == 0)
		    		return;
		    	
		    	// Convert to numbers
		    	long lOdoBegin = Globals.StringToLong(sOdoBegin);
		    	long lOdoEnd = Globals.StringToLong(sOdoEnd);
		    	
		    	// Calculate
		    	long lMiles = lOdoEnd - lOdoBegin;
		    	if (lMiles > 0 && lMiles < 10000) {
		    		// Set miles
		    		editMiles.setText(""+lMiles);
		    	}
		    }
		}); 

		// Show the dialog
		dialog.show();
	}
	
	// ------------------------------------------------------------------
	// onActivityResult
	// ------------------------------------------------------------------
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result for the speech request is used. Other request codes still go to
        // the superclass.
        if (requestCode == SPEECH_REQUEST_CODE && resultCode == RESULT_OK) {
            List<String> matches = data.getStringArrayListExtra(
                    RecognizerIntent.EXTRA_RESULTS);

            // Use the first recognition result as the notes
            if (matches != null && matches.size() > 0) {
            	// The first result replaces the notes entirely instead of being appended. The
            	// notes watcher then saves it to the record.
            	editNotes.setText(matches.get(0).toString());
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    
}
