/*
 * Holds one global variable's settings and renders them as a globalVariable element with six child
 * elements. The children appear in a fixed order: name, value, deploymentSettable,
 * serviceSettable, type and isOverride. Every element is placed in the unprefixed namespace
 * TIBCO_BW_MOD_PROPS, so it carries no prefix in the output. Callers fill the fields through the
 * setters or the name constructor, then call createElement for a detached element to append under
 * a globalVariables parent.
 */
package org.ixmeza.tibco.bw.maven.plugin.model;

import org.jdom2.Element;

public class ModuleProperty {

    /**
     * The root name sits beside the element names so code that builds the container can use it;
     * createElement itself never uses it.
     */
    public static final String MOD_PROP_ROOT_ELEMENT = "globalVariables";
    public static final String MOD_PROP_ELEMENT = "globalVariable";

    public static final String NAME_ELEMENT = "name";
    public static final String VALUE_ELEMENT = "value";
    public static final String DEPLOYMENT_SETTABLE_ELEMENT = "deploymentSettable";
    public static final String SERVICE_SETTABLE_ELEMENT = "serviceSettable";
    public static final String TYPE_ELEMENT = "type";
    public static final String IS_OVERRIDE_ELEMENT = "isOverride";

    private String name;
    private String value;
    private boolean deploymentSettable;
    private boolean serviceSettable;
    private String type;
    /**
     * The accessors are isOverride() and setOverride(), not getIsOverride().
     */
    private boolean isOverride;

    public String getName() {
        return this.name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getValue() {
        // A missing value reads as "", so the value child is written with empty text rather than
        // skipped.
        return (this.value != null ? this.value : "");
    }

    public void setValue(final String value) {
        this.value = value;
    }

    public boolean isDeploymentSettable() {
        return this.deploymentSettable;
    }

    public void setDeploymentSettable(boolean deploymentSettable) {
        this.deploymentSettable = deploymentSettable;
    }

    public boolean isServiceSettable() {
        return this.serviceSettable;
    }

    public void setServiceSettable(boolean serviceSettable) {
        this.serviceSettable = serviceSettable;
    }

    public String getType() {
        return this.type;
    }

    public void setType(final String type) {
        this.type = type;
    }

    public boolean isOverride() {
        return this.isOverride;
    }

    public void setOverride(boolean isOverride) {
        this.isOverride = isOverride;
    }


    public ModuleProperty() {

    }

    public ModuleProperty(final String name) {
        this.name = name;
    }

    /**
     * A new element tree is built per call, and nothing is cached on the object.
     */
    public Element createElement() {

        final Element eName = new Element(NAME_ELEMENT, ModuleNamespace.TIBCO_BW_MOD_PROPS);
        eName.setText(this.getName());

        final Element eValue = new Element(VALUE_ELEMENT, ModuleNamespace.TIBCO_BW_MOD_PROPS);
        eValue.setText(this.getValue());

        final Element eDeploymentSettable = new Element(DEPLOYMENT_SETTABLE_ELEMENT, ModuleNamespace.TIBCO_BW_MOD_PROPS);
        // Boolean fields are written as the text "true" or "false", defaulting to "false" when
        // never set.
        eDeploymentSettable.setText(String.valueOf(this.isDeploymentSettable()));

        final Element eServiceSettable = new Element(SERVICE_SETTABLE_ELEMENT, ModuleNamespace.TIBCO_BW_MOD_PROPS);
        eServiceSettable.setText(String.valueOf(this.isServiceSettable()));

        final Element eType = new Element(TYPE_ELEMENT, ModuleNamespace.TIBCO_BW_MOD_PROPS);
        eType.setText(this.getType());

        final Element eIsOverride = new Element(IS_OVERRIDE_ELEMENT, ModuleNamespace.TIBCO_BW_MOD_PROPS);
        eIsOverride.setText(String.valueOf(this.isOverride()));

        // The children are attached in this order, and that call order fixes their order in the
        // written document.
        final Element eGlobalVar = new Element(MOD_PROP_ELEMENT, ModuleNamespace.TIBCO_BW_MOD_PROPS);
        eGlobalVar.addContent(eName);
        eGlobalVar.addContent(eValue);
        eGlobalVar.addContent(eDeploymentSettable);
        eGlobalVar.addContent(eServiceSettable);
        eGlobalVar.addContent(eType);
        eGlobalVar.addContent(eIsOverride);

        return eGlobalVar;

    }

}
