/*
 * Stand-in for ksoap2-android's PropertyInfo: name and value of one property of a SoapObject.
 */
package org.ksoap2.serialization;

public class PropertyInfo {
	public String name;
	public String namespace;
	public Object value;

	public String getName() {
		return name;
	}

	public void clear() {
		name = null;
		namespace = null;
		value = null;
	}
}
