/*
 * Package-private interface with one no-argument method that implementers provide for other code
 * to call.
 */
package com.landatro.standardtime;

interface UpdateRoundingOptionsCallback {
	public void updateRoundingOptionsText();
}
