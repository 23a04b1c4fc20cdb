// Replacement for the ksoap2 SOAP client, which no registry serves: a fault answer, with its faultstring as the message.
package org.ksoap2;

import java.io.IOException;

// An IOException so callers that catch I/O errors also see faults
public class SoapFault extends IOException {

	private static final long serialVersionUID = 1L;

	public SoapFault(String faultstring) {
		super(faultstring);
	}
}
