/*
 * Shows the flattened quick-task list in a ListView. Items with a category or project-task id
 * become rows with a checkbox, and all other items become plain header rows. A checkbox is checked
 * when its quick task id equals the running quick task id read from QuickTaskSet. Toggling a
 * checkbox starts or stops the timer, re-reads the running id and re-attaches the adapter so every
 * row redraws. A long press on a task row opens a dialog that can delete the task and then calls
 * the item's rebuild callback.
 */
package com.landatro.standardtime;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

public class QuickTaskListAdapter extends BaseAdapter {
    
    /**
     * This is the caller's own list, so add() changes it for the caller too.
     */
    private List<QuickTaskListItem> Records;
    private LayoutInflater mInflater;
    ListView ListView = null;
    /**
     * Cached copy of the running quick task id. It is refreshed only in the constructor and in
     * updateList.
     */
    String sRunningQuickTaskId = "";

    public QuickTaskListAdapter(Context context, List<QuickTaskListItem> results, ListView lv) {
        Records = results;
        ListView = lv;
        mInflater = LayoutInflater.from(context);
        sRunningQuickTaskId = QuickTaskSet.queryRunningQuickTask();
    }
    public int getCount() {
        return Records.size();
    }
    
    public void add(QuickTaskListItem QuickTaskListItem) {
    	Records.add(QuickTaskListItem);
    	if (ListView!=null) {
    		// Re-attaching the adapter makes the ListView rebuild its rows and show the new item.
    		ListView.setAdapter(this);
    	}
    }
    
    public void updateList() {
        sRunningQuickTaskId = QuickTaskSet.queryRunningQuickTask();
        if (ListView!=null) {
            ListView.setAdapter(this);
        }
    }

    public Object getItem(int position) {
        return Records.get(position);
    }
    
    public long getItemId(int position) {
        // The position itself serves as the item id.
        return position;
    }
    
    public View getView(int position, View convertView, ViewGroup parent) {
       
    	ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.quicktask_list_item, null);
            holder = new ViewHolder();
            holder.txtQuickTaskIndent = (TextView) convertView.findViewById(R.id.txtQuickTaskIndent);
            holder.txtQuickTaskParent = (TextView) convertView.findViewById(R.id.txtQuickTaskParent);
            holder.checkQuickTask = (CheckBox) convertView.findViewById(R.id.checkQuickTask);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Rows are recycled, so the id and position are stored on each bind for the click listener
        // to read.
        holder.position = position;

        holder.sQuickTaskId = Records.get(position).sQuickTaskId;
        holder.sName = Records.get(position).sName;
        
        String sCategoryId = Records.get(position).sCategoryId;
        String sProjectTaskId = Records.get(position).sProjectTaskId;
        // A row is a task row when it has a category id or a project task id. For example, an item
        // with sCategoryId "" and sProjectTaskId null is a header: its name goes in the parent
        // text, the checkbox is hidden, and it gets 20 padding on three sides and the rectangle
        // background.
        boolean bShowCheckbox = ((sCategoryId!=null && sCategoryId.length() > 0) || (sProjectTaskId!=null && sProjectTaskId.length() > 0));

        holder.txtQuickTaskIndent.setText(Records.get(position).sIndent);
        String sParentName;
        String sCheckName;
        String sName = Records.get(position).sName;
        
        if (bShowCheckbox) {
            sCheckName = sName;
            sParentName = "";
        } else {
            sCheckName = "";
            sParentName = sName;
        }
        holder.txtQuickTaskParent.setText(sParentName);
        // Needs a non-empty running id, so no row is checked while no quick task is running.
        boolean bChecked = 
                bShowCheckbox 
                && sRunningQuickTaskId!=null && sRunningQuickTaskId.length()>0 
                && holder.sQuickTaskId.equals(sRunningQuickTaskId);
        holder.checkQuickTask.setText(sCheckName);
        holder.checkQuickTask.setChecked(bChecked);
        holder.checkQuickTask.setVisibility(bShowCheckbox ? View.VISIBLE : View.GONE);
        convertView.setBackgroundResource(bShowCheckbox ? R.color.WhiteSmoke : R.drawable.rectangle);
        int nPadding = bShowCheckbox ? 0 : 20;
        convertView.setPadding(nPadding, nPadding, 0, nPadding);
        // A new listener is set on each bind, so a recycled row never keeps an old position.
        convertView.setOnLongClickListener(new OnItemLongClickListener(position));

        // Final copy of the holder so the anonymous listener can read it.
        final ViewHolder clickHolder = holder;
        holder.checkQuickTask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Is the toggle on?
                boolean on = ((CheckBox) v).isChecked();
                
                if (on) {
                    // Start the timer for this quick task
                    QuickTaskSet.startTimer(clickHolder.sQuickTaskId);
                } else {
                    // Stop the running timer
                    Globals.StopTimer(false);
                }
                // Re-reads the running task, so a task stopped or started elsewhere is shown
                // correctly on every row.
                updateList();
                ListView.setSelection(clickHolder.position); // scroll to the right item and redisplay things
                Globals.toastTimerStatus(false, true);
            }
        });

        return convertView;
    }
//////////////////////////////////////////////////////////////////////////////////////////////////
    static class ViewHolder {
        /**
         * Views looked up once per inflated row, plus the data of the item most recently bound to
         * that row.
         */
        TextView txtQuickTaskIndent;
        TextView txtQuickTaskParent;
        CheckBox checkQuickTask;
        String sQuickTaskId;
        String sName;
        int position;
    }
////////////////////////////////////////////////////////////////////////////////////////////////
	private class OnItemLongClickListener implements View.OnLongClickListener {
	
		/**
		 * Position in the list at the time of binding, used to fetch the item from the ListView.
		 */
		private int Position;
		
		OnItemLongClickListener(int position) {
			Position = position;
		}
		
		public boolean onLongClick(View view) {
			boolean bRet = false;
			ListView listView = (ListView) view.getParent();
			
			if (listView!=null) {
				
				QuickTaskListItem quickTaskItem = (QuickTaskListItem) listView.getItemAtPosition(Position);
				String sQuickTaskId = quickTaskItem.sQuickTaskId;
				
				// Header rows have no quick task id, so for them the long press is not consumed
				// and no dialog opens.
				if (sQuickTaskId!=null && sQuickTaskId.length()!=0) {
					AboutQuickTask(sQuickTaskId, quickTaskItem.RebuildCallBack);
					bRet = true;
				}
			}
			return bRet;
		}					
    }	
////////////////////////////////////////////////////////////////////////////////////////////////
	public void AboutQuickTask(final String sQuickTaskId,
                               final RebuildListCallback RebuildCallBack) {
		// Uses Globals.Activity for strings and the dialog, so that has to be set. An empty quick
		// task name falls back to the generic title.
		QuickTaskSet quickTaskSet = new QuickTaskSet();
		String sName = quickTaskSet.getName(sQuickTaskId);
	
		if (sName == null || sName.length() == 0) {
			sName = Globals.Activity.getString(R.string.titleQuickTask); // default
		}
		String sMsg = quickTaskSet.getAboutText(sQuickTaskId);
		
		// Two newlines leave a blank line between the about text and the delete prompt.
		sMsg = sMsg + "\n";
		sMsg = sMsg + "\n";

		sMsg = sMsg + Globals.Activity.getString(R.string.deleteQuickTaskMsg);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(Globals.Activity);
		builder.setTitle(sName).setMessage(sMsg)
			   .setCancelable(true).setPositiveButton(Globals.Activity.getString(R.string.btnDeleteQuickTask), 
	                                                  new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   QuickTaskSet quickTaskSet = new QuickTaskSet();
			        	   // The delete happens only on the positive button, and the list is then
			        	   // rebuilt through the item's callback if one is set.
			        	   quickTaskSet.deleteRecord(sQuickTaskId);
			        	   dialog.cancel();
			        	   if (RebuildCallBack!=null) {
                               RebuildCallBack.onRebuildList();
			        	   }
			           }
			       })
				   .setNegativeButton(Globals.Activity.getString(R.string.no),
					   new DialogInterface.OnClickListener() {
					       public void onClick(DialogInterface dialog, int id) {
					        dialog.cancel();
					       }
				   });
			builder.show();
	}
}
