// Small stand-in for the ksoap2 library's class of the same name (written from the app's callers):
// one named parameter of a SOAP request (name, type, value).
package org.ksoap2.serialization;

public class PropertyInfo {

	public String name;
	public Object type;
	public Object value;

	public void setName(String name) {
		this.name = name;
	}

	public void setType(Object type) {
		this.type = type;
	}

	public void setValue(Object value) {
		this.value = value;
	}
}
