// Stand-in for the Dropbox SDK's general failure (that SDK is not served by any registry).
package com.dropbox.client2.exception;

public class DropboxException extends Exception {
	public DropboxException(String message) {
		super(message);
	}
}
