// Stand-in for the Dropbox SDK's "not signed in" failure (that SDK is not served by any registry).
package com.dropbox.client2.exception;

public class DropboxUnlinkedException extends DropboxException {
	public DropboxUnlinkedException(String message) {
		super(message);
	}
}
