/*
 * Stand-in for ksoap2-android's SoapEnvelope (not served by any registry): holds the outgoing
 * SoapObject (bodyOut) and the parsed answer (bodyIn), writes the SOAP request and reads the
 * response. Elements with child elements become SoapObjects, text leaves SoapPrimitives and
 * empty leaves empty SoapObjects named "anyType" (their toString is "anyType{}").
 */
package org.ksoap2;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import android.util.Xml;

public class SoapEnvelope {
	public static final int VER10 = 100;
	public static final int VER11 = 110;
	public static final int VER12 = 120;

	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	/**
	 * These XSD and XSI values are the 1999 schema namespaces and are always written in this stub;
	 * ksoap2 uses those only for VER10 and otherwise the 2001 ones.
	 */
	public static final String XSD = "http://www.w3.org/1999/XMLSchema";
	public static final String XSI = "http://www.w3.org/1999/XMLSchema-instance";

	public int version;
	public String encodingStyle;
	public Object bodyOut;
	public Object bodyIn;

	/**
	 * The version is only stored in this stub, and the request always uses the SOAP 1.1 envelope
	 * namespace; ksoap2 switches to the SOAP 1.2 namespace for VER12.
	 */
	public SoapEnvelope(int version) {
		this.version = version;
	}

	/** The request document, UTF-8. */
	public byte[] createRequestData() {
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		sb.append("<v:Envelope xmlns:i=\"").append(XSI).append("\" xmlns:d=\"").append(XSD)
				.append("\" xmlns:v=\"").append(ENV).append("\"><v:Header /><v:Body>");
		if (bodyOut instanceof SoapObject) {
			SoapObject so = (SoapObject) bodyOut;
			sb.append("<n0:").append(so.getName()).append(" xmlns:n0=\"")
					.append(escape(so.getNamespace())).append("\">");
			writeProperties(sb, so);
			sb.append("</n0:").append(so.getName()).append(">");
		}
		sb.append("</v:Body></v:Envelope>");
		return sb.toString().getBytes(Charset.forName("UTF-8"));
	}

	private void writeProperties(StringBuilder sb, SoapObject so) {
		for (int i = 0; i < so.getPropertyCount(); i++) {
			String name = so.getPropertyName(i);
			Object value = so.getProperty(i);
			if (value == null) {
				sb.append('<').append(name).append(" i:null=\"true\" />");
			} else if (value instanceof SoapObject) {
				sb.append('<').append(name).append('>');
				writeProperties(sb, (SoapObject) value);
				sb.append("</").append(name).append('>');
			} else {
				sb.append('<').append(name).append(" i:type=\"d:").append(xsdType(value)).append("\">")
						.append(escape(value.toString())).append("</").append(name).append('>');
			}
		}
	}

	private static String xsdType(Object value) {
		if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
			return "int";
		} else if (value instanceof Long) {
			return "long";
		} else if (value instanceof Boolean) {
			return "boolean";
		} else if (value instanceof Double || value instanceof Float) {
			return "double";
		}
		return "string";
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
			case '\r': sb.append("&#13;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/** Reads the response: bodyIn becomes the first element of the Body (a SoapFault for a Fault). */
	public void parseResponse(InputStream in) throws IOException, XmlPullParserException {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(in, null);
		int type = parser.next();
		while (type != XmlPullParser.END_DOCUMENT
				&& !(type == XmlPullParser.START_TAG && "Body".equals(parser.getName()))) {
			type = parser.next();
		}
		if (type == XmlPullParser.END_DOCUMENT) {
			throw new XmlPullParserException("no SOAP Body in the response");
		}
		type = parser.nextTag();
		if (type != XmlPullParser.START_TAG) {
			bodyIn = null;
			return;
		}
		String bodyName = parser.getName();
		Object body = readElement(parser);
		// A Fault keeps only faultcode and faultstring in this stub; ksoap2's SoapFault also reads
		// faultactor and detail.
		if ("Fault".equals(bodyName) && body instanceof SoapObject) {
			SoapObject f = (SoapObject) body;
			bodyIn = new SoapFault(text(f.getProperty("faultcode")), text(f.getProperty("faultstring")));
		} else {
			bodyIn = body;
		}
	}

	private static String text(Object o) {
		return o == null ? null : o.toString();
	}

	/** Parser on a START_TAG; returns with the parser on the matching END_TAG. */
	private static Object readElement(XmlPullParser parser) throws IOException, XmlPullParserException {
		String ns = parser.getNamespace();
		String name = parser.getName();
		SoapObject obj = null;
		StringBuilder text = new StringBuilder();
		int type;
		while ((type = parser.next()) != XmlPullParser.END_TAG) {
			if (type == XmlPullParser.START_TAG) {
				if (obj == null) {
					obj = new SoapObject(ns, name);
				}
				String childName = parser.getName();
				obj.addProperty(childName, readElement(parser));
			} else if (type == XmlPullParser.TEXT) {
				text.append(parser.getText());
			} else if (type == XmlPullParser.END_DOCUMENT) {
				throw new XmlPullParserException("unexpected end of the response");
			}
		}
		if (obj != null) {
			return obj;
		}
		if (text.length() == 0) {
			return new SoapObject(ns, "anyType");
		}
		return new SoapPrimitive(ns, name, text.toString());
	}
}
