// Small stand-in for the ksoap2 library's class of the same name (written from the app's callers):
// writes the request (one element named after the method, one child element per property, in the
// order added) into a SOAP 1.1 envelope and reads the reply, keeping the text of the result element
// (<MethodResponse><MethodResult>text</MethodResult></MethodResponse>) for getResponse(). A SOAP
// Fault in the reply becomes an IOException carrying the fault string.
package org.ksoap2.serialization;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SoapSerializationEnvelope extends SoapEnvelope {

	/** The parameters are written in the method's namespace, as .NET services expect. */
	public boolean dotNet;
	/** No type attributes are ever written, so every request already has implicit types. */
	public boolean implicitTypes;

	private SoapObject bodyOut;
	private Object response;
	private final Map<Class<?>, Marshal> marshals = new HashMap<Class<?>, Marshal>();

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	public void setOutputSoapObject(SoapObject soapObject) {
		bodyOut = soapObject;
	}

	/** Values of the class clazz are written through marshal (namespace and name are the type's, kept by the caller only). */
	public void addMapping(String namespace, String name, Class<?> clazz, Marshal marshal) {
		marshals.put(clazz, marshal);
	}

	/** The text of the reply's result element (null when the reply has none). */
	public Object getResponse() {
		return response;
	}

	public void write(XmlSerializer s) throws IOException {
		s.setPrefix("i", xsi);
		s.setPrefix("d", xsd);
		s.setPrefix("v", env);
		s.startTag(env, "Envelope");
		s.startTag(env, "Body");
		String ns = "";
		if (dotNet) {
			s.setPrefix("", bodyOut.namespace);
			ns = bodyOut.namespace;
		}
		s.startTag(bodyOut.namespace, bodyOut.name);
		for (PropertyInfo pi : bodyOut.properties) {
			s.startTag(ns, pi.name);
			Object v = pi.value;
			Marshal m = v == null ? null : marshals.get(v.getClass());
			if (v == null) {
				s.attribute(xsi, "nil", "true");
			} else if (m != null) {
				m.writeInstance(s, v);
			} else if (v instanceof String || v instanceof Number || v instanceof Boolean) {
				s.text(v.toString());
			} else {
				throw new RuntimeException("Cannot serialize: " + v.getClass().getName());
			}
			s.endTag(ns, pi.name);
		}
		s.endTag(bodyOut.namespace, bodyOut.name);
		s.endTag(env, "Body");
		s.endTag(env, "Envelope");
	}

	public void parse(XmlPullParser p) throws IOException, XmlPullParserException {
		response = null;
		int t = p.next();
		while (t != XmlPullParser.END_DOCUMENT
				&& !(t == XmlPullParser.START_TAG && "Body".equals(p.getName()) && env.equals(p.getNamespace()))) {
			t = p.next();
		}
		if (t == XmlPullParser.END_DOCUMENT) {
			throw new XmlPullParserException("Resposta SOAP sem Body");
		}
		if (p.nextTag() != XmlPullParser.START_TAG) {
			return;
		}
		if ("Fault".equals(p.getName()) && env.equals(p.getNamespace())) {
			String faultstring = null;
			while (p.nextTag() == XmlPullParser.START_TAG) {
				if ("faultstring".equals(p.getName())) {
					faultstring = p.nextText();
				} else {
					saltaElemento(p);
				}
			}
			throw new IOException(faultstring);
		}
		// p is on <MethodResponse>; its first child is <MethodResult>
		if (p.nextTag() == XmlPullParser.START_TAG && !"true".equals(p.getAttributeValue(xsi, "nil"))) {
			response = p.nextText();
		}
	}

	private static void saltaElemento(XmlPullParser p) throws IOException, XmlPullParserException {
		int nivel = 1;
		while (nivel > 0) {
			int t = p.next();
			if (t == XmlPullParser.START_TAG) {
				nivel++;
			} else if (t == XmlPullParser.END_TAG) {
				nivel--;
			}
		}
	}
}
