// Stand-in for the Dropbox SDK's sign-in session (Dropbox is a sign-in service, and that SDK is not served by any
// registry): signing in needs no account; it marks the session signed in with a token of its own.
package com.dropbox.client2.android;

import android.content.Context;

import com.dropbox.client2.session.AppKeyPair;

import java.util.UUID;

public class AndroidAuthSession {
	AppKeyPair appKeys;
	String sAccessToken = null;
	boolean bAuthenticated = false;

	public AndroidAuthSession(AppKeyPair appKeys) {
		this.appKeys = appKeys;
	}

	/**
	 * The real SDK opens a sign-in screen and returns to the caller's onResume; here the sign-in
	 * succeeds at once, and the caller's onResume finishes it as before.
	 */
	public void startOAuth2Authentication(Context context) {
		sAccessToken = UUID.randomUUID().toString();
		bAuthenticated = true;
	}

	public boolean authenticationSuccessful() {
		return bAuthenticated;
	}

	public void finishAuthentication() {
		bAuthenticated = false;
	}

	public String getOAuth2AccessToken() {
		return sAccessToken;
	}

	public void setOAuth2AccessToken(String sToken) {
		sAccessToken = sToken;
	}
}
