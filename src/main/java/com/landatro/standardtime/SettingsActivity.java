package com.landatro.standardtime;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

/**
 * Edits the settings that the other screens read and nothing else writes. Each edit is saved at
 * once, as everywhere else in the app.
 */
public class SettingsActivity extends SherlockActivity implements UpdateRoundingOptionsCallback {

	// Setting names, each edited by the text box at the same index of SettingIds
	static final String[] SettingNames = { "STUsername", "STExportEmail", "QBExportEmail", "QBEmployee", "QBCompanyName",
		"QBCompanyNum", "STSyncUrl", "STSyncUsername", "STSyncPassword" };
	static final int[] SettingIds = { R.id.editSTUsername, R.id.editSTExportEmail, R.id.editQBExportEmail, R.id.editQBEmployee,
		R.id.editQBCompanyName, R.id.editQBCompanyNum, R.id.editSTSyncUrl, R.id.editSTSyncUsername, R.id.editSTSyncPassword };

	TextView txtRoundingOptions;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		Globals.Context = this;
		Globals.Activity = this;
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		for (int i = 0; i < SettingNames.length; i++) {
			final String sName = SettingNames[i];
			EditText edit = (EditText) findViewById(SettingIds[i]);
			// Filled before the watcher is added, so showing a value does not store it again.
			edit.setText(Globals.GetAppSetting(sName));
			edit.addTextChangedListener(new TextWatcher() {
				public void afterTextChanged(Editable s) {
				}
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					Globals.SetAppSetting(sName, s.toString());
				}
			});
		}

		CheckBox checkTrustAllCerts = (CheckBox) findViewById(R.id.checkSTSyncTrustAllCerts);
		checkTrustAllCerts.setChecked(Globals.GetAppSettingBoolean("STSyncTrustAllCerts"));
		checkTrustAllCerts.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Globals.SetAppSetting("STSyncTrustAllCerts", isChecked);
			}
		});

		txtRoundingOptions = (TextView) findViewById(R.id.txtRoundingOptions);
		updateRoundingOptionsText();
		Button btnRoundingOptions = (Button) findViewById(R.id.btnRoundingOptions);
		btnRoundingOptions.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Globals.openRoundingOptionsDialog(SettingsActivity.this);
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		Globals.Context = this;
		Globals.Activity = this;
	}

	public void updateRoundingOptionsText() {
		txtRoundingOptions.setText(Globals.getRoundingOptionsText());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Up opens Home, as on the other screens.
			startActivity(new Intent(this, HomeActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
