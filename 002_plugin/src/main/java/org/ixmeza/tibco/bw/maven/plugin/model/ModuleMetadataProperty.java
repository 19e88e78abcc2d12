/*
 * Holds the settings of one module metadata property and renders them as a single "property"
 * element in the sca-prefixed namespace. Name, type and the two flags become plain attributes. The
 * id is qualified by the xmi prefix and simpleValue by the scaext prefix, with all three
 * namespaces taken from ModuleNamespace. Set the fields first, then call createElement.
 */
package org.ixmeza.tibco.bw.maven.plugin.model;

import org.jdom2.Element;

public class ModuleMetadataProperty {

	public static final String MOD_META_PROP_ELEMENT = "property";
	
	public static final String ID_ATTRIB = "id";
	public static final String NAME_ATTRIB = "name";
	public static final String TYPE_ATTRIB = "type";
	public static final String SIMPLE_VALUE_ATTRIB = "simpleValue";
	public static final String PUBLIC_ACCESS_ATTRIB = "publicAccess";
	public static final String SCALABLE_ATTRIB = "scalable";
	
	private String id;
	private String name;
	private String type;
	private String simpleValue;
	/**
	 * Both flags default to false until set, and createElement always writes them.
	 */
	private boolean publicAccess;
	private boolean scalable;

	public String getId() {
		return this.id;
	}
		
	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public String getType() {
		return this.type;
	}

	public void setType(String type) {
		this.type = type;
	}
	
	public String getSimpleValue() {
		return this.simpleValue;
	}

	public void setSimpleValue(String simpleValue) {
		this.simpleValue = simpleValue;
	}
	
	public boolean isPublicAccess() {
		return this.publicAccess;
	}

	public void setPublicAccess(boolean publicAccess) {
		this.publicAccess = publicAccess;
	}

	public boolean isScalable() {
		return this.scalable;
	}

	public void setScalable(boolean scalable) {
		this.scalable = scalable;
	}

	public ModuleMetadataProperty() {
		
	}

	public ModuleMetadataProperty(final String name) {
		this.name = name;
	}

	public Element createElement() {

		final Element eProperty = new Element(MOD_META_PROP_ELEMENT, ModuleNamespace.TIBCO_BW_MOD_META_PROPS_SCA);
		// Only id is namespace-qualified among the always-written attributes, so it is written
		// with the xmi prefix while name and type stay unprefixed.
		eProperty.setAttribute(ID_ATTRIB, this.getId(), ModuleNamespace.TIBCO_BW_MOD_META_PROPS_XMI);
		eProperty.setAttribute(NAME_ATTRIB, this.getName());
		eProperty.setAttribute(TYPE_ATTRIB, this.getType());
        // Null and empty both drop the attribute entirely, so a value of "" is never written as
        // simpleValue="".
        if (this.getSimpleValue() != null && !this.getSimpleValue().isEmpty()) {
            eProperty.setAttribute(SIMPLE_VALUE_ATTRIB, this.getSimpleValue(), ModuleNamespace.TIBCO_BW_MOD_META_PROPS_SCAEXT);
        }
		// String.valueOf turns the flags into "true" or "false", e.g. a default object gives
		// publicAccess="false" scalable="false".
		eProperty.setAttribute(PUBLIC_ACCESS_ATTRIB, String.valueOf(this.isPublicAccess()));
		eProperty.setAttribute(SCALABLE_ATTRIB, String.valueOf(this.isScalable()));

		return eProperty;
	
	}
	
}
