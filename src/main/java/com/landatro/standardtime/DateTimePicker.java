package com.landatro.standardtime;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import java.util.Calendar;

/**
 * The date and time picker of date_time_dialog: a date picker above a time picker. Every change
 * of either goes into one calendar, which getCalendar hands back; reset returns to the initial
 * calendar.
 */
public class DateTimePicker extends LinearLayout implements DatePicker.OnDateChangedListener, TimePicker.OnTimeChangedListener {

	Calendar mCalendar = Calendar.getInstance();
	Calendar mInitialCalendar = Calendar.getInstance();
	DatePicker mDatePicker;
	TimePicker mTimePicker;

	public DateTimePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mDatePicker = new DatePicker(context);
		mTimePicker = new TimePicker(context);
		addView(mDatePicker);
		addView(mTimePicker);
		mTimePicker.setOnTimeChangedListener(this);
		showCalendar();
	}

	public void setCalendar(Calendar calendar) {
		mCalendar = (Calendar) calendar.clone();
		showCalendar();
	}

	public void setInitialCalendar(Calendar calendar) {
		mInitialCalendar = (Calendar) calendar.clone();
	}

	public Calendar getCalendar() {
		return mCalendar;
	}

	public void reset() {
		setCalendar(mInitialCalendar);
	}

	/**
	 * Date-only hides the time part; the time of the calendar stays as it was.
	 */
	public void setDateOnly(boolean bDateOnly) {
		mTimePicker.setVisibility(bDateOnly ? View.GONE : View.VISIBLE);
	}

	public void setIs24HourView(boolean bIs24Hour) {
		mTimePicker.setIs24HourView(bIs24Hour);
	}

	// The pickers' listeners fire while they are set, so the calendar is read once before.
	void showCalendar() {
		Calendar calendar = (Calendar) mCalendar.clone();
		mDatePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), this);
		mTimePicker.setHour(calendar.get(Calendar.HOUR_OF_DAY));
		mTimePicker.setMinute(calendar.get(Calendar.MINUTE));
		mCalendar = calendar;
	}

	public void onDateChanged(DatePicker view, int nYear, int nMonth, int nDay) {
		mCalendar.set(nYear, nMonth, nDay);
	}

	public void onTimeChanged(TimePicker view, int nHour, int nMinute) {
		mCalendar.set(Calendar.HOUR_OF_DAY, nHour);
		mCalendar.set(Calendar.MINUTE, nMinute);
	}
}
