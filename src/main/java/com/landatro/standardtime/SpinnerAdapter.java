package com.landatro.standardtime;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Spinner adapter over RecordItems. The spinner and its drop-down show sText1, while getItem
 * hands back the whole RecordItem so callers can read its sGuid.
 */
public class SpinnerAdapter extends ArrayAdapter<RecordItem> {

	public SpinnerAdapter(Context context, int nResource, List<RecordItem> Records) {
		super(context, nResource, Records);
		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return setText(super.getView(position, convertView, parent), position);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return setText(super.getDropDownView(position, convertView, parent), position);
	}

	// ArrayAdapter would show RecordItem.toString, so the name is set here instead.
	View setText(View view, int position) {
		((TextView) view).setText(getItem(position).sText1);
		return view;
	}
}
