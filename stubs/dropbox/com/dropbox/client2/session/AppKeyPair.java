// Stand-in for the Dropbox SDK's app key pair (that SDK is not served by any registry): it only holds the key and secret.
package com.dropbox.client2.session;

public class AppKeyPair {
	public final String key;
	public final String secret;

	public AppKeyPair(String key, String secret) {
		this.key = key;
		this.secret = secret;
	}
}
