package org.ixmeza.tibco.bw.maven.plugin;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.events.Characters;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.project.MavenProject;
import org.ixmeza.tibco.bw.maven.plugin.model.ModuleNamespace;
import org.ixmeza.tibco.bw.maven.plugin.model.ModuleProperty;
import org.ixmeza.tibco.bw.maven.plugin.util.LogUtils;
import org.ixmeza.tibco.bw.maven.plugin.util.SaxUtils;
import org.jdom2.Document;
import org.jdom2.Element;

/**
 * The TIBCO BusinessWorks profile plugin is used to generate TIBCO BW profile
 * template files.
 */
@Mojo(name = "profile-template")
public class TibcoBwProfilesMavenPlugin extends AbstractMojo {
    
    /**
     * The input is read from META-INF/default.substvar under the project base directory. The
     * output goes to target/template.substvar.xml.
     */
    private static final String PROFILE_DIR = "META-INF";
    private static final String OUTPUT_DIR = "target";
    private static final String PROJECT_PROFILE = "default.substvar";
    private static final String TEMPLATE_PROFILE = "template.substvar.xml";
    /**
     * This is matched with contains rather than as a prefix, so any name holding "BW." anywhere
     * keeps its original value.
     */
    private static final String SYS_PROP_PREFIX = "BW.";
    /**
     * Only the first occurrence counts, and everything after it becomes the variable name. For
     * example, "a///db/Connection" gives "db-Connection".
     */
    private static final String PROP_SEPARATOR = "///";
    private static final String PROP_DELIMITER = "/";
    private static final String PROP_DIVIDER_CHAR = "-";
    /**
     * Used whenever the configured format is null or empty.
     */
    private static final String DEFAULT_PROP_PLACEHOLDER_VAR_FORMAT = "#{%s}";
    
    private File projectModProfile;
    private File templateModProfile;
    
    @Parameter( defaultValue = "${project}", required = true, readonly = true )
    private MavenProject project;
    
    @Parameter( property = "propertyPlaceholderVarFormat" )
    private String propertyPlaceholderVarFormat;

    /**
     * Get Maven project for this plugin execution (e.g. bw module or assembly).
     * 
     * @return MavenProject object
     */
    public MavenProject getProject(){
        
        return this.project;
    }
    
    /**
     * Set Maven project for this plugin execution (e.g. bw module or assembly).
     * 
     * @param project
     */
    public void setProject(MavenProject project){
        
        this.project = project;
    }
    
    /**
     * Get property placeholder variable format. Typically this value is
     * something like #{VAR}. It is the {@code %s} that controls the actual name
     * portion of the new variable. For example, if you have module property
     * '/db/Connection' then '#{%s}' would produce '#{db-Connection}' or
     * '${%s}' would produce '${db-Connection}'.
     * 
     * @return
     */
    public String getPropertyPlaceholderVarFormat(){
        
        // Returns the configured value as is, possibly null. The default format is applied only
        // when a placeholder is generated.
        return propertyPlaceholderVarFormat;
    }
    
    /**
     * Set property placeholder variable format. Typically this value is
     * something like '#{VAR}'. It is the {@code %s} that controls the actual name
     * portion of the new variable. For example, if you have module property
     * '/db/Connection' then '#{%s}' would produce '#{db-Connection}' or
     * '${%s}' would produce '${db-Connection}'.
     * 
     * @param format
     */
    public void setPropertyPlaceholderVarFormat(String format){
        
        this.propertyPlaceholderVarFormat = format;
    }
    
    /**
     * Execute the plugin.<br/>
     * <br/>
     * Steps:
     * <ul>
     * <li>Resolve the project and template module profile files</li>
     * <li>Initialize the template module profile XML Document</li>
     * <li>Load existing MOD properties into memory</li>
     * <li>Add MOD properties to new MOD template file with place holder values
     * (system variables keep their values)</li>
     * </ul>
     * 
     * @throws MojoExecutionException
     */
    public void execute() throws MojoExecutionException {
        
        LogUtils.info("Creating TIBCO BW module profile template...");
        
        // The order matters. Both later steps use the file fields set here, and the template must
        // exist with its root before properties are appended to it.
        setMojoFields();
        initModuleProfileTemplate();
        createModuleProfileTemplate();
        
        LogUtils.info("Completed creation of TIBCO BW module profile template!");
    }
    
    private void setMojoFields(){
        
        String projectDir = this.project.getBasedir().getAbsolutePath();
                
        projectModProfile = new File(String.format("%s/%s/%s", projectDir, PROFILE_DIR, PROJECT_PROFILE));
        LogUtils.info("TIBCO BW project module profile: '%s'", projectModProfile.getAbsolutePath() );
        
        templateModProfile = new File(String.format("%s/%s/%s", projectDir, OUTPUT_DIR, TEMPLATE_PROFILE));
        LogUtils.info("TIBCO BW template module profile: '%s'", templateModProfile.getAbsolutePath());
    }
    
    private void initModuleProfileTemplate() {
        
        // Creates the template with a repository root in the module properties namespace.
        // Properties are appended to this file afterwards, one at a time. The output folder is
        // created first, since the module may not have been built yet.
        templateModProfile.getParentFile().mkdirs();
        SaxUtils.createEmptyXmlDocument(templateModProfile, ModuleProperty.DOC_ROOT_ELEMENT, ModuleNamespace.TIBCO_BW_MOD_PROPS);
        
        LogUtils.info("Creating empty TIBCO BW module profile template: '%s'", templateModProfile.getAbsolutePath());
    }

    private void createModuleProfileTemplate() {
        
        XMLEventReader projectModProfileXmlReader = SaxUtils.createXmlEventReader(projectModProfile);
        
        // Without a reader, the template keeps only what initModuleProfileTemplate wrote.
        if ( projectModProfileXmlReader != null ) {
            List<ModuleProperty> modProps = parseModuleProperties(projectModProfileXmlReader);
            
            if ( modProps != null && !modProps.isEmpty() ) {
                
                for ( ModuleProperty modProp : modProps ) {
                    
                    // The last call to parseModuleProperty, after the final globalVariable,
                    // returns a property with no name. This check drops it, along with any entry
                    // whose name was missing or whitespace only.
                    if ( modProp.getName() != null ) {
                        // Only non-system module properties get a placeholder value
                        if ( !modProp.getName().contains(SYS_PROP_PREFIX) ) {
                            // Generate placeholder variable name
                            String var = generateTemplatePlaceholderVariableName(modProp.getName());
                            // Only the value is replaced. Type, both settable flags and isOverride
                            // are copied unchanged.
                            modProp.setValue(var);
                        }
                        
                        // Each property reloads and rewrites the whole template file, so
                        // properties appear in the order they were parsed.
                        createModuleProperty(modProp, templateModProfile);
                    }
                }
            }
        }
    }
    
    /**
     * Calls parseModuleProperty until the reader is exhausted. Each call consumes events up to and
     * including one closing globalVariable.
     */
    private List<ModuleProperty> parseModuleProperties(XMLEventReader xmlReader){
        
        List<ModuleProperty> modProps = new ArrayList<>();
        
        if ( xmlReader != null) {
                
            while ( xmlReader.hasNext() ) {
                
                ModuleProperty modProp = parseModuleProperty(xmlReader);
                
                if ( modProp != null ) {
                    
                    modProps.add(modProp);
                }
            }
        }
        
        return modProps;
    }
    
    private ModuleProperty parseModuleProperty(XMLEventReader xmlReader) {
        
        ModuleProperty modProp = null;
        
        if ( xmlReader != null) {
            
            modProp = new ModuleProperty();
            // Starts on the element name, which matches no text case below, so text seen before
            // the first recognized child is ignored.
            String curElementName = ModuleProperty.MOD_PROP_ELEMENT;
            
            while ( xmlReader.hasNext() ) {
                
                XMLEvent event = SaxUtils.getNextXmlEvent(xmlReader);
                
                switch ( event.getEventType() ) {
                
                    case XMLStreamConstants.START_ELEMENT:
                        
                        StartElement startElement = event.asStartElement();
                        String elementName = startElement.getName().getLocalPart();
                        
                        // Names are compared ignoring case. Any other start element leaves
                        // curElementName unchanged, so its text goes to the last recognized field.
                        if ( elementName.equalsIgnoreCase("name") ) {
                            curElementName = "name";
                        }
                        else if ( elementName.equalsIgnoreCase("value") ) {
                            curElementName = "value";
                        }
                        else if ( elementName.equalsIgnoreCase("deploymentSettable") ) {
                            curElementName = "deploymentSettable";
                        }
                        else if ( elementName.equalsIgnoreCase("serviceSettable") ) {
                            curElementName = "serviceSettable";
                        }
                        else if ( elementName.equalsIgnoreCase("type") ) {
                            curElementName = "type";
                        }
                        else if ( elementName.equalsIgnoreCase("isOverride") ) {
                            curElementName = "isOverride";
                        }
                        
                        break;
                        
                    case XMLStreamConstants.END_ELEMENT:
                        
                        // The end tag is matched by local name only, so the namespace prefix used
                        // in the source file does not matter.
                        EndElement endElement = event.asEndElement();
                        
                        // The end of a global variable element completes the module property
                        if ( endElement.getName().getLocalPart()
                                .equalsIgnoreCase(ModuleProperty.MOD_PROP_ELEMENT) ) {
                            
                            return modProp;
                        }
                        
                        break;
                        
                    case XMLStreamConstants.CHARACTERS:
                        
                        Characters characters = event.asCharacters();
                        
                        // Whitespace-only text is skipped. Indentation between elements never
                        // overwrites a field, and a blank value stays unset.
                        if ( !characters.isWhiteSpace() ) {
                            
                            switch ( curElementName ) {
                            
                                case "name":
                                    
                                    modProp.setName(characters.getData());
                                    break;
                                    
                                case "value":
                                    
                                    modProp.setValue(characters.getData() != null ? characters.getData() : "");
                                    break;
                                    
                                case "deploymentSettable":
                                    
                                    // Boolean.valueOf gives true only for "true", ignoring case;
                                    // any other text gives false.
                                    modProp.setDeploymentSettable(Boolean.valueOf(characters.getData()));
                                    break;
                                    
                                case "serviceSettable":
                                    
                                    modProp.setServiceSettable(Boolean.valueOf(characters.getData()));
                                    break;
                                    
                                case "type":
                                    
                                    modProp.setType(characters.getData());
                                    break;
                                    
                                case "isOverride":
                                    
                                    modProp.setOverride(Boolean.valueOf(characters.getData()));
                                    break;
                            }
                        }
                        
                        break;
                }
            }
        }
        
        // Reached only when the reader runs out before a closing globalVariable. The partly filled
        // property is still returned.
        return modProp;
    }
    
    /**
     * Loads the file and creates any missing repository or globalVariables element in the module
     * properties namespace. It then appends one globalVariable and writes the document back.
     */
    private void createModuleProperty(ModuleProperty modProp, File file) {
        
        if ( modProp != null && file != null) {
            
            Document doc = SaxUtils.createXmlDocument(file);

            if ( doc != null ){
                // Get document root element; an empty document of a missing file has none
                Element eRoot = doc.hasRootElement() ? doc.getRootElement() : null;

                if ( eRoot == null ) {

                    doc.setRootElement(new Element(ModuleProperty.DOC_ROOT_ELEMENT, ModuleNamespace.TIBCO_BW_MOD_PROPS));
                    eRoot = doc.getRootElement();
                }

                // Get global variables root element
                Element eRootGlobalVar = eRoot.getChild(ModuleProperty.MOD_PROP_ROOT_ELEMENT, ModuleNamespace.TIBCO_BW_MOD_PROPS);

                if ( eRootGlobalVar == null ) {

                    eRoot.addContent(new Element(ModuleProperty.MOD_PROP_ROOT_ELEMENT, ModuleNamespace.TIBCO_BW_MOD_PROPS));
                    eRootGlobalVar = eRoot.getChild(ModuleProperty.MOD_PROP_ROOT_ELEMENT, ModuleNamespace.TIBCO_BW_MOD_PROPS);
                }

                // Create and add MOD property
                Element eGlobalVar = modProp.createElement();
                eRootGlobalVar.addContent(eGlobalVar);
                
                LogUtils.info("Writing module property '%s=%s' to module profile template", modProp.getName(), modProp.getValue());

                SaxUtils.writeXmlDocument(doc, file);
            }
            else {

                // Only this property is skipped; later properties still try to load the file.
                LogUtils.error("Unable to load XML document to write module properties in module profile template");
            }
        }
    }
    
    /**
     * With the default format, "/db/Connection" has no separator, so its first character is
     * dropped to give "db/Connection". Each "/" then becomes "-", giving "#{db-Connection}".
     * Without a separator the name must be non-empty. A format without %s yields the same text for
     * every property.
     */
    private String generateTemplatePlaceholderVariableName(String name){
                
        return String.format(getPropertyPlaceholderVariableFormat(),
                                ( name.contains(PROP_SEPARATOR) ? 
                                    name.substring(name.indexOf(PROP_SEPARATOR) + PROP_SEPARATOR.length(), name.length()) : 
                                    name.substring(1, name.length()) )
                        .replace(PROP_DELIMITER, PROP_DIVIDER_CHAR));
    }

    private String getPropertyPlaceholderVariableFormat() {
        // If the plugin execution parameter is not null and not empty,
        // return the value, otherwise we use our default constant.
        return propertyPlaceholderVarFormat != null && !propertyPlaceholderVarFormat.isEmpty() ? 
                    propertyPlaceholderVarFormat : 
                    DEFAULT_PROP_PLACEHOLDER_VAR_FORMAT;
    }
}
