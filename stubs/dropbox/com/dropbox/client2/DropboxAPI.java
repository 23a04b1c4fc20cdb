// Stand-in for the Dropbox SDK's storage calls (Dropbox is a sign-in and storage service, and that SDK is not served
// by any registry): an upload writes the bytes into a local folder that stands for the account's app folder, the
// system property dropbox.folder, by default target/dropbox.
package com.dropbox.client2;

import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxUnlinkedException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DropboxAPI<SESS_T extends AndroidAuthSession> {
	SESS_T session;

	public DropboxAPI(SESS_T session) {
		this.session = session;
	}

	public SESS_T getSession() {
		return session;
	}

	/**
	 * Writes length bytes of the stream to the path inside the app folder, replacing any file
	 * there. The listener is not used.
	 */
	public void putFileOverwrite(String sPath, InputStream is, long length, Object listener) throws DropboxException {
		String sToken = session.getOAuth2AccessToken();
		if (sToken == null || sToken.length() == 0)
			throw new DropboxUnlinkedException("Not signed in to Dropbox");
		File file = new File(System.getProperty("dropbox.folder", "target/dropbox"), sPath);
		file.getParentFile().mkdirs();
		try {
			OutputStream os = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				long lLeft = length;
				int n;
				while (lLeft > 0 && (n = is.read(buffer, 0, (int) Math.min(buffer.length, lLeft))) > 0) {
					os.write(buffer, 0, n);
					lLeft -= n;
				}
			} finally {
				os.close();
			}
		} catch (IOException e) {
			throw new DropboxException(e.getMessage());
		}
	}
}
