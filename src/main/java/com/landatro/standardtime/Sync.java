/*
 * Runs a two-way sync between the app's local record sets and a SOAP web service, driven by
 * completeSync. It reads the last-sync time, the credentials and the service address from app
 * settings, authenticates to get a user id, and then pulls each record type changed since the last
 * sync into local storage, noting every received GUID in GetList. It then pushes each locally
 * changed record whose GUID was not just received. The steps append progress and errors to
 * sStatus, and bStepFailed decides whether the stored last-sync time moves forward at the end.
 */
package com.landatro.standardtime;

import android.content.Intent;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Date;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * One instance holds the state of a sync run. Its fields are shared by all the steps, so the steps
 * must run on the same instance and in the order completeSync uses: settings, authentication, all
 * Gets, then all Sends.
 */
public class Sync {

	/**
	 * Server-issued user id, sent as USERID on every Get and Put call. Authenticate fills it and
	 * skips its request while it holds text, so it carries over between runs on the same instance.
	 */
	String sUserID = "";
	/**
	 * Service address built by setupSync from the stored setting, with a scheme prefix and the
	 * service file appended; every HttpTransportSE in this class is created from it.
	 */
	String sSTSyncUrl = "";
	/**
	 * Lower bound for changes in both directions: sent as MODIFIEDAFTER on the Get calls, and
	 * parsed back into a Date for the local modified-after queries in the Send steps.
	 */
	String sLastSTSyncSQLTime = "";
	/**
	 * Read from settings by setupSync and sent only by Authenticate, together with the password
	 * below.
	 */
	String sSTSyncUsername = "";
	String sSTSyncPassword = "";
	
	/**
	 * Server API version set by GetApiVersion. It keeps its earlier value, 0 on a new instance, if
	 * that call fails, and a value below 1 makes the vehicle and quick task steps append the
	 * old-API message and skip.
	 */
	int nApiVersion = 0;
	/**
	 * Set by setFinished when a run reaches endSync, and reset by startSync. An exception caught
	 * in completeSync leaves it false.
	 */
	Boolean bFinished = false;
	// Set when a Get or Send step fails, so the last-sync time stays for the next sync to retry
	boolean bStepFailed = false;
	/**
	 * Accumulated progress and error text. Each step appends to it and nothing in this class
	 * clears it, so a second run on the same instance adds to the earlier text.
	 */
	String sStatus = "";
	
	/**
	 * GUIDs received from the server in the current run. The Get steps fill it and the Send steps
	 * check it, so a record just written from the server is not sent back. startSync replaces the
	 * list; lookups are linear and duplicates are kept.
	 */
	ArrayList<String> GetList = new ArrayList<String>();
	
	/**
	 * Performs one full sync and reports only through sStatus and bFinished. An exception thrown
	 * outside the per-step handlers lands in the catch below, which skips endSync, so the
	 * last-sync time stays unchanged and bFinished stays false. The results of GetApiVersion and
	 * BeginSyncSession are not checked, so the run goes on after either fails.
	 */
	public void completeSync(Boolean bGoToSettings)
	{
		try {
		// Must come first: it loads the last-sync time that every Get and Send step uses, and it
		// resets GetList and the failure flag for this run.
		startSync();

		if (!setupSync(bGoToSettings))		// Ensure a username and URL are present
		{
			// A missing username or address ends the run before any network call; setupSync has
			// already appended the reason.
			return;
		}

		// Get the API version; if it fails then we probably do not have a connection to the server.
		GetApiVersion();

		// Authenticate the sync. If this fails then we aren't going to be able to exchange any data!
		if (!Authenticate())
		{
			// A failed authentication returns before the session begins, so neither Get nor Send
			// runs and the last-sync time is not advanced.
			return;
		}

		// Add a status line about the last-sync date; after we successfully authenticate.
		addLastSyncToStatus();

		// Enter session
		BeginSyncSession();

		// Process all "Get" calls
		GetClients();
		// Each Get step catches its own errors, sets bStepFailed and returns, so a failure for one
		// record type does not stop the steps that follow it.
		GetProjects();
		GetCategories();
		GetAccounts();
		GetVehicles();
		// Timelogs and expenses are filtered both by the last-sync time and by a created-after
		// bound of 30 days back, which the other types do not use.
		GetTimelogs();
		GetExpenses();
		GetQuickTasks();

		// Process all "Put" calls
		SendClients();
		// The Sends start only after every Get has finished, so GetList already holds all GUIDs
		// received in this run. A failed send stops the loop of its own step, but the next record
		// type is still sent.
		SendProjects();
		SendCategories();
		SendAccounts();
		SendVehicles();
		SendTimelogs();
		SendExpenses();

		// Leave session
		EndSyncSession();

		// Update the last sync time
		endSync();
		
		// Completed successfully
		sStatus += Globals.Context.getString(R.string.sync_finished);
		sStatus += "\n";

		} catch (Exception ex) {
			// The exception message goes into sStatus instead of being rethrown, so a caller sees
			// the failure only through the status text and through bFinished staying false.
			sStatus += "Error: " + ex.getMessage();
			sStatus += "\n";
		}
	} // public void completeSync()

	/**
	 * Loads the stored last-sync time and resets the per-run state; completeSync calls it before
	 * setupSync so the time is ready for every later step.
	 */
	public void startSync() {
		sLastSTSyncSQLTime = Globals.GetAppSetting("LastSTSyncSQLTime");

		// Sanity check
		if (!Globals.IsValidSQLDate(sLastSTSyncSQLTime)) {
			// A missing or unreadable stored value is replaced by a fixed early timestamp and
			// written back to settings, so the first sync asks for every record changed since
			// then.
			Date EarliestSync = Globals.SQLStringToDate("2000-01-01 00:00:00");
			sLastSTSyncSQLTime = Globals.DateTimeSQLFormat(EarliestSync);
			Globals.SetAppSetting("LastSTSyncSQLTime", sLastSTSyncSQLTime);
		}

		// A new list for each run, so GUIDs received in an earlier run on this instance cannot
		// stop local records from being sent now.
		GetList = new ArrayList<String>();
		bFinished = false;
		// Clears failures from an earlier run so that only this run's steps decide whether endSync
		// moves the time forward.
		bStepFailed = false;
	} // public void startSync()
	
	/**
	 * Advances the stored last-sync time only when no Get or Send step failed. After a failure the
	 * old time stays, so the next run asks for the same changes again. bFinished is set in both
	 * cases.
	 */
	public void endSync() {
		if (!bStepFailed)
			setLastSyncDateNow();
		setFinished();
	}
	
	public void setFinished() {
		bFinished = true;
	}

	/**
	 * Clears only the stored setting; sLastSTSyncSQLTime in this instance keeps its value until
	 * the next startSync reads the setting again.
	 */
	public void clearLastSyncDate() {
		Globals.SetAppSetting("LastSTSyncSQLTime", "");
	}

	/**
	 * Builds the text shown for the last sync: the short date-time format of the stored value, or
	 * the sync_never text when the setting does not parse or its year is not past the cut-off
	 * below.
	 */
	public String getLastSyncDisplayText() {
		String sLastSync = Globals.GetAppSetting("LastSTSyncSQLTime");
		if (Globals.IsValidSQLDate(sLastSync)) {
			Date LastSync = Globals.SQLStringToDate(sLastSync);
			// Date.getYear counts from 1900, so adding 1900 gives the calendar year. The early
			// placeholder that startSync stores falls before the cut-off, so a device that has
			// never advanced the time still shows the never text.
			if (LastSync.getYear()+1900 > 2010) {
				sLastSync = Globals.DateTimeShortFormat(LastSync);
			} else {
				sLastSync = Globals.Context.getString(R.string.sync_never);
			}
		} else {
			sLastSync = Globals.Context.getString(R.string.sync_never);
		}

		return sLastSync;
	} // public String getLastSyncDisplayText()

	/**
	 * Stamps the current device time, in SQL format, both into the field and into settings, so the
	 * next run sends and requests only changes made after this point.
	 */
	public void setLastSyncDateNow() {
		Date Now = new Date();
    	sLastSTSyncSQLTime = Globals.DateTimeSQLFormat(Now);
    	Globals.SetAppSetting("LastSTSyncSQLTime", sLastSTSyncSQLTime);
	}

	/**
	 * completeSync calls this after authentication and before endSync, so the line shows the time
	 * stored by the previous successful run, not the time of this one.
	 */
	public void addLastSyncToStatus() {
		// Show the user the date of the last sync
		sStatus += Globals.Context.getString(R.string.sync_lastsync);
		sStatus += " ";
		sStatus += getLastSyncDisplayText();
		sStatus += "\n";
	}
	
	// ----------------------------------------------------------------
	// Web service calls
	// ----------------------------------------------------------------

	public boolean setupSync(Boolean bGoToSettings) {
		boolean bOk = false;
    	
		// Ensure a username and URL are present
		sSTSyncUsername = Globals.GetAppSetting("STSyncUsername");
		sSTSyncPassword = Globals.GetAppSetting("STSyncPassword");
		sSTSyncUrl = Globals.GetAppSetting("STSyncUrl");
		// Both null and zero length count as missing, for this check and for the address check
		// below.
		if (sSTSyncUsername == null || sSTSyncUsername.length() == 0) {
			// User didn't enter anything into the username box
			if (sStatus.length() > 0)
				sStatus += ", ";	// Prefix if this is not the first error reported
			sStatus += Globals.Context.getString(R.string.errorNoSTSyncUsername);
			// When the caller asks for it, the settings screen is opened so the user can fill in
			// the missing value; the method still returns false and the run stops.
			if (bGoToSettings) {
		    	Intent IntentSettings = new Intent(Globals.Context, SettingsActivity.class);
		    	Globals.Context.startActivity(IntentSettings);
			}
		} else if (sSTSyncUrl == null || sSTSyncUrl.length() == 0) {
			// User didn't enter anything into the URL box
			if (sStatus.length() > 0)
				sStatus += ", ";	// Prefix if this is not the first error reported
			sStatus += Globals.Context.getString(R.string.errorNoSTSyncUrl);
			if (bGoToSettings) {
		    	Intent IntentSettings = new Intent(Globals.Context, SettingsActivity.class);
		    	Globals.Context.startActivity(IntentSettings);
			}
		} else {
			// Username and SyncURL are configured. Continue
			boolean bHttp = (sSTSyncUrl.indexOf("http://") == 0);
			boolean bHttps = (sSTSyncUrl.indexOf("https://") == 0);

			// Ensure some sort of protocol prefix exists
			if (!bHttp && !bHttps) {
				sSTSyncUrl = "http://"+sSTSyncUrl;
			}

			// The suffix is appended to the value just read from settings, so calling setupSync
			// again builds the address afresh instead of adding a second suffix.
			sSTSyncUrl += "/AppWebServices.asmx";

			// If https:// and the user chose so, disable certificate validation checks
			if (bHttps) {
				// Read only for addresses that already began with https; an address given the http
				// prefix above never reaches this setting.
				boolean bTrustAllCerts = Globals.StringToBool(Globals.GetAppSetting("STSyncTrustAllCerts"));
				if (bTrustAllCerts) {
					// Runs during setup, before the first request of the run is made.
					Globals.trustEveryone();
				} // if (bTrustAllCerts)
			} // if (bHttps)

			bOk = true;
		} // if (ST Sync Username and ST Sync Url exist)


		return bOk;
	} // public boolean setupSync()

	/**
	 * Asks the service for its API version, sending no parameters, and converts the reply into
	 * nApiVersion. On failure the version keeps its earlier value, the error is appended after a
	 * comma when sStatus already has text, and false is returned.
	 */
	public boolean GetApiVersion() {
		boolean bOk = true;
		
		// Create request
		try {
			String NAMESPACE = "http://tempuri.org/";
			String METHOD_NAME = "ApiVersion";
			SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
		
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			// dotNet makes ksoap2 write the request in the namespace-qualified form that ASP.NET
			// web services expect; every request in this class sets it.
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
    	
			HttpTransportSE androidHttpTransport = new HttpTransportSE(sSTSyncUrl);
			final String SOAP_ACTION = "http://tempuri.org/ApiVersion";
			androidHttpTransport.call(SOAP_ACTION, envelope);
			// getResponse gives the first value of the reply body; its string form is converted
			// with StringToInt.
			Object result = envelope.getResponse();
			String sApiVersion = result.toString();
			nApiVersion = Globals.StringToInt(sApiVersion);

		} catch (Exception ex) {
			// an error occured
			String sError = "Error: "+ex.getMessage();
			if (sStatus.length() > 0)
				sStatus += ", ";
			sStatus += sError;

			bOk = false;
		}

		return bOk;
	} // public boolean GetApiVersion()

	/**
	 * Tells the service that a sync session is starting. It sends no parameters and ignores the
	 * reply; an error is appended to sStatus and reported through the returned flag, which
	 * completeSync does not read.
	 */
	public boolean BeginSyncSession() {
		boolean bOk = true;
		
		// Create request
		try {
			String NAMESPACE = "http://tempuri.org/";
			String METHOD_NAME = "BeginSyncSession";
			SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
		
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
    	
			HttpTransportSE androidHttpTransport = new HttpTransportSE(sSTSyncUrl);
			final String SOAP_ACTION = "http://tempuri.org/BeginSyncSession";
			androidHttpTransport.call(SOAP_ACTION, envelope);

		} catch (Exception ex) {
			// an error occured
			String sError = "Error: "+ex.getMessage();
			sStatus += sError;

			bOk = false;
		}

		return bOk;
	} // public boolean BeginSyncSession()

	/**
	 * Closes the session after the last Send step. A failure here appends its error but does not
	 * set bStepFailed, so endSync still advances the last-sync time.
	 */
	public boolean EndSyncSession() {
		boolean bOk = true;
		
		// Create request
		try {
			String NAMESPACE = "http://tempuri.org/";
			String METHOD_NAME = "EndSyncSession";
			SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
		
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
    	
			HttpTransportSE androidHttpTransport = new HttpTransportSE(sSTSyncUrl);
			final String SOAP_ACTION = "http://tempuri.org/EndSyncSession";
			androidHttpTransport.call(SOAP_ACTION, envelope);

		} catch (Exception ex) {
			// an error occured
			String sError = "Error: "+ex.getMessage();
			sStatus += sError;
			sStatus += "\n";

			bOk = false;
		}

		return bOk;
	} // public boolean EndSyncSession()

	/**
	 * Exchanges the username and password for a user id. When sUserID already holds text the
	 * request is skipped and true is returned, so only the first successful call on an instance
	 * contacts the server.
	 */
	public boolean Authenticate() {
		boolean bSuccess = true;

		if (sUserID.length() <= 0) {
			// The heading is appended without a newline so that the success or failure text below
			// finishes the same line.
			sStatus += Globals.Context.getString(R.string.sync_authenticate);
			HttpTransportSE androidHttpTransport = null;
			
			// Create request
			try {
				String NAMESPACE = "http://tempuri.org/";
				String METHOD_NAME = "Authenticate";
				SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
				request.addProperty("USERNAME", sSTSyncUsername);
				request.addProperty("PASSWORD", sSTSyncPassword);
			
				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
				envelope.dotNet = true;
				envelope.setOutputSoapObject(request);
        	
				androidHttpTransport = new HttpTransportSE(sSTSyncUrl);
				final String SOAP_ACTION = "http://tempuri.org/Authenticate";

				// Keep the response so it can be shown on error
				androidHttpTransport.debug = true;
				androidHttpTransport.call(SOAP_ACTION, envelope);
				Object result = envelope.getResponse();
				sUserID = result.toString();
				
				// A reply counts as a user id only when it is longer than 10 characters; a short
				// reply such as a single digit gives false and the auth-failed text instead of the
				// success text.
				bSuccess = (sUserID != null && sUserID.length() > 10);
				if (bSuccess) {
					sStatus += Globals.Context.getString(R.string.sync_success);
				} else {
					sStatus += Globals.Context.getString(R.string.sync_authfailed);
				}
				sStatus += "\n";

			} catch (Exception ex) {
				// Clearing the id lets a later call try again instead of skipping the request.
				sUserID = "";
	
				// an error occured
				String sError = "Auth Error: "+ex.getMessage();
				// The error text gathers the message, the exception's full string, the service
				// address and the raw HTTP response captured because debug was set, so the user
				// can see what the server actually returned.
				sError += ", "+ex.toString();
				
				sError += "\n\n";
				sError += sSTSyncUrl;

				sError += "\n\n";
				sError += androidHttpTransport.responseDump; 
				
				// HTTP status: 302. reason: Found
				if (sError.indexOf("HTTP status: 302") >= 0)
				{
					// A 302 status means the request was redirected instead of answered. The
					// appended block is a Web.config location section that grants all users access
					// to the service file.
					sError += "\n\nIs Web.config missing this?\n";
					sError += "<location path=\"AppWebServices.asmx\">\n";
					sError += "  <system.web>\n";
					sError += "    <authorization>\n";
					sError += "      <allow users=\"*\"/>\n";
					sError += "    </authorization>\n";
					sError += "  </system.web>\n";
					sError += "</location>\n";
				} // if (sError.indexOf("HTTP status: 302") >= 0
				
				sStatus += sError;
	
				bSuccess = false;
			}
		} // if (sUserID.length() <= 0)
		
		return bSuccess;

	} // public boolean Authenticate()
	
	/**
	 * Downloads projects changed since the last sync and merges each one through
	 * UpdateProjectRecord. The COLUMNS list is sent to the service and fixes the order of each
	 * returned row: guid, modified, name, client id. Style 120 in CONVERT turns the modified time
	 * into yyyy-mm-dd hh:mi:ss text, which SQLStringToDate parses.
	 */
	public void GetProjects() {
		sStatus += Globals.Context.getString(R.string.sync_get_projects);
		
		// Create request
		try {
			String NAMESPACE = "http://tempuri.org/";
			String METHOD_NAME = "GetProjects";
			SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
			request.addProperty("USERID", sUserID);
			request.addProperty("MODIFIEDAFTER", sLastSTSyncSQLTime);
			request.addProperty("COLUMNS", "guid,CONVERT(varchar,modified,120),name,clientid");
		
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
    	
			HttpTransportSE androidHttpTransport = new HttpTransportSE(sSTSyncUrl);
			final String SOAP_ACTION = "http://tempuri.org/GetProjects";
			androidHttpTransport.call(SOAP_ACTION, envelope);
			// bodyIn is the parsed reply body; its first property holds the rows, and each row's
			// properties are the columns in the order given in COLUMNS.
			SoapObject result = (SoapObject)envelope.bodyIn;

			// Retrieve values
			if (result.getPropertyCount() > 0) {

				SoapObject Rows = (SoapObject)result.getProperty(0);
				int nRows = Rows.getPropertyCount();
				for(int nRow=0;nRow<nRows;nRow++) {
					SoapObject Cols = (SoapObject)Rows.getProperty(nRow);
	
					int nCols = Cols.getPropertyCount();
					// Rows with fewer than four columns are skipped, but nRows still counts them,
					// so the count reported below is rows received, not rows written.
					if (nCols >= 4) {
						String sGuid = Cols.getProperty(0).toString();
						String sModified = Cols.getProperty(1).toString();
						String sName = Cols.getProperty(2).toString();
						// The client id goes through getObjectString before it is stored, unlike
						// the guid and name, which are used as plain strings.
						String sClientId = Globals.getObjectString(Cols.getProperty(3).toString());
	
						// Update items
						if (sGuid != null && sGuid.length() != 0) {
							UpdateProjectRecord(sGuid, sModified, sName, sClientId);
							// Recording the GUID keeps SendProjects from sending this project back
							// to the server later in the same run.
							GetList.add(sGuid);
						} // if (sGuid != "")
					} // if (nCols >= 4)
				} // for(int nRow=0;nRow<nRows;nRow++)

				// The count line appears only when the reply has a rows element; a reply without
				// one adds nothing after the step heading.
				String sRecords = String.format(Globals.Context.getString(R.string.sync_records), nRows);
				sStatus += sRecords;
				sStatus += "\n";
			} // if (result.getPropertyCount() > 0)
		} catch (SoapFault ex2) {
			// SoapFault is caught before the general case so that service-side faults get the SOAP
			// Error label; both handlers set bStepFailed so the last-sync time is kept for a
			// retry.
			bStepFailed = true;
			// a soap error occured
			String sError = "SOAP Error: "+ex2.getMessage();
			sStatus += sError;
			sStatus += "\n";
		} catch (Exception ex) {
			bStepFailed = true;
			// an error occured
			String sError = "Error: "+ex.getMessage();
			sStatus += sError;
			sStatus += "\n";
		}		
	} // public void GetProjects()

	/**
	 * Sends local projects modified after the last-sync time, one PutProject call each, skipping
	 * GUIDs received in this run. The first failed call ends the loop and the count reports the
	 * sends before it. Example: rows A (just received), B, C (fails), D give a send of B, a skip
	 * of A, a stop at C, and a count of 1.
	 */
	public void SendProjects() {
		sStatus += Globals.Context.getString(R.string.sync_send_projects);

		// The same time string that went out as MODIFIEDAFTER is parsed here, so local and server
		// changes are both measured from one bound.
		Date ModDate = Globals.SQLStringToDate(sLastSTSyncSQLTime);
		ProjectSet ProjectSet1 = new ProjectSet();
		Cursor cursor = ProjectSet1.queryModifiedAfter(ModDate);

		int nRecords = 0;
	    // A null cursor adds no count line and sends nothing; the step heading stays without a
	    // result.
	    if (cursor != null)
	        nRecords = cursor.getCount();

		if (cursor != null) {
			if (nRecords == 0) {
				// An empty result still reports a count of zero so that every step heading gets an
				// outcome line.
				String sRecords = String.format(Globals.Context.getString(R.string.sync_records), nRecords);
				sStatus += sRecords;
				sStatus += "\n";
				cursor.close();
			} else {
				// Send each record to the web service
				if (cursor.moveToFirst()) {
					// iSent counts successful sends only; rows skipped because of GetList and the
					// failed row are not counted.
					int iSent = 0;
					do {
						// Copies the current row into the set's fields, which SendProject then
						// reads; the same set object is reused for every row.
						ProjectSet1.recordToObject(cursor);
		                
						// Only send if the GUID isn't in the GET list
						String sGuid = ProjectSet1.sGuid;
						if (GetList.indexOf(sGuid) < 0) {
							if (!SendProject(ProjectSet1, cursor))
								break;
							++iSent;
						}

		            } while (cursor.moveToNext());
		        	cursor.close();
					String sRecords = String.format(Globals.Context.getString(R.string.sync_records), iSent);
					sStatus += sRecords;
					sStatus += "\n";
					// Returning here skips the close below, which runs only when moveToFirst found
					// no row despite a non-zero count.
					return;
				}
	        	cursor.close();
			} // if (nRecords == 0)
		} // if (cursor != null)
	} // public void SendProjects()
	
	/**
	 * Builds a PutProject request with USERID, GUID, NAME and two nested elements, COLUMNS and
	 * VALUES, which the set's GetSyncValues fills from the cursor. The cursor must therefore still
	 * be on the row that recordToObject just read. Returns false and sets bStepFailed on any
	 * exception.
	 */
	public boolean SendProject(ProjectSet ProjectSet1, Cursor cursor) {
		boolean bOk;
		
		String sGuid = ProjectSet1.sGuid;
		String sName = ProjectSet1.sName;
		
		// Create request
		try {
			SoapObject soapColumns = new SoapObject("http://tempuri.org/", "COLUMNS");
			SoapObject soapValues = new SoapObject("http://tempuri.org/", "VALUES");
			ProjectSet1.GetSyncValues(cursor, soapColumns, soapValues);
			
			String NAMESPACE = "http://tempuri.org/";
			String METHOD_NAME = "PutProject";
			SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
			request.addProperty("USERID", sUserID);
			request.addProperty("GUID", sGuid);
			request.addProperty("NAME", sName);
			request.addSoapObject(soapColumns); 
			request.addSoapObject(soapValues);
		
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
    	
			HttpTransportSE androidHttpTransport = new HttpTransportSE(sSTSyncUrl);
			final String SOAP_ACTION = "http://tempuri.org/PutProject";
			androidHttpTransport.call(SOAP_ACTION, envelope);

			bOk = true;
        } catch (Exception ex) {
    		bStepFailed = true;
    		// an error occured
			// Only include 20 chars of the name
			if (sName.length() > 20) {
				sName = sName.substring(0, 20);
				sName += "...";
			}
    		String sError = "Error: "+ex.getMessage();
			sStatus += sError;
			sStatus += "\r\nName: ";
			sStatus += sName;
			sStatus += "\n";
			
			bOk = false;
        }
		
		return bOk;
	} // public boolean SendProject()

	/**
	 * Downloads clients like GetProjects, with three columns: guid, modified and the
	 * bracket-quoted company name. There is only a general catch here, so a SOAP fault gets the
	 * plain Error prefix.
	 */
	public void GetClients() {
		sStatus += Globals.Context.getString(R.string.sync_get_clients);
		
		// Create request
		try {
			String NAMESPACE = "http://tempuri.org/";
			String METHOD_NAME = "GetClients";
			SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
			request.addProperty("USERID", sUserID);
			request.addProperty("MODIFIEDAFTER", sLastSTSyncSQLTime);
			request.addProperty("COLUMNS", "guid,CONVERT(varchar,modified,120),[Company name]");
		
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
    	
			HttpTransportSE androidHttpTransport = new HttpTransportSE(sSTSyncUrl);
			final String SOAP_ACTION = "http://tempuri.org/GetClients";
			androidHttpTransport.call(SOAP_ACTION, envelope);
			SoapObject result = (SoapObject)envelope.bodyIn;

			// Retrieve values
			if (result.getPropertyCount() > 0) {

				SoapObject Rows = (SoapObject)result.getProperty(0);
				int nRows = Rows.getPropertyCount();
				for(int nRow=0;nRow<nRows;nRow++) {
					SoapObject Cols = (SoapObject)Rows.getProperty(nRow);
	
					int nCols = Cols.getPropertyCount();
					// Three columns are enough for a client; rows with fewer are skipped but still
					// counted in nRows.
					if (nCols >= 3) {
						String sGuid = Cols.getProperty(0).toString();
						String sModified = Cols.getProperty(1).toString();
						String sName = Cols.getProperty(2).toString();
	
						// Update items
						if (sGuid != null && sGuid.length() != 0) {
							// UpdateClientRecord merges the row by GUID, then by name, and
							// otherwise inserts it.
							UpdateClientRecord(sGuid, sModified, sName);
							GetList.add(sGuid);
						} // if (sGuid != "")
					} // if (nCols >= 3)
				} // for(int nRow=0;nRow<nRows;nRow++)

				String sRecords = String.format(Globals.Context.getString(R.string.sync_records), nRows);
				sStatus += sRecords;
				sStatus += "\n";
			} // if (result.getPropertyCount() > 0)
		} catch (Exception ex) {
			bStepFailed = true;
			// an error occured
			String sError = "Error: "+ex.getMessage();
			sStatus += sError;
			sStatus += "\n";
		}		
	} // public void GetClients()

	/**
	 * Pushes local clients changed since the last sync through SendClient, using the same skip,
	 * stop-on-failure and count rules as SendProjects.
	 */
	public void SendClients() {
		sStatus += Globals.Context.getString(R.string.sync_send_clients);

		Date ModDate = Globals.SQLStringToDate(sLastSTSyncSQLTime);
		ClientSet ClientSet1 = new ClientSet();
		Cursor cursor = ClientSet1.queryModifiedAfter(ModDate);

		int nRecords = 0;
	    if (cursor != null)
	        nRecords = cursor.getCount();

		if (cursor != null) {
			if (nRecords == 0) {
				String sRecords = String.format(Globals.Context.getString(R.string.sync_records), nRecords);
				sStatus += sRecords;
				sStatus += "\n";
				cursor.close();
			} else {
				// Send each record to the web service
				if (cursor.moveToFirst()) {
					int iSent = 0;
					do {
						ClientSet1.recordToObject(cursor);
		                
						// Only send if the GUID isn't in the GET list
						String sGuid = ClientSet1.sGuid;
						// A client received in this run is not sent back, even when its local
						// modified time is later than the last-sync time.
						if (GetList.indexOf(sGuid) < 0) {
							if (!SendClient(ClientSet1, cursor))
								break;
							++iSent;
						}

		            } while (cursor.moveToNext());
		        	cursor.close();
					String sRecords = String.format(Globals.Context.getString(R.string.sync_records), iSent);
					sStatus += sRecords;
					sStatus += "\n";
					return;
				}
	        	cursor.close();
			} // if (nRecords == 0)
		} // if (cursor != null)
	} // public void SendClients()
	
	/**
	 * Sends one client as PutClient with the same fields as a project: USERID, GUID, NAME and the
	 * COLUMNS and VALUES pair filled from the current cursor row.
	 */
	public boolean SendClient(ClientSet ClientSet1, Cursor cursor) {
		boolean bOk;
		
		String sGuid = ClientSet1.sGuid;
		String sName = ClientSet1.sName;
		
		// Create request
		try {
			SoapObject soapColumns = new SoapObject("http://tempuri.org/", "COLUMNS");
			SoapObject soapValues = new SoapObject("http://tempuri.org/", "VALUES");
			ClientSet1.GetSyncValues(cursor, soapColumns, soapValues);
			
			String NAMESPACE = "http://tempuri.org/";
			String METHOD_NAME = "PutClient";
			SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
			request.addProperty("USERID", sUserID);
			request.addProperty("GUID", sGuid);
			request.addProperty("NAME", sName);
			request.addSoapObject(soapColumns); 
			request.addSoapObject(soapValues);
		
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
    	
			HttpTransportSE androidHttpTransport = new HttpTransportSE(sSTSyncUrl);
			final String SOAP_ACTION = "http://tempuri.org/PutClient";
			androidHttpTransport.call(SOAP_ACTION, envelope);

			bOk = true;
        } catch (Exception ex) {
    		bStepFailed = true;
    		// an error occured
			// Only include 20 chars of the name
			if (sName.length() > 20) {
				sName = sName.substring(0, 20);
				sName += "...";
			}
    		String sError = "Error: "+ex.getMessage();
			sStatus += sError;
			sStatus += "\r\nName: ";
			sStatus += sName;
			sStatus += "\n";
			
			bOk = false;
        }
		
		return bOk;
	} // public boolean SendClient()

	/**
	 * Downloads categories changed since the last sync, with three columns; the brackets around
	 * Name are SQL Server identifier quoting, which the service receives as written.
	 */
	public void GetCategories() {
		sStatus += Globals.Context.getString(R.string.sync_get_categories);
		
		// Create request
		try {
			String NAMESPACE = "http://tempuri.org/";
			String METHOD_NAME = "GetCategories";
			SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
			request.addProperty("USERID", sUserID);
			request.addProperty("MODIFIEDAFTER", sLastSTSyncSQLTime);
			request.addProperty("COLUMNS", "guid,CONVERT(varchar,modified,120),[Name]");
		
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
    	
			HttpTransportSE androidHttpTransport = new HttpTransportSE(sSTSyncUrl);
			final String SOAP_ACTION = "http://tempuri.org/GetCategories";
			androidHttpTransport.call(SOAP_ACTION, envelope);
			SoapObject result = (SoapObject)envelope.bodyIn;

			// Retrieve values
			if (result.getPropertyCount() > 0) {

				SoapObject Rows = (SoapObject)result.getProperty(0);
				int nRows = Rows.getPropertyCount();
				for(int nRow=0;nRow<nRows;nRow++) {
					SoapObject Cols = (SoapObject)Rows.getProperty(nRow);
	
					int nCols = Cols.getPropertyCount();
					if (nCols >= 3) {
						String sGuid = Cols.getProperty(0).toString();
						String sModified = Cols.getProperty(1).toString();
						String sName = Cols.getProperty(2).toString();
	
						// Update items
						if (sGuid != null && sGuid.length() != 0) {
							// Merges by GUID, then by name, otherwise inserts; either way the GUID
							// is added to GetList so SendCategories skips it.
							UpdateCategoryRecord(sGuid, sModified, sName);
							GetList.add(sGuid);
						} // if (sGuid != "")
					} // if (nCols >= 3)
				} // for(int nRow=0;nRow<nRows;nRow++)

				String sRecords = String.format(Globals.Context.getString(R.string.sync_records), nRows);
				sStatus += sRecords;
				sStatus += "\n";
			} // if (result.getPropertyCount() > 0)
		} catch (Exception ex) {
			bStepFailed = true;
			// an error occured
			String sError = "Error: "+ex.getMessage();
			sStatus += sError;
			sStatus += "\n";
		}		
	} // public void GetCategories()

	/**
	 * Pushes local categories changed since the last sync through SendCategory, stopping at the
	 * first failure and reporting how many were sent.
	 */
	public void SendCategories() {
		sStatus += Globals.Context.getString(R.string.sync_send_categories);

		Date ModDate = Globals.SQLStringToDate(sLastSTSyncSQLTime);
		CategorySet CategorySet1 = new CategorySet();
		Cursor cursor = CategorySet1.queryModifiedAfter(ModDate);

		int nRecords = 0;
	    if (cursor != null)
	        nRecords = cursor.getCount();

		if (cursor != null) {
			if (nRecords == 0) {
				String sRecords = String.format(Globals.Context.getString(R.string.sync_records), nRecords);
				sStatus += sRecords;
				sStatus += "\n";
				cursor.close();
			} else {
				// Send each record to the web service
				if (cursor.moveToFirst()) {
					int iSent = 0;
					do {
						CategorySet1.recordToObject(cursor);
		                
						// Only send if the GUID isn't in the GET list
						String sGuid = CategorySet1.sGuid;
						if (GetList.indexOf(sGuid) < 0) {
							if (!SendCategory(CategorySet1, cursor))
								break;
							++iSent;
						}

		            } while (cursor.moveToNext());
		        	cursor.close();
					String sRecords = String.format(Globals.Context.getString(R.string.sync_records), iSent);
					sStatus += sRecords;
					sStatus += "\n";
					return;
				}
	        	cursor.close();
			} // if (nRecords == 0)
		} // if (cursor != null)
	} // public void SendCategories()
	
	/**
	 * Sends one category as PutCategory with USERID, GUID, NAME and the COLUMNS and VALUES pair;
	 * on failure the shortened name is added to the error text.
	 */
	public boolean SendCategory(CategorySet CategorySet1, Cursor cursor) {
		boolean bOk;
		
		String sGuid = CategorySet1.sGuid;
		String sName = CategorySet1.sName;
		
		// Create request
		try {
			SoapObject soapColumns = new SoapObject("http://tempuri.org/", "COLUMNS");
			SoapObject soapValues = new SoapObject("http://tempuri.org/", "VALUES");
			CategorySet1.GetSyncValues(cursor, soapColumns, soapValues);
			
			String NAMESPACE = "http://tempuri.org/";
			String METHOD_NAME = "PutCategory";
			SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
			request.addProperty("USERID", sUserID);
			request.addProperty("GUID", sGuid);
			request.addProperty("NAME", sName);
			request.addSoapObject(soapColumns); 
			request.addSoapObject(soapValues);
		
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
    	
			HttpTransportSE androidHttpTransport = new HttpTransportSE(sSTSyncUrl);
			final String SOAP_ACTION = "http://tempuri.org/PutCategory";
			androidHttpTransport.call(SOAP_ACTION, envelope);

			bOk = true;
        } catch (Exception ex) {
    		bStepFailed = true;
    		// an error occured
			// Only include 20 chars of the name
			if (sName.length() > 20) {
				sName = sName.substring(0, 20);
				sName += "...";
			}
    		String sError = "Error: "+ex.getMessage();
			sStatus += sError;
			sStatus += "\r\nName: ";
			sStatus += sName;
			sStatus += "\n";
			
			bOk = false;
        }
		
		return bOk;
	} // public boolean SendCategory()

	/**
	 * Downloads accounts with a fourth column, the account type, which StringToInt turns into an
	 * int before UpdateAccountRecord receives it.
	 */
	public void GetAccounts() {
		sStatus += Globals.Context.getString(R.string.sync_get_accounts);
		
		// Create request
		try {
			String NAMESPACE = "http://tempuri.org/";
			String METHOD_NAME = "GetAccounts";
			SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
			request.addProperty("USERID", sUserID);
			request.addProperty("MODIFIEDAFTER", sLastSTSyncSQLTime);
			request.addProperty("COLUMNS", "guid,CONVERT(varchar,modified,120),name,acttype");
		
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
    	
			HttpTransportSE androidHttpTransport = new HttpTransportSE(sSTSyncUrl);
			final String SOAP_ACTION = "http://tempuri.org/GetAccounts";
			androidHttpTransport.call(SOAP_ACTION, envelope);
			SoapObject result = (SoapObject)envelope.bodyIn;

			// Retrieve values
			if (result.getPropertyCount() > 0) {

				SoapObject Rows = (SoapObject)result.getProperty(0);
				int nRows = Rows.getPropertyCount();
				for(int nRow=0;nRow<nRows;nRow++) {
					SoapObject Cols = (SoapObject)Rows.getProperty(nRow);
	
					int nCols = Cols.getPropertyCount();
					// Rows need all four columns here, because the type sits at index 3.
					if (nCols >= 4) {
						String sGuid = Cols.getProperty(0).toString();
						String sModified = Cols.getProperty(1).toString();
						String sName = Cols.getProperty(2).toString();
						int nActType = Globals.StringToInt(Cols.getProperty(3).toString());
	
						// Update items
						if (sGuid != null && sGuid.length() != 0) {
							UpdateAccountRecord(sGuid, sModified, sName, nActType);
							GetList.add(sGuid);
						} // if (sGuid != "")
					} // if (nCols >= 4)
				} // for(int nRow=0;nRow<nRows;nRow++)

				String sRecords = String.format(Globals.Context.getString(R.string.sync_records), nRows);
				sStatus += sRecords;
				sStatus += "\n";
			} // if (result.getPropertyCount() > 0)
		} catch (Exception ex) {
			bStepFailed = true;
			// an error occured
			String sError = "Error: "+ex.getMessage();
			sStatus += sError;
			sStatus += "\n";
		}		
	} // public void GetAccounts()

	/**
	 * Pushes local accounts changed since the last sync through SendAccount; the loop, skipping
	 * and counting match the other Send steps.
	 */
	public void SendAccounts() {
		sStatus += Globals.Context.getString(R.string.sync_send_accounts);

		Date ModDate = Globals.SQLStringToDate(sLastSTSyncSQLTime);
		AccountSet AccountSet1 = new AccountSet();
		Cursor cursor = AccountSet1.queryModifiedAfter(ModDate);

		int nRecords = 0;
	    if (cursor != null)
	        nRecords = cursor.getCount();

		if (cursor != null) {
			if (nRecords == 0) {
				String sRecords = String.format(Globals.Context.getString(R.string.sync_records), nRecords);
				sStatus += sRecords;
				sStatus += "\n";
				cursor.close();
			} else {
				// Send each record to the web service
				if (cursor.moveToFirst()) {
					int iSent = 0;
					do {
						AccountSet1.recordToObject(cursor);
		                
						// Only send if the GUID isn't in the GET list
						String sGuid = AccountSet1.sGuid;
						if (GetList.indexOf(sGuid) < 0) {
							if (!SendAccount(AccountSet1, cursor))
								break;
							++iSent;
						}

		            } while (cursor.moveToNext());
		        	cursor.close();
					String sRecords = String.format(Globals.Context.getString(R.string.sync_records), iSent);
					sStatus += sRecords;
					sStatus += "\n";
					return;
				}
	        	cursor.close();
			} // if (nRecords == 0)
		} // if (cursor != null)
	} // public void SendAccounts()
	
	/**
	 * Sends one account as PutAccount. It adds a TYPE property, the decimal text of nActType,
	 * which is built before the request, so a type of 3 goes out as "3".
	 */
	public boolean SendAccount(AccountSet AccountSet1, Cursor cursor) {
		boolean bOk;
		
		String sGuid = AccountSet1.sGuid;
		String sName = AccountSet1.sName;
		String sType = Integer.valueOf(AccountSet1.nActType).toString();
		
		// Create request
		try {
			SoapObject soapColumns = new SoapObject("http://tempuri.org/", "COLUMNS");
			SoapObject soapValues = new SoapObject("http://tempuri.org/", "VALUES");
			AccountSet1.GetSyncValues(cursor, soapColumns, soapValues);
			
			String NAMESPACE = "http://tempuri.org/";
			String METHOD_NAME = "PutAccount";
			SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
			request.addProperty("USERID", sUserID);
			request.addProperty("GUID", sGuid);
			request.addProperty("NAME", sName);
			request.addProperty("TYPE", sType);
			request.addSoapObject(soapColumns); 
			request.addSoapObject(soapValues);
		
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
    	
			HttpTransportSE androidHttpTransport = new HttpTransportSE(sSTSyncUrl);
			final String SOAP_ACTION = "http://tempuri.org/PutAccount";
			androidHttpTransport.call(SOAP_ACTION, envelope);

			bOk = true;
        } catch (Exception ex) {
    		bStepFailed = true;
    		// an error occured
			// Only include 20 chars of the name
			if (sName.length() > 20) {
				sName = sName.substring(0, 20);
				sName += "...";
			}
    		String sError = "Error: "+ex.getMessage();
			sStatus += sError;
			sStatus += "\r\nName: ";
			sStatus += sName;
			sStatus += "\n";
			
			bOk = false;
        }
		
		return bOk;
	} // public boolean SendAccount()

	/**
	 * Downloads vehicles only from servers reporting API version 1 or higher. For an older server
	 * the formatted message, with 1 as the needed version, is appended and the step returns
	 * without setting bStepFailed, so the last-sync time can still advance.
	 */
	public void GetVehicles() {
		if (nApiVersion < 1) {
			String sOldApi = String.format(Globals.Context.getString(R.string.sync_oldapi), 1);
			sStatus += sOldApi;
			return;
		}

		sStatus += Globals.Context.getString(R.string.sync_get_vehicles);
		
		// Create request
		try {
			String NAMESPACE = "http://tempuri.org/";
			String METHOD_NAME = "GetVehicles";
			SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
			request.addProperty("USERID", sUserID);
			request.addProperty("MODIFIEDAFTER", sLastSTSyncSQLTime);
			// Only guid, modified and name are requested; UpdateVehicleRecord uses nothing else.
			request.addProperty("COLUMNS", "guid,CONVERT(varchar,modified,120),name");
		
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
    	
			HttpTransportSE androidHttpTransport = new HttpTransportSE(sSTSyncUrl);
			final String SOAP_ACTION = "http://tempuri.org/GetVehicles";
			androidHttpTransport.call(SOAP_ACTION, envelope);
			SoapObject result = (SoapObject)envelope.bodyIn;

			// Retrieve values
			if (result.getPropertyCount() > 0) {

				SoapObject Rows = (SoapObject)result.getProperty(0);
				int nRows = Rows.getPropertyCount();
				for(int nRow=0;nRow<nRows;nRow++) {
					SoapObject Cols = (SoapObject)Rows.getProperty(nRow);
	
					int nCols = Cols.getPropertyCount();
					if (nCols >= 3) {
						String sGuid = Cols.getProperty(0).toString();
						String sModified = Cols.getProperty(1).toString();
						String sName = Cols.getProperty(2).toString();
	
						// Update items
						if (sGuid != null && sGuid.length() != 0) {
							UpdateVehicleRecord(sGuid, sModified, sName);
							GetList.add(sGuid);
						} // if (sGuid != "")
					} // if (nCols >= 3)
				} // for(int nRow=0;nRow<nRows;nRow++)

				String sRecords = String.format(Globals.Context.getString(R.string.sync_records), nRows);
				sStatus += sRecords;
				sStatus += "\n";
			} // if (result.getPropertyCount() > 0)
		} catch (Exception ex) {
			bStepFailed = true;
			// an error occured
			String sError = "Error: "+ex.getMessage();
			sStatus += sError;
			sStatus += "\n";
		}
		
	} // public void GetVehicles()

	/**
	 * Pushes local vehicles, behind the same version gate as GetVehicles. On an older server the
	 * local changes are not sent, and because bStepFailed stays clear they are not retried by the
	 * modified-after query of the next run.
	 */
	public void SendVehicles() {
		if (nApiVersion < 1) {
			String sOldApi = String.format(Globals.Context.getString(R.string.sync_oldapi), 1);
			sStatus += sOldApi;
			return;
		}

		sStatus += Globals.Context.getString(R.string.sync_send_vehicles);

		Date ModDate = Globals.SQLStringToDate(sLastSTSyncSQLTime);
		VehicleSet VehicleSet1 = new VehicleSet();
		Cursor cursor = VehicleSet1.queryModifiedAfter(ModDate);

		int nRecords = 0;
	    if (cursor != null)
	        nRecords = cursor.getCount();

		if (cursor != null) {
			if (nRecords == 0) {
				String sRecords = String.format(Globals.Context.getString(R.string.sync_records), nRecords);
				sStatus += sRecords;
				sStatus += "\n";
				cursor.close();
			} else {
				// Send each record to the web service
				if (cursor.moveToFirst()) {
					int iSent = 0;
					do {
						VehicleSet1.recordToObject(cursor);
		                
						// Only send if the GUID isn't in the GET list
						String sGuid = VehicleSet1.sGuid;
						if (GetList.indexOf(sGuid) < 0) {
							if (!SendVehicle(VehicleSet1, cursor))
								break;
							++iSent;
						}

		            } while (cursor.moveToNext());
		        	cursor.close();
					String sRecords = String.format(Globals.Context.getString(R.string.sync_records), iSent);
					sStatus += sRecords;
					sStatus += "\n";
					return;
				}
	        	cursor.close();
			} // if (nRecords == 0)
		} // if (cursor != null)
	} // public void SendVehicles()
	
	/**
	 * Sends one vehicle as PutVehicle with USERID, GUID, NAME and the COLUMNS and VALUES pair from
	 * the current cursor row.
	 */
	public boolean SendVehicle(VehicleSet VehicleSet1, Cursor cursor) {
		boolean bOk;
		
		String sGuid = VehicleSet1.sGuid;
		String sName = VehicleSet1.sName;
		
		// Create request
		try {
			SoapObject soapColumns = new SoapObject("http://tempuri.org/", "COLUMNS");
			SoapObject soapValues = new SoapObject("http://tempuri.org/", "VALUES");
			VehicleSet1.GetSyncValues(cursor, soapColumns, soapValues);
			
			String NAMESPACE = "http://tempuri.org/";
			String METHOD_NAME = "PutVehicle";
			SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
			request.addProperty("USERID", sUserID);
			request.addProperty("GUID", sGuid);
			request.addProperty("NAME", sName);
			request.addSoapObject(soapColumns); 
			request.addSoapObject(soapValues);
		
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
    	
			HttpTransportSE androidHttpTransport = new HttpTransportSE(sSTSyncUrl);
			final String SOAP_ACTION = "http://tempuri.org/PutVehicle";
			androidHttpTransport.call(SOAP_ACTION, envelope);

			bOk = true;
        } catch (Exception ex) {
    		bStepFailed = true;
    		// an error occured
			// Only include 20 chars of the name
			if (sName.length() > 20) {
				sName = sName.substring(0, 20);
				sName += "...";
			}
    		String sError = "Error: "+ex.getMessage();
			sStatus += sError;
			sStatus += "\r\nName: ";
			sStatus += sName;
			sStatus += "\n";
			
			bOk = false;
        }
		
		return bOk;
	} // public boolean SendVehicle()

	/**
	 * Requests timelogs created within the last 30 days and modified since the last sync, and
	 * writes each row straight into TimeLogSet fields instead of using an update helper. The 19
	 * COLUMNS entries map by position to Cols indexes 0 to 18, so adding or reordering a column
	 * means changing both the list and the indexes.
	 */
	public void GetTimelogs() {
		sStatus += Globals.Context.getString(R.string.sync_get_timelogs);
		
		// Create request
		try {		
			// AddDays with -30 goes back 30 days from the current device time; the result is
			// formatted for the CREATEDAFTER filter.
			String sCreated = Globals.DateSQLFormat(Globals.AddDays(new Date(), -30));
			String NAMESPACE = "http://tempuri.org/";
			String METHOD_NAME = "GetTimelogs";
			SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
			request.addProperty("USERID", sUserID);
			request.addProperty("CREATEDAFTER", sCreated);
			request.addProperty("MODIFIEDAFTER", sLastSTSyncSQLTime);
			request.addProperty("COLUMNS", "guid,CONVERT(varchar,modified,120),[desc],CONVERT(varchar,starttime,120),CONVERT(varchar,endtime,120),duration,projectid,clientid,subsystemid,categoryid,projecttaskid,billable,billed,clientrate,costclient,paytype,usertext1,usertext2,usertext3");
		
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
    	
			HttpTransportSE androidHttpTransport = new HttpTransportSE(sSTSyncUrl);
			final String SOAP_ACTION = "http://tempuri.org/GetTimelogs";
			androidHttpTransport.call(SOAP_ACTION, envelope);
			SoapObject result = (SoapObject)envelope.bodyIn;

			// Retrieve values
			if (result.getPropertyCount() > 0) {

				SoapObject Rows = (SoapObject)result.getProperty(0);
				int nRows = Rows.getPropertyCount();
				for(int nRow=0;nRow<nRows;nRow++) {
					SoapObject Cols = (SoapObject)Rows.getProperty(nRow);
	
					int nCols = Cols.getPropertyCount();
					if (nCols >= 0) {
						String sGuid = Cols.getProperty(0).toString();

						// Update items
						if (sGuid != null && sGuid.length() != 0) {
							TimeLogSet TimeLogSet1 = new TimeLogSet();
							// Loads the local timelog with this GUID, or starts a new record with
							// it, so every server row either overwrites an existing entry or adds
							// a new one.
							if (!TimeLogSet1.getRecord(sGuid))
								TimeLogSet1.newRecord(sGuid);
							
							TimeLogSet1.sGuid = sGuid;
							TimeLogSet1.Modified = Globals.SQLStringToDate(Cols.getProperty(1).toString());
							// The service's desc column is stored as sNotes, and its subsystemid
							// column as sSubprojectId.
							TimeLogSet1.sNotes = Globals.getObjectString(Cols.getProperty(2).toString());
							TimeLogSet1.Start = Globals.SQLStringToDate(Cols.getProperty(3).toString());
							TimeLogSet1.Stop = Globals.SQLStringToDate(Cols.getProperty(4).toString());
							// Duration is parsed as a long; billable and billed go through
							// StringToBool, and the rate and cost through StringToDouble.
							TimeLogSet1.Duration = Globals.StringToLong(Cols.getProperty(5).toString());
							TimeLogSet1.sProjectId = Globals.getObjectString(Cols.getProperty(6).toString());
							TimeLogSet1.sClientId = Globals.getObjectString(Cols.getProperty(7).toString());
							TimeLogSet1.sSubprojectId = Globals.getObjectString(Cols.getProperty(8).toString());
							TimeLogSet1.sCategoryId = Globals.getObjectString(Cols.getProperty(9).toString());
							TimeLogSet1.sProjectTaskId = Globals.getObjectString(Cols.getProperty(10).toString());
							TimeLogSet1.bBillable = Globals.StringToBool(Cols.getProperty(11).toString());
							TimeLogSet1.bBilled = Globals.StringToBool(Cols.getProperty(12).toString());
							TimeLogSet1.dClientRate = Globals.StringToDouble(Cols.getProperty(13).toString());
							TimeLogSet1.dCostClient = Globals.StringToDouble(Cols.getProperty(14).toString());
							TimeLogSet1.nPaytype = Globals.StringToInt(Cols.getProperty(15).toString());
							// The three user text columns pass the raw property object to
							// getObjectString instead of its string form, as the other text
							// columns do.
							TimeLogSet1.sText1 = Globals.getObjectString(Cols.getProperty(16));
							TimeLogSet1.sText2 = Globals.getObjectString(Cols.getProperty(17));
							TimeLogSet1.sText3 = Globals.getObjectString(Cols.getProperty(18));

							// Writes all the fields assigned above; the GUID is then recorded so
							// SendTimelogs does not send the entry back.
							TimeLogSet1.updateRecord();
							GetList.add(sGuid);
						} // if (sGuid != "")
					}
				} // for(int nRow=0;nRow<nRows;nRow++)

				String sRecords = String.format(Globals.Context.getString(R.string.sync_records), nRows);
				sStatus += sRecords;
				sStatus += "\n";
			} // if (result.getPropertyCount() > 0)
		} catch (Exception ex) {
			bStepFailed = true;
			// an error occured
			String sError = "Error: "+ex.getMessage();
			sStatus += sError;
			sStatus += "\n";
		}
	} // public void GetTimelogs()

	/**
	 * Pushes local timelogs modified after the last-sync time through SendTimelog, skipping GUIDs
	 * received in this run and stopping at the first failure.
	 */
	public void SendTimelogs() {
		sStatus += Globals.Context.getString(R.string.sync_send_timelogs);

		Date ModDate = Globals.SQLStringToDate(sLastSTSyncSQLTime);
		TimeLogSet TimeLogSet1 = new TimeLogSet();
		Cursor cursor = TimeLogSet1.queryModifiedAfter(ModDate);

		int nRecords = 0;
	    if (cursor != null)
	        nRecords = cursor.getCount();

		if (cursor != null) {
			if (nRecords == 0) {
				String sRecords = String.format(Globals.Context.getString(R.string.sync_records), nRecords);
				sStatus += sRecords;
				sStatus += "\n";
				cursor.close();
			} else {
				// Send each record to the web service
				if (cursor.moveToFirst()) {
					int iSent = 0;
					do {
						TimeLogSet1.recordToObject(cursor);
		                
						// Only send if the GUID isn't in the GET list
						String sGuid = TimeLogSet1.sGuid;
						if (GetList.indexOf(sGuid) < 0) {
							if (!SendTimelog(TimeLogSet1, cursor))
								break;
							++iSent;
						}

		            } while (cursor.moveToNext());
		        	cursor.close();
					String sRecords = String.format(Globals.Context.getString(R.string.sync_records), iSent);
					sStatus += sRecords;
					sStatus += "\n";
					return;
				}
	        	cursor.close();
			} // if (nRecords == 0)
		} // if (cursor != null)
	} // public void SendTimelogs()
	
	/**
	 * Sends one timelog as PutTimeLog with USERID, GUID and the COLUMNS and VALUES pair; unlike
	 * the named types it sends no NAME, and its error message shows the notes text instead.
	 */
	public boolean SendTimelog(TimeLogSet TimeLogSet1, Cursor cursor) {
		boolean bOk;
		
		String sGuid = TimeLogSet1.sGuid;
		String sName = TimeLogSet1.sNotes;
		
		// Create request
		try {
			SoapObject soapColumns = new SoapObject("http://tempuri.org/", "COLUMNS");
			SoapObject soapValues = new SoapObject("http://tempuri.org/", "VALUES");
			TimeLogSet1.GetSyncValues(cursor, soapColumns, soapValues);
			
			String NAMESPACE = "http://tempuri.org/";
			String METHOD_NAME = "PutTimeLog";
			SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
			request.addProperty("USERID", sUserID);
			request.addProperty("GUID", sGuid);
			request.addSoapObject(soapColumns); 
			request.addSoapObject(soapValues);
		
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
    	
			HttpTransportSE androidHttpTransport = new HttpTransportSE(sSTSyncUrl);
			final String SOAP_ACTION = "http://tempuri.org/PutTimeLog";
			androidHttpTransport.call(SOAP_ACTION, envelope);

			bOk = true;
        } catch (Exception ex) {
    		bStepFailed = true;
    		// an error occured
			// Only include 20 chars of the name
			if (sName.length() > 20) {
				sName = sName.substring(0, 20);
				sName += "...";
			}
    		String sError = "Error: "+ex.getMessage();
			sStatus += sError;
			sStatus += "\r\nNotes: ";
			sStatus += sName;
			sStatus += "\n";
			
			bOk = false;
        }
		
		return bOk;
	} // public boolean SendTimelog()

	/**
	 * Requests expenses with the same created-within-30-days and modified-after filters as
	 * timelogs. The 20 COLUMNS entries map by position to indexes 0 to 19; the project and client
	 * ids come from the projectuid and clientuid columns.
	 */
	public void GetExpenses() {
		sStatus += Globals.Context.getString(R.string.sync_get_expenses);
		
		// Create request
		try {
			String sCreated = Globals.DateSQLFormat(Globals.AddDays(new Date(), -30));
			String NAMESPACE = "http://tempuri.org/";
			String METHOD_NAME = "GetExpenses";
			SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
			request.addProperty("USERID", sUserID);
			request.addProperty("CREATEDAFTER", sCreated);
			request.addProperty("MODIFIEDAFTER", sLastSTSyncSQLTime);
			request.addProperty("COLUMNS", "guid,CONVERT(varchar,modified,120),description,CONVERT(varchar,startdate,120),amount,projectuid,clientuid,subsystemid,categoryid,bankid,accountid,billable,billed,mileagerate,distance,odometerbegin,odometerend,usertext1,usertext2,usertext3");
		
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
    	
			HttpTransportSE androidHttpTransport = new HttpTransportSE(sSTSyncUrl);
			final String SOAP_ACTION = "http://tempuri.org/GetExpenses";
			androidHttpTransport.call(SOAP_ACTION, envelope);
			SoapObject result = (SoapObject)envelope.bodyIn;

			// Retrieve values
			if (result.getPropertyCount() > 0) {

				SoapObject Rows = (SoapObject)result.getProperty(0);
				int nRows = Rows.getPropertyCount();
				for(int nRow=0;nRow<nRows;nRow++) {
					SoapObject Cols = (SoapObject)Rows.getProperty(nRow);
	
					int nCols = Cols.getPropertyCount();
					if (nCols >= 0) {
						String sGuid = Cols.getProperty(0).toString();

						// Update items
						if (sGuid != null && sGuid.length() != 0) {
							ExpenseSet ExpenseSet1 = new ExpenseSet();
							// Loads the local expense with this GUID or starts a new record with
							// it, then overwrites each field from the row.
							if (!ExpenseSet1.getRecord(sGuid))
								ExpenseSet1.newRecord(sGuid);

							ExpenseSet1.sGuid = sGuid;
							ExpenseSet1.Modified = Globals.SQLStringToDate(Cols.getProperty(1).toString());
							ExpenseSet1.sNotes = Globals.getObjectString(Cols.getProperty(2).toString());
							ExpenseSet1.Start = Globals.SQLStringToDate(Cols.getProperty(3).toString());
							ExpenseSet1.dAmount = Globals.StringToDouble(Cols.getProperty(4).toString());
							ExpenseSet1.sProjectId = Globals.getObjectString(Cols.getProperty(5).toString());
							ExpenseSet1.sClientId = Globals.getObjectString(Cols.getProperty(6).toString());
							ExpenseSet1.sSubprojectId = Globals.getObjectString(Cols.getProperty(7).toString());
							ExpenseSet1.sCategoryId = Globals.getObjectString(Cols.getProperty(8).toString());
							ExpenseSet1.sBankId = Globals.getObjectString(Cols.getProperty(9).toString());
							ExpenseSet1.sAccountId = Globals.getObjectString(Cols.getProperty(10).toString());
							ExpenseSet1.bBillable = Globals.StringToBool(Cols.getProperty(11).toString());
							ExpenseSet1.bBilled = Globals.StringToBool(Cols.getProperty(12).toString());
							ExpenseSet1.dMileageRate = Globals.StringToDouble(Cols.getProperty(13).toString());
							// Distance and both odometer readings are parsed as long values, while
							// the mileage rate is a double.
							ExpenseSet1.Distance = Globals.StringToLong(Cols.getProperty(14).toString());
							ExpenseSet1.OdoBegin = Globals.StringToLong(Cols.getProperty(15).toString());
							ExpenseSet1.OdoEnd = Globals.StringToLong(Cols.getProperty(16).toString());
							ExpenseSet1.sText1 = Globals.getObjectString(Cols.getProperty(17));
							ExpenseSet1.sText2 = Globals.getObjectString(Cols.getProperty(18));
							ExpenseSet1.sText3 = Globals.getObjectString(Cols.getProperty(19));

							// Stores the expense and records its GUID so SendExpenses skips it.
							ExpenseSet1.updateRecord();
							GetList.add(sGuid);
						} // if (sGuid != "")
					}
				} // for(int nRow=0;nRow<nRows;nRow++)

				String sRecords = String.format(Globals.Context.getString(R.string.sync_records), nRows);
				sStatus += sRecords;
				sStatus += "\n";
			} // if (result.getPropertyCount() > 0)
		} catch (Exception ex) {
			bStepFailed = true;
			// an error occured
			String sError = "Error: "+ex.getMessage();
			sStatus += sError;
			sStatus += "\n";
		}
	} // public void GetExpenses()

	/**
	 * Pushes local expenses changed since the last sync through SendExpense, with the same skip,
	 * stop-at-failure and count rules as the other Send steps.
	 */
	public void SendExpenses() {
		sStatus += Globals.Context.getString(R.string.sync_send_expenses);

		Date ModDate = Globals.SQLStringToDate(sLastSTSyncSQLTime);
		ExpenseSet ExpenseSet1 = new ExpenseSet();
		Cursor cursor = ExpenseSet1.queryModifiedAfter(ModDate);

		int nRecords = 0;
	    if (cursor != null)
	        nRecords = cursor.getCount();

		if (cursor != null) {
			if (nRecords == 0) {
				String sRecords = String.format(Globals.Context.getString(R.string.sync_records), nRecords);
				sStatus += sRecords;
				sStatus += "\n";
				cursor.close();
			} else {
				// Send each record to the web service
				if (cursor.moveToFirst()) {
					int iSent = 0;
					do {
						ExpenseSet1.recordToObject(cursor);
		                
						// Only send if the GUID isn't in the GET list
						String sGuid = ExpenseSet1.sGuid;
						if (GetList.indexOf(sGuid) < 0) {
							if (!SendExpense(ExpenseSet1, cursor))
								break;
							++iSent;
						}

		            } while (cursor.moveToNext());
		        	cursor.close();
					String sRecords = String.format(Globals.Context.getString(R.string.sync_records), iSent);
					sStatus += sRecords;
					sStatus += "\n";
					return;
				}
	        	cursor.close();
			} // if (nRecords == 0)
		} // if (cursor != null)
	} // public void SendExpenses()
	
	/**
	 * Sends one expense as PutExpense with USERID, GUID and the COLUMNS and VALUES pair; the notes
	 * text serves as the label in the error message.
	 */
	public boolean SendExpense(ExpenseSet ExpenseSet1, Cursor cursor) {
		boolean bOk;
		
		String sGuid = ExpenseSet1.sGuid;
		String sName = ExpenseSet1.sNotes;
		
		// Create request
		try {
			SoapObject soapColumns = new SoapObject("http://tempuri.org/", "COLUMNS");
			SoapObject soapValues = new SoapObject("http://tempuri.org/", "VALUES");
			ExpenseSet1.GetSyncValues(cursor, soapColumns, soapValues);
			
			String NAMESPACE = "http://tempuri.org/";
			String METHOD_NAME = "PutExpense";
			SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
			request.addProperty("USERID", sUserID);
			request.addProperty("GUID", sGuid);
			request.addSoapObject(soapColumns); 
			request.addSoapObject(soapValues);
		
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
    	
			HttpTransportSE androidHttpTransport = new HttpTransportSE(sSTSyncUrl);
			final String SOAP_ACTION = "http://tempuri.org/PutExpense";
			androidHttpTransport.call(SOAP_ACTION, envelope);

			bOk = true;
        } catch (Exception ex) {
    		bStepFailed = true;
    		// an error occured
			// Only include 20 chars of the name
			if (sName.length() > 20) {
				sName = sName.substring(0, 20);
				sName += "...";
			}
    		String sError = "Error: "+ex.getMessage();
			sStatus += sError;
			sStatus += "\r\nNotes: ";
			sStatus += sName;
			sStatus += "\n";
			
			bOk = false;
        }
		
		return bOk;
	} // public boolean SendExpense()

	/**
	 * Downloads project tasks through the GetProjectTasks call and stores them as local quick
	 * tasks. It has the same version gate as the vehicle steps, and here a newline follows the
	 * old-API message. There is no matching Send step.
	 */
	public void GetQuickTasks() {
		if (nApiVersion < 1) {
			String sOldApi = String.format(Globals.Context.getString(R.string.sync_oldapi), 1);
			sStatus += sOldApi;
			sStatus += "\n";
			return;
		}
		
		sStatus += Globals.Context.getString(R.string.sync_get_quicktasks);
		
		// Create request
		try {
			String NAMESPACE = "http://tempuri.org/";
			String METHOD_NAME = "GetProjectTasks";
			SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
			request.addProperty("USERID", sUserID);
			request.addProperty("MODIFIEDAFTER", sLastSTSyncSQLTime);
			request.addProperty("COLUMNS", "guid,CONVERT(varchar,modified,120),name,clientid,projectid,subsystemid,categoryid,billable");
		
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
    	
			HttpTransportSE androidHttpTransport = new HttpTransportSE(sSTSyncUrl);
			final String SOAP_ACTION = "http://tempuri.org/GetProjectTasks";
			androidHttpTransport.call(SOAP_ACTION, envelope);
			SoapObject result = (SoapObject)envelope.bodyIn;

			// Retrieve values
			if (result.getPropertyCount() > 0) {

				SoapObject Rows = (SoapObject)result.getProperty(0);
				int nRows = Rows.getPropertyCount();
				for(int nRow=0;nRow<nRows;nRow++) {
					SoapObject Cols = (SoapObject)Rows.getProperty(nRow);
	
					int nCols = Cols.getPropertyCount();
					// All eight requested columns must be present, because billable is read from
					// index 7.
					if (nCols >= 8) {
						String sGuid = Cols.getProperty(0).toString();
						String sModified = Cols.getProperty(1).toString();
						String sName = Cols.getProperty(2).toString();
						String sClientId = Globals.getObjectString(Cols.getProperty(3).toString());
						String sProjectId = Globals.getObjectString(Cols.getProperty(4).toString());
						String sSubprojectId = Globals.getObjectString(Cols.getProperty(5).toString());
						String sCategoryId = Globals.getObjectString(Cols.getProperty(6).toString());
						Boolean bBillable = Globals.StringToBool(Cols.getProperty(7).toString());
	
						// Update items
						if (sGuid != null && sGuid.length() != 0) {
							// Get the modified date
							Date ModDate = Globals.SQLStringToDate(sModified);

							// Unlike the other types, values are stored through setValue by column
							// name, and the modified date is converted by GetTotalSecondsAsString
							// into text holding a count of seconds.
							QuickTaskSet QuickTaskSet1 = new QuickTaskSet();
							if (!QuickTaskSet1.getRecord(sGuid)) {
								QuickTaskSet1.newRecord(sGuid);
							}

							QuickTaskSet1.setValue("name", sName);
							QuickTaskSet1.setValue("modified", Globals.GetTotalSecondsAsString(ModDate));
							QuickTaskSet1.setValue("clientid", sClientId);
							QuickTaskSet1.setValue("projectid", sProjectId);
							QuickTaskSet1.setValue("subprojectid", sSubprojectId);
							QuickTaskSet1.setValue("categoryid", sCategoryId);
							// The quick task keeps the task's own GUID as its project task id, in
							// addition to using it as the record key.
							QuickTaskSet1.setValue("projecttaskid", sGuid);
							// Billable is stored as "1" for true and "0" for false.
							QuickTaskSet1.setValue("billable", bBillable?"1":"0");

							QuickTaskSet1.updateRecord();
							GetList.add(sGuid);
						} // if (sGuid != "")
					} // if (nCols >= 8)
				} // for(int nRow=0;nRow<nRows;nRow++)

				String sRecords = String.format(Globals.Context.getString(R.string.sync_records), nRows);
				sStatus += sRecords;
				sStatus += "\n";
			} // if (result.getPropertyCount() > 0)
		} catch (Exception ex) {
			bStepFailed = true;
			// an error occured
			String sError = "Error: "+ex.getMessage();
			sStatus += sError;
			sStatus += "\n";
		}		
	} // public void GetQuickTasks()

	/**
	 * Merges one server project in three cases: a local match by GUID is updated; failing that, a
	 * local project with the same name is re-keyed to the server GUID; otherwise a new record is
	 * inserted. The name match means a project created separately on both sides ends up as a
	 * single record rather than two.
	 */
	protected void UpdateProjectRecord(String sGuid, String sModified, String sName, String sClientId) {
		// Get the modified date
		Date ModDate = Globals.SQLStringToDate(sModified);

		// Query for record. See if it already exists.
		ProjectSet ProjectSet1 = new ProjectSet();
		if (ProjectSet1.getRecord(sGuid)) {
			// An empty server name keeps the local name, while the client id is overwritten even
			// when it is empty.
			if (sName != null && sName.length() > 0)
				ProjectSet1.sName = sName;
			ProjectSet1.Modified = ModDate;
			ProjectSet1.sClientId = sClientId;
			ProjectSet1.updateRecord();
		} else if (ProjectSet1.getRecordByName(sName)) {
			// A record with the same name already exists locally
			if (ProjectSet1.sGuid.equals(sGuid)) {
				ProjectSet1.Modified = ModDate;
				ProjectSet1.updateRecord();
			} else {
				// Need to search and replace the old GUID's
				// Also need to update related tables, such as timelogs
				String sOldGuid = ProjectSet1.sGuid;

				// Update the foreign keys in child tables
				ProjectSet.replaceId("guid", sOldGuid, sGuid);
				// The project's own row, and the project id in timelogs and expenses, change from
				// the local GUID to the server GUID, so existing entries stay linked. Example: a
				// local project keyed L whose server twin is keyed S leaves every reference to L
				// pointing at S. The name, modified time and client id are not updated in this
				// branch.
				TimeLogSet.replaceId("projectid", sOldGuid, sGuid);
				ExpenseSet.replaceId("projectid", sOldGuid, sGuid);
			}
		} else {
			// Record does not exist. Insert it.
			ProjectSet1.newRecord(sName, sGuid, ModDate, sClientId);
		}
	} // protected void UpdateProjectRecord()

	/**
	 * Runs the same three-way merge as UpdateProjectRecord for clients; only the name and the
	 * modified time are taken from the server.
	 */
	protected void UpdateClientRecord(String sGuid, String sModified, String sName) {
		// Get the modified date
		Date ModDate = Globals.SQLStringToDate(sModified);

		// Query for record. See if it already exists.
		ClientSet ClientSet1 = new ClientSet();
		if (ClientSet1.getRecord(sGuid)) {
			if (sName != null && sName.length() > 0)
				ClientSet1.sName = sName;
			ClientSet1.Modified = ModDate;
			ClientSet1.updateRecord();
		} else if (ClientSet1.getRecordByName(sName)) {
			// A record with the same name already exists locally
			if (ClientSet1.sGuid.equals(sGuid)) {
				ClientSet1.Modified = ModDate;
				ClientSet1.updateRecord();
			} else {
				// Need to search and replace the old GUID's
				// Also need to update related tables, such as timelogs
				String sOldGuid = ClientSet1.sGuid;

				// Update the foreign keys in child tables
				ClientSet.replaceId("guid", sOldGuid, sGuid);
				// Re-keying rewrites the client id in timelogs and expenses as well as the client
				// row, so entries for the old local client follow it to the server GUID.
				TimeLogSet.replaceId("clientid", sOldGuid, sGuid);
				ExpenseSet.replaceId("clientid", sOldGuid, sGuid);
			}
		} else {
			// Record does not exist. Insert it.
			ClientSet1.newRecord(sName, sGuid, ModDate);
		}
	} // protected void UpdateClientRecord()

	/**
	 * Runs the same three-way merge for categories: update by GUID, re-key a name match, or
	 * insert.
	 */
	protected void UpdateCategoryRecord(String sGuid, String sModified, String sName) {
		// Get the modified date
		Date ModDate = Globals.SQLStringToDate(sModified);

		// Query for record. See if it already exists.
		CategorySet CategorySet1 = new CategorySet();
		if (CategorySet1.getRecord(sGuid)) {
			if (sName != null && sName.length() > 0)
				CategorySet1.sName = sName;
			CategorySet1.Modified = ModDate;
			CategorySet1.updateRecord();
		} else if (CategorySet1.getRecordByName(sName)) {
			// A record with the same name already exists locally
			if (CategorySet1.sGuid.equals(sGuid)) {
				CategorySet1.Modified = ModDate;
				CategorySet1.updateRecord();
			} else {
				// Need to search and replace the old GUID's
				// Also need to update related tables, such as timelogs
				String sOldGuid = CategorySet1.sGuid;

				// Update the foreign keys in child tables
				CategorySet.replaceId("guid", sOldGuid, sGuid);
				// Timelog and expense category ids are moved to the server GUID together with the
				// category row.
				TimeLogSet.replaceId("categoryid", sOldGuid, sGuid);
				ExpenseSet.replaceId("categoryid", sOldGuid, sGuid);
			}
		} else {
			// Record does not exist. Insert it.
			CategorySet1.newRecord(sName, sGuid, ModDate);
		}
	} // protected void UpdateCategoryRecord()

	/**
	 * Runs the same three-way merge for accounts. The account type is used only when a new record
	 * is inserted; existing accounts keep their local type.
	 */
	protected void UpdateAccountRecord(String sGuid, String sModified, String sName, int nAcctType) {
		// Get the modified date
		Date ModDate = Globals.SQLStringToDate(sModified);

		// Query for record. See if it already exists.
		AccountSet AccountSet1 = new AccountSet();
		if (AccountSet1.getRecord(sGuid)) {
			if (sName != null && sName.length() > 0)
				AccountSet1.sName = sName;
			AccountSet1.Modified = ModDate;
			AccountSet1.updateRecord();
		} else if (AccountSet1.getRecordByName(sName)) {
			// A record with the same name already exists locally
			if (AccountSet1.sGuid.equals(sGuid)) {
				AccountSet1.Modified = ModDate;
				AccountSet1.updateRecord();
			} else {
				// Need to search and replace the old GUID's
				// Also need to update related tables, such as expenses
				String sOldGuid = AccountSet1.sGuid;

				// Update the foreign keys in child tables
				AccountSet.replaceId("guid", sOldGuid, sGuid);
				// Only expenses point at accounts, so the account row and the expense account ids
				// are all that get re-keyed.
				ExpenseSet.replaceId("accountid", sOldGuid, sGuid);
			}
		} else {
			// Record does not exist. Insert it.
			AccountSet1.newRecord(sName, sGuid, ModDate, nAcctType);
		}
	} // protected void UpdateAccountRecord()

	/**
	 * Runs the same three-way merge for vehicles; only the name and the modified time come from
	 * the server.
	 */
	protected void UpdateVehicleRecord(String sGuid, String sModified, String sName) {
		// Get the modified date
		Date ModDate = Globals.SQLStringToDate(sModified);

		// Query for record. See if it already exists.
		VehicleSet VehicleSet1 = new VehicleSet();
		if (VehicleSet1.getRecord(sGuid)) {
			if (sName != null && sName.length() > 0)
				VehicleSet1.sName = sName;
			VehicleSet1.Modified = ModDate;
			VehicleSet1.updateRecord();
		} else if (VehicleSet1.getRecordByName(sName)) {
			// A record with the same name already exists locally
			if (VehicleSet1.sGuid.equals(sGuid)) {
				VehicleSet1.Modified = ModDate;
				VehicleSet1.updateRecord();
			} else {
				// Need to search and replace the old GUID's
				// Also need to update related tables, such as expenses
				String sOldGuid = VehicleSet1.sGuid;

				// Update the foreign keys in child tables
				VehicleSet.replaceId("guid", sOldGuid, sGuid);
				// Expense vehicle ids are moved to the server GUID with the vehicle row, so
				// expenses keep pointing at the merged vehicle.
				ExpenseSet.replaceId("vehicleid", sOldGuid, sGuid);
			}
		} else {
			// Record does not exist. Insert it.
			VehicleSet1.newRecord(sName, sGuid, ModDate);
		}
	} // protected void UpdateVehicleRecord()

}
