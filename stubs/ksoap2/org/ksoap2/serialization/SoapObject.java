// Small stand-in for the ksoap2 library's class of the same name (written from the app's callers):
// the request body, one element named after the method in the given namespace, holding the
// properties in the order they were added.
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject {

	public final String namespace;
	public final String name;
	public final List<PropertyInfo> properties = new ArrayList<PropertyInfo>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public void addProperty(PropertyInfo pi) {
		properties.add(pi);
	}
}
