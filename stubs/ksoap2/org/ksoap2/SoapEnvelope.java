// Replacement for the ksoap2 SOAP client, which no registry serves: the envelope's version constant and the parsed answer.
package org.ksoap2;

public class SoapEnvelope {

	// Only SOAP 1.1 is written, so the version is just a marker
	public static final int VER11 = 110;

	// The body's first element as parsed: a SoapObject, or a SoapFault
	public Object bodyIn;

	public SoapEnvelope(int version) {
	}
}
