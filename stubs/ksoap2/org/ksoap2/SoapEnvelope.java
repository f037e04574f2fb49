// Small stand-in for the ksoap2 library's class of the same name (written from the app's callers):
// the SOAP version constant and the XML namespaces a SOAP 1.1 envelope uses.
package org.ksoap2;

public class SoapEnvelope {

	public static final int VER11 = 110;

	/** SOAP 1.1 envelope namespace. */
	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	/** XML Schema instance namespace (for i:nil). */
	public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
	/** XML Schema namespace (type names used by the marshals' mappings). */
	public static final String XSD = "http://www.w3.org/2001/XMLSchema";

	public final int version;
	public final String env = ENV;
	public final String xsi = XSI;
	public final String xsd = XSD;

	public SoapEnvelope(int version) {
		this.version = version;
	}
}
