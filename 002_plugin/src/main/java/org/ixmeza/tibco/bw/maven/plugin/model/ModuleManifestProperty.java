/*
 * Models one manifest property as a single string and turns it into an unqualified "property"
 * element whose text is that string. Callers set the string, then call createElement to get a
 * detached element they can attach under a parent.
 */
package org.ixmeza.tibco.bw.maven.plugin.model;

import org.jdom2.Element;

public class ModuleManifestProperty {

	public static final String MOD_MANIFEST_PROP_ROOT_ELEMENT = "properties";
	public static final String MOD_MANIFEST_PROP_ELEMENT = "property";
	
	private String property;
	
	public String getProperty() {
		return property;
	}

	public void setProperty(String property) {
		this.property = property;
	}

	public ModuleManifestProperty() {
		
	}

	public ModuleManifestProperty(final String property) {
		this.property = property;
	}
	
	/**
	 * Builds a new element on each call, so the same object can be written into several documents
	 * without sharing nodes.
	 */
	public Element createElement() {

		final Element eProperty = new Element(MOD_MANIFEST_PROP_ELEMENT);
		eProperty.setText(this.getProperty());

		return eProperty;
		
	}
	
}
