// Small stand-in for the ksoap2 library's class of the same name (written from the app's callers):
// posts the envelope to the service URL over HttpURLConnection (SOAP 1.1: text/xml, SOAPAction
// header) and lets the envelope read the reply. A refused connection surfaces as the
// java.net.ConnectException that HttpURLConnection throws.
package org.ksoap2.transport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class HttpTransportSE {

	/** Kept for the callers; this stand-in keeps no request/response dumps. */
	public boolean debug;

	private final String url;
	private final int timeout;
	private HttpURLConnection connection;

	public HttpTransportSE(String url, int timeout) {
		this.url = url;
		this.timeout = timeout;
	}

	public void call(String soapAction, SoapSerializationEnvelope envelope) throws IOException, XmlPullParserException {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);

		ByteArrayOutputStream pedido = new ByteArrayOutputStream();
		XmlSerializer s = factory.newSerializer();
		s.setOutput(pedido, "UTF-8");
		s.startDocument("UTF-8", null);
		envelope.write(s);
		s.endDocument();
		byte[] dados = pedido.toByteArray();

		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		connection = c;
		c.setConnectTimeout(timeout);
		c.setReadTimeout(timeout);
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
		c.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
		c.setFixedLengthStreamingMode(dados.length);
		try (OutputStream os = c.getOutputStream()) {
			os.write(dados);
		}

		int codigo = c.getResponseCode();
		// A SOAP Fault comes with status 500 and is read like any other reply.
		if (codigo != HttpURLConnection.HTTP_OK && codigo != HttpURLConnection.HTTP_INTERNAL_ERROR) {
			throw new IOException("HTTP " + codigo + " " + c.getResponseMessage());
		}
		try (InputStream in = codigo == HttpURLConnection.HTTP_OK ? c.getInputStream() : c.getErrorStream()) {
			XmlPullParser p = factory.newPullParser();
			p.setInput(in, null);
			envelope.parse(p);
		}
	}

	/** The connection of the last call. */
	public ServiceConnection getConnection() {
		final HttpURLConnection c = connection;
		return new ServiceConnection() {
			public void disconnect() {
				c.disconnect();
			}
		};
	}
}
