/*
 * Shows the installed app's version on the about screen and opens a link, taken from a string
 * resource, when the image button is tapped. onCreate also stores this activity in Globals.Context
 * and Globals.Activity for other classes to use. The action bar's up button and the settings menu
 * item start the home and settings activities.
 */
package com.landatro.standardtime;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

public class AboutActivity extends SherlockActivity {

	TextView txtVersionNum;
	ImageButton btnYouTube;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
    	Globals.Context = this;
		Globals.Activity = this;
        
		// The up arrow enabled here is handled by the android.R.id.home case in
		// onOptionsItemSelected, which starts HomeActivity.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
    	String sVersionName;
    	String sVersion;
    	// Stays empty if the package lookup fails, so the version label is left blank.
    	sVersion = "";
    	try {
    		sVersionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;  
			sVersion = String.format(getString(R.string.version_fmt),sVersionName);
		} catch (PackageManager.NameNotFoundException e) {
		}
    	
    	txtVersionNum = (TextView) findViewById(R.id.txtVersionNum);
    	btnYouTube = (ImageButton) findViewById(R.id.btnYouTube);
    	
    	txtVersionNum.setText(sVersion);
        
		btnYouTube.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				// CATEGORY_BROWSABLE lets a browser or other link handler open the URI.
				intent.addCategory(Intent.CATEGORY_BROWSABLE);
				intent.setData(Uri.parse(getString(R.string.youtube)));
				startActivity(intent);
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getSupportMenuInflater().inflate(R.menu.about, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			Intent IntentHome = new Intent(this, HomeActivity.class);
			startActivity(IntentHome);
			break;
		case R.id.action_settings:
			Intent IntentSettings = new Intent(this, SettingsActivity.class);
			startActivity(IntentSettings);
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		// Reached only for the two handled items; any other item goes to the superclass.
		return true;
	}
}
