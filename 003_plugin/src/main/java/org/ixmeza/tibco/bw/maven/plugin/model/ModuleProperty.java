package org.ixmeza.tibco.bw.maven.plugin.model;

import org.jdom2.Element;

/**
 * Represents a TIBCO BW module property. Each member is a child element of the
 * global variable XML element.
 */
public class ModuleProperty {

    /**
     * TIBCO BW module profile document root element XML name.
     */
    public static final String DOC_ROOT_ELEMENT = "repository";
    
    /**
     * TIBCO BW module property root element XML name.
     */
    public static final String MOD_PROP_ROOT_ELEMENT = "globalVariables";

    /**
     * TIBCO BW module property element XML name.
     */
    public static final String MOD_PROP_ELEMENT = "globalVariable";

    /**
     * TIBCO BW module property name element XML name.
     */
    public static final String NAME_ELEMENT = "name";

    /**
     * TIBCO BW module property value element XML name.
     */
    public static final String VALUE_ELEMENT = "value";

    /**
     * TIBCO BW module property deployment settable element XML name.
     */
    public static final String DEPLOYMENT_SETTABLE_ELEMENT = "deploymentSettable";

    /**
     * TIBCO BW module property service settable element XML name.
     */
    public static final String SERVICE_SETTABLE_ELEMENT = "serviceSettable";

    /**
     * TIBCO BW module property type element XML name.
     */
    public static final String TYPE_ELEMENT = "type";

    /**
     * TIBCO BW module property override element XML name.
     */
    public static final String IS_OVERRIDE_ELEMENT = "isOverride";

    /**
     * These defaults apply when an element is absent from the source: null strings and false
     * flags.
     */
    private String name;
    private String value;
    private boolean deploymentSettable;
    private boolean serviceSettable;
    private String type;
    private boolean isOverride;

    /**
     * Get module property name.
     * 
     * @return name
     */
    public String getName() {
        return name;
    }

    /**
     * Set module property name.
     * 
     * @param name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Get module property value.
     * 
     * @return value
     */
    public String getValue(){
        // Never returns null, so a missing or whitespace-only value is written as an empty value
        // element.
        return value != null ? value : "";
    }

    /**
     * Set module property value.
     * 
     * @param value
     */
    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Is module property deployment settable? True or false.
     * 
     * @return true or false
     */
    public boolean isDeploymentSettable() {
        return deploymentSettable;
    }

    /**
     * Set module property type to deployment settable? True or false.
     * 
     * @param deploymentSettable
     */
    public void setDeploymentSettable(boolean deploymentSettable) {
        this.deploymentSettable = deploymentSettable;
    }

    /**
     * Is module property service settable? True or false.
     * 
     * @return true or false
     */
    public boolean isServiceSettable() {
        return serviceSettable;
    }

    /**
     * Set module property type to service settable? True or false.
     * 
     * @param serviceSettable
     */
    public void setServiceSettable(boolean serviceSettable) {
        this.serviceSettable = serviceSettable;
    }

    /**
     * Get module property type.
     * 
     * @return type
     */
    public String getType() {
        return type;
    }

    /**
     * Set module property type.
     * 
     * @param type
     */
    public void setType(String type) {
        this.type = type;
    }

    /**
     * Is module property isOverride? True or false.
     * 
     * @return true or false
     */
    public boolean isOverride() {
        return isOverride;
    }

    /**
     * Set module property type to isOverride? True or false.
     * 
     * @param isOverride
     */
    public void setOverride(boolean isOverride) {
        this.isOverride = isOverride;
    }
    
    /**
     * Create an empty {@link ModuleProperty} object.
     */
    public ModuleProperty(){}
    
    /**
     * Create {@link ModuleProperty} object.
     * 
     * @param name property name
     */
    public ModuleProperty(String name){
        
        // All other fields keep their defaults until set.
        this.name = name;
    }
    
    /**
     * Create {@link Element} object from {@link ModuleProperty} to write to
     * profile template file.
     * 
     * @return Created {@link Element} object
     */
    public Element createElement() {

        // Every child is created in the module properties namespace, matching the globalVariables
        // parent it is added to.
        Element eName = new Element(NAME_ELEMENT, ModuleNamespace.TIBCO_BW_MOD_PROPS);
        eName.setText(getName());

        Element eValue = new Element(VALUE_ELEMENT, ModuleNamespace.TIBCO_BW_MOD_PROPS);
        eValue.setText(getValue());

        Element eDeploymentSettable = new Element(DEPLOYMENT_SETTABLE_ELEMENT, ModuleNamespace.TIBCO_BW_MOD_PROPS);
        // Flags are written as "true" or "false" text, the same form that Boolean.valueOf reads
        // back when parsing.
        eDeploymentSettable.setText(String.valueOf(isDeploymentSettable()));

        Element eServiceSettable = new Element(SERVICE_SETTABLE_ELEMENT, ModuleNamespace.TIBCO_BW_MOD_PROPS);
        eServiceSettable.setText(String.valueOf(isServiceSettable()));

        Element eType = new Element(TYPE_ELEMENT, ModuleNamespace.TIBCO_BW_MOD_PROPS);
        // getType() is null when the source profile had no type text.
        eType.setText(getType());

        Element eIsOverride = new Element(IS_OVERRIDE_ELEMENT, ModuleNamespace.TIBCO_BW_MOD_PROPS);
        eIsOverride.setText(String.valueOf(isOverride()));

        Element eGlobalVar = new Element(MOD_PROP_ELEMENT, ModuleNamespace.TIBCO_BW_MOD_PROPS);
        // Children are added in a fixed order (name, value, deploymentSettable, serviceSettable,
        // type, isOverride), whatever their order was in the source profile.
        eGlobalVar.addContent(eName);
        eGlobalVar.addContent(eValue);
        eGlobalVar.addContent(eDeploymentSettable);
        eGlobalVar.addContent(eServiceSettable);
        eGlobalVar.addContent(eType);
        eGlobalVar.addContent(eIsOverride);

        return eGlobalVar;
    }
}
