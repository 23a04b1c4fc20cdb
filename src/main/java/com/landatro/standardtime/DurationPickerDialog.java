package com.landatro.standardtime;

import android.content.Context;
import android.app.TimePickerDialog;

/**
 * Picks the hours and minutes of a duration rather than a time of day, so it always uses the
 * 24-hour style: 13:30 reads as 13.5 hours, never as 1:30 PM.
 */
public class DurationPickerDialog extends TimePickerDialog {

	public DurationPickerDialog(Context context, int nTheme, OnTimeSetListener callBack, int nHours, int nMinutes) {
		super(context, nTheme, callBack, nHours, nMinutes, true);
	}
}
