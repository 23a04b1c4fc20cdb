// Replacement for the ksoap2 SOAP client, which no registry serves: writes the SOAP 1.1 request and parses the answer.
package org.ksoap2.serialization;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SoapSerializationEnvelope extends SoapEnvelope {

	private static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
	private static final String XSI_NS = "http://www.w3.org/2001/XMLSchema-instance";

	// .NET services expect the parameters in the method's namespace
	public boolean dotNet;

	private SoapObject request;

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	public void setOutputSoapObject(SoapObject request) {
		this.request = request;
	}

	// The answer's first value: a SoapObject when it has child elements, else a SoapPrimitive
	public Object getResponse() throws SoapFault {
		if (bodyIn instanceof SoapFault)
			throw (SoapFault) bodyIn;
		SoapObject body = (SoapObject) bodyIn;
		if (body == null || body.getPropertyCount() == 0)
			return null;
		Object value = body.getProperty(0);
		// A single value that came back empty is an empty string, not an object
		if (value instanceof SoapObject && ((SoapObject) value).getPropertyCount() == 0)
			return new SoapPrimitive(((SoapObject) value).namespace, body.names.get(0), "");
		return value;
	}

	// Used by HttpTransportSE: the request as UTF-8 XML
	public byte[] writeRequest() {
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		sb.append("<soap:Envelope xmlns:soap=\"").append(SOAP_NS).append("\" xmlns:xsi=\"").append(XSI_NS).append("\">");
		sb.append("<soap:Body>");
		writeObject(sb, request.name, request, null);
		sb.append("</soap:Body></soap:Envelope>");
		return sb.toString().getBytes(StandardCharsets.UTF_8);
	}

	private void writeObject(StringBuilder sb, String tag, SoapObject o, String parentNs) {
		String ns = o.namespace == null ? "" : o.namespace;
		if (dotNet) {
			// A default namespace: the children inherit it
			sb.append('<').append(tag);
			if (!ns.equals(parentNs))
				sb.append(" xmlns=\"").append(escape(ns)).append('"');
			sb.append('>');
		} else {
			// A prefix: only this element is qualified, its children are not
			tag = "n0:" + tag;
			sb.append('<').append(tag).append(" xmlns:n0=\"").append(escape(ns)).append("\">");
		}
		for (int i = 0; i < o.names.size(); i++) {
			String name = o.names.get(i);
			Object value = o.values.get(i);
			if (value instanceof SoapObject)
				writeObject(sb, name, (SoapObject) value, dotNet ? ns : "");
			else if (value == null)
				sb.append('<').append(name).append(" xsi:nil=\"true\" />");
			else
				sb.append('<').append(name).append('>').append(escape(value.toString())).append("</").append(name).append('>');
		}
		sb.append("</").append(tag).append('>');
	}

	private static String escape(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			// Kept as a reference, else the parser turns it into \n
			case '\r': sb.append("&#13;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	// Used by HttpTransportSE: sets bodyIn from the answer's XML
	public void readResponse(byte[] xml) throws IOException {
		Element first;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(new ByteArrayInputStream(xml));
			Element body = firstElement(doc.getDocumentElement(), "Body");
			first = body == null ? null : firstElement(body, null);
		} catch (Exception e) {
			throw new IOException("Unreadable SOAP answer: " + e.getMessage(), e);
		}
		if (first == null)
			throw new IOException("SOAP answer without a body element");
		if ("Fault".equals(first.getLocalName())) {
			Element faultstring = firstElement(first, "faultstring");
			bodyIn = new SoapFault(faultstring == null ? "SOAP fault" : faultstring.getTextContent());
		} else
			bodyIn = toObject(first, first.getLocalName());
	}

	private static SoapObject toObject(Element e, String name) {
		SoapObject o = new SoapObject(e.getNamespaceURI(), name);
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				o.addProperty(n.getLocalName(), toValue((Element) n));
		return o;
	}

	// The answer carries no types: elements with children are objects, text is a primitive,
	// and an empty element is an empty object
	private static Object toValue(Element e) {
		if (firstElement(e, null) != null)
			return toObject(e, "anyType");
		String text = e.getTextContent();
		if (text.length() > 0)
			return new SoapPrimitive(e.getNamespaceURI(), e.getLocalName(), text);
		return new SoapObject(e.getNamespaceURI(), "anyType");
	}

	// The first child element, with the given local name when one is given
	private static Element firstElement(Element parent, String localName) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && (localName == null || localName.equals(n.getLocalName())))
				return (Element) n;
		return null;
	}
}
