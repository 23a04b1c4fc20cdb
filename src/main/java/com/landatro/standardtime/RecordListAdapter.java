/*
 * Binds RecordItem rows to the record_list_item layout: the guid, the user text, three text fields
 * and an icon chosen by record type. A time log row shows the running-timer icon when its guid
 * equals the running time log id. Expense rows show either a mileage or an expense icon.
 */
package com.landatro.standardtime;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

public class RecordListAdapter extends BaseAdapter {
	private List<RecordItem> Records;
	ListView ListView=null;
	/**
	 * Id of the time log that was running when the adapter was built. It is never refreshed, so a
	 * timer change only shows up in a new adapter.
	 */
	String sRunningId="";

	private LayoutInflater mInflater;

    public RecordListAdapter(Context c, List<RecordItem> Records, ListView listview) {
    	this.Records = Records;
    	this.ListView = listview;
        mInflater = LayoutInflater.from(c);
        TimeLogSet tls = new TimeLogSet();
        sRunningId = tls.queryRunningTimeLog();
    }

    public int getCount() {
        return Records.size();
    }

    /**
     * Re-attaching the adapter makes the ListView redraw with the new item. With no ListView, the
     * item is only added to the list.
     */
    public void add(RecordItem item) {
        Records.add(item);
        if (ListView != null) {
            ListView.setAdapter(this);
        }
    }
    
    public Object getItem(int i) {
        return Records.get(i);
    }

    /**
     * The position doubles as the item id.
     */
    public long getItemId(int i) {
        return i;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A row is inflated only when no recycled view is given. Its child views are cached in a
        // ViewHolder tag so that later binds skip the lookups.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.record_list_item, null);
            holder = new ViewHolder();
            holder.imgRecordType = (ImageView) convertView.findViewById(R.id.imgRecordType);
            holder.record_guid = (TextView) convertView.findViewById(R.id.record_guid);
            holder.record_usertext = (TextView) convertView.findViewById(R.id.record_usertext);
            holder.record_item_1 = (TextView) convertView.findViewById(R.id.record_item_1);
            holder.record_item_2 = (TextView) convertView.findViewById(R.id.record_item_2);
            holder.record_item_3 = (TextView) convertView.findViewById(R.id.record_item_3);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.record_guid.setText(Records.get(position).sGuid);
        holder.record_usertext.setText(Records.get(position).sUserText);
        holder.record_item_1.setText(Records.get(position).sText1);
        holder.record_item_2.setText(Records.get(position).sText2);
        holder.record_item_3.setText(Records.get(position).sText3);
        
        // Only the 'Timelog' and 'Expense' types set the icon; other types leave the image as it
        // was.
        if (Records.get(position).sRecordType.equals("Timelog")) {
            boolean bRunning = Records.get(position).sGuid.equals(sRunningId);
            holder.imgRecordType.setImageDrawable(Globals.Context.getResources().getDrawable(bRunning ? R.drawable.timer_running : R.drawable.timer));
        }
        if (Records.get(position).sRecordType.equals("Expense")) {
            boolean bMileage = Records.get(position).bMileage;
            holder.imgRecordType.setImageDrawable(Globals.Context.getResources().getDrawable(bMileage ? R.drawable.mileage : R.drawable.expense));
        }

        return convertView;
    }

    final class ViewHolder {
		ImageView imgRecordType;
		TextView record_guid;
		TextView record_usertext;
		TextView record_item_1;
		TextView record_item_2;
		TextView record_item_3;
	}
	
}
