// Replacement for the ksoap2 SOAP client, which no registry serves: posts the envelope's request over HTTP and reads the answer.
package org.ksoap2.transport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapSerializationEnvelope;

public class HttpTransportSE {

	// When set, the answer's text is kept in responseDump
	public boolean debug;
	public String responseDump;

	private final String url;

	public HttpTransportSE(String url) {
		this.url = url;
	}

	public void call(String soapAction, SoapSerializationEnvelope envelope) throws IOException {
		byte[] request = envelope.writeRequest();
		envelope.bodyIn = null;
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setRequestMethod("POST");
			// A redirect is reported, not followed: Sync explains a 302 to the user
			conn.setInstanceFollowRedirects(false);
			conn.setDoOutput(true);
			conn.setFixedLengthStreamingMode(request.length);
			conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			conn.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
			OutputStream out = conn.getOutputStream();
			out.write(request);
			out.close();

			int status = conn.getResponseCode();
			InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
			byte[] answer = in == null ? new byte[0] : readAll(in);
			if (debug)
				responseDump = new String(answer, StandardCharsets.UTF_8);

			if (status != HttpURLConnection.HTTP_OK) {
				// .NET sends a fault with status 500; anything else is an HTTP error
				if (status == HttpURLConnection.HTTP_INTERNAL_ERROR) {
					try {
						envelope.readResponse(answer);
					} catch (IOException e) {
						envelope.bodyIn = null;
					}
					if (envelope.bodyIn instanceof SoapFault)
						throw (SoapFault) envelope.bodyIn;
					envelope.bodyIn = null;
				}
				throw new IOException("HTTP request failed, HTTP status: " + status + ". reason: " + conn.getResponseMessage());
			}
			envelope.readResponse(answer);
			if (envelope.bodyIn instanceof SoapFault)
				throw (SoapFault) envelope.bodyIn;
		} finally {
			conn.disconnect();
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		try {
			while ((n = in.read(buffer)) > 0)
				bytes.write(buffer, 0, n);
		} finally {
			in.close();
		}
		return bytes.toByteArray();
	}
}
