/*
 * Shows the quick task list with an Up button back to the home screen. The list is rebuilt from
 * ProjectSet on every resume, and the activity passes itself to the adapter as its
 * RebuildListCallback so the list can be rebuilt on request.
 */
package com.landatro.standardtime;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.List;

public class QuickTasksActivity extends SherlockListActivity implements RebuildListCallback {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Set before any data class is built, because QuickTaskSet opens the database through
		// Globals.Context.
		Globals.Context = this;
		Globals.Activity = this;
		
		setContentView(R.layout.activity_quick_tasks);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        Globals.toastTimerStatus(true, false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getSupportMenuInflater().inflate(R.menu.quick_tasks, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
	    	// Respond to the action bar's Up/Home button
	        case android.R.id.home:
	            // Starts a new HomeActivity instead of finishing this one.
	            Intent intent = new Intent(this, HomeActivity.class);
	            startActivity(intent);
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
        }
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Reclaimed on every resume, since other screens may have repointed the globals while this
		// one was in the background.
		Globals.Context = this;
		Globals.Activity = this;

		RebuildList();
	}

	// Re-Buid list
	void RebuildList() {
		// A new adapter is built on each rebuild, so the list shows the current database state.
		ProjectSet projectSet = new ProjectSet();
		List<QuickTaskListItem> Records = projectSet.queryQuickTaskList(this);
		final ListView listView = (ListView) findViewById(android.R.id.list);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setAdapter(new QuickTaskListAdapter(this, Records, listView));
	}
	
	// RebuildListCallback
	public void onRebuildList() {
		RebuildList();
	}
}
