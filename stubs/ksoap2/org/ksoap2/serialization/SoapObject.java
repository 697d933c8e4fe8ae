/*
 * Stand-in for ksoap2-android's SoapObject: a named element holding ordered named properties
 * (request parameters, or the child elements of an answer).
 */
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject {
	private final String namespace;
	private final String name;
	private final List<String> names = new ArrayList<String>();
	private final List<Object> values = new ArrayList<Object>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public String getNamespace() {
		return namespace;
	}

	public String getName() {
		return name;
	}

	public SoapObject addProperty(String name, Object value) {
		names.add(name);
		values.add(value);
		return this;
	}

	public int getPropertyCount() {
		return values.size();
	}

	public Object getProperty(int index) {
		return values.get(index);
	}

	/** The first property of that name, or null. */
	public Object getProperty(String name) {
		// A missing name gives null in this stub, unlike ksoap2-android's SoapObject, which throws
		// a RuntimeException for an unknown property name.
		int i = names.indexOf(name);
		return i < 0 ? null : values.get(i);
	}

	public String getPropertyName(int index) {
		return names.get(index);
	}

	public String getPropertyAsString(int index) {
		Object value = values.get(index);
		return value == null ? null : value.toString();
	}

	public void getPropertyInfo(int index, PropertyInfo info) {
		info.name = names.get(index);
		info.namespace = namespace;
		info.value = values.get(index);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(name).append('{');
		for (int i = 0; i < values.size(); i++) {
			sb.append(names.get(i)).append('=').append(values.get(i)).append("; ");
		}
		return sb.append('}').toString();
	}
}
