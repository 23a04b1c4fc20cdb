package com.landatro.standardtime;

/**
 * One row of RecordListAdapter. The text fields are shown as they are.
 */
public class RecordItem {
	public String sGuid;
	public String sUserText;
	public String sText1;
	public String sText2;
	public String sText3;
	
	// Used to differentiate between Timelog and Expense records
	public String sRecordType;
	
	// Used to differentiate between Expense and Mileage
	public boolean bMileage = false;
	
	/**
	 * Leaves sRecordType null, so it has to be set before display.
	 */
	public RecordItem() {
		
	}
	public RecordItem(String sguid, String susertext, String s1, String s2, String s3) {
		super();
		sGuid = sguid;
		sUserText = susertext;
		sText1 = s1;
		sText2 = s2;
		sText3 = s3;
	}	
}
