package com.landatro.standardtime;

// Define interface used by Callback function to Rebuild List
interface RebuildListCallback {
	/**
	 * Asks the implementing screen to rebuild its entire list.
	 */
	public void onRebuildList();
}
