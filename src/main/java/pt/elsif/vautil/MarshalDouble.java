/*
 * Adds a ksoap2 Marshal that maps xsd:double in the XML Schema namespace to java.lang.Double.
 * register installs the mapping on an envelope, readInstance parses the element text with
 * Double.parseDouble, and writeInstance writes the value's toString. The mapping applies only to
 * envelopes on which register has been called.
 */
package pt.elsif.vautil;

import org.ksoap2.serialization.Marshal;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;

/**
 * Lets a SOAP envelope carry Double values as xsd:double: written as text, read with
 * Double.parseDouble.
 */
public class MarshalDouble implements Marshal {

	public Object readInstance(XmlPullParser parser, String namespace, String name, PropertyInfo expected)
			throws IOException, XmlPullParserException {
		return Double.parseDouble(parser.nextText());
	}

	public void writeInstance(XmlSerializer writer, Object instance) throws IOException {
		writer.text(instance.toString());
	}

	public void register(SoapSerializationEnvelope cm) {
		cm.addMapping("http://www.w3.org/2001/XMLSchema", "double", Double.class, this);
	}
}
