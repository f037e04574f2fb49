// Small stand-in for the kobjects library's Base64 class used with ksoap2 (written from the app's
// callers): hands on to java.util.Base64; decoding tolerates line breaks (MIME decoder).
package org.kobjects.base64;

public class Base64 {

	public static byte[] decode(String s) {
		return java.util.Base64.getMimeDecoder().decode(s);
	}

	public static String encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}
}
