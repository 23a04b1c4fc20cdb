// Replacement for the ksoap2 SOAP client, which no registry serves: an answer element that holds only text.
package org.ksoap2.serialization;

public class SoapPrimitive {

	final String namespace;
	final String name;
	final String value;

	SoapPrimitive(String namespace, String name, String value) {
		this.namespace = namespace;
		this.name = name;
		this.value = value;
	}

	// Callers read the value through toString
	@Override
	public String toString() {
		return value;
	}
}
