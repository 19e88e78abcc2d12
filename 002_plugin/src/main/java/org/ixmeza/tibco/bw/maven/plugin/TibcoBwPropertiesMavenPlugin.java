/*
 * Copies selected global variables from a shared module's substitution-variable file and metadata
 * properties from its module file into the matching files of the application module being built,
 * then removes application entries whose names have left the shared module. execute runs the steps
 * in a fixed order: it resolves the five file paths, creates the manifest if it is missing, syncs
 * the variables, syncs the metadata properties, and finally removes orphans. The manifest records
 * each name this goal synced into the application module, and the orphan step only considers names
 * listed there. Each step reads a file into model lists with a StAX event reader. It then edits
 * the file as a whole JDOM document and writes it back, so every write sees the previous write.
 * Names are matched ignoring case, except against the inclusion list.
 */
package org.ixmeza.tibco.bw.maven.plugin;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.Characters;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.project.MavenProject;
import org.ixmeza.tibco.bw.maven.plugin.model.ModuleManifestProperty;
import org.ixmeza.tibco.bw.maven.plugin.model.ModuleMetadataProperty;
import org.ixmeza.tibco.bw.maven.plugin.model.ModuleNamespace;
import org.ixmeza.tibco.bw.maven.plugin.model.ModuleProperty;
import org.ixmeza.tibco.bw.maven.plugin.util.LogUtils;
import org.ixmeza.tibco.bw.maven.plugin.util.SaxUtils;
import org.jdom2.Document;
import org.jdom2.Element;

/**
 * Maven runs this class for the goal "sync-props", filling the annotated parameter fields before
 * it calls execute.
 */
@Mojo(name = "sync-props")
public class TibcoBwPropertiesMavenPlugin extends AbstractMojo {

    /**
     * Directory under each module folder that holds the three files named below; setMojoFields
     * joins it into every path.
     */
    private static final String TIBCO_BW_PROPS_DIR = "META-INF";
    /**
     * Global variable file: parseModuleProperties reads globalVariable elements, each with name,
     * value, deploymentSettable, serviceSettable, type and isOverride children, under a
     * globalVariables element.
     */
    private static final String TIBCO_BW_PROPS_FILE = "default.substvar";
    /**
     * Module metadata file: parseModuleMetadataProperties reads property elements, whose fields
     * are attributes rather than children.
     */
    private static final String TIBCO_BW_PROPS_META_FILE = "module.bwm";
    /**
     * Manifest of the names this goal has synced into the application module; it is the only file
     * the goal creates when absent.
     */
    private static final String TIBCO_BW_PROPS_MANIFEST_FILE = "props.mf";
    /**
     * Variables whose names start with this prefix are never synced; startsWith is case-sensitive,
     * so "BW_HOME" is skipped but "bwHome" is not.
     */
    private static final String TIBCO_BW_SYS_PROP_PREFIX = "BW";

    /**
     * All five paths stay null until setMojoFields runs, and every sync and delete method reads
     * them, so execute must call setMojoFields first.
     */
    private File sharedModPropsFile;
    private File sharedModMetaPropsFile;
    private File projectModPropsFile;
    private File projectModMetaPropsFile;
    private File projectModManifestPropsFile;

    /**
     * The project base directory is the only input used to locate both modules on disk.
     */
    @Parameter(defaultValue = "${project}", required = true, readonly = true)
    private MavenProject project;
    /**
     * Folder name of the shared module, resolved as a sibling of the application folder under the
     * same source root.
     */
    @Parameter(property = "sharedModuleProject", defaultValue = "tibco-shared-mod")
    private String sharedModuleProject;
    /**
     * When true, the inclusion list is ignored and every non-prefixed name is synced.
     */
    @Parameter(property = "syncAllModuleProperties", defaultValue = "false")
    private boolean syncAllModuleProperties;
    /**
     * Names to sync when the flag is false; List.contains compares exactly and case-sensitively,
     * so "db_url" does not include "DB_URL". A null or empty list syncs nothing unless the flag is
     * set.
     */
    @Parameter(property = "modulePropertyInclusions")
    private List<String> modulePropertyInclusions;

    public MavenProject getProject() {
        return project;
    }

    public void setProject(MavenProject project) {
        this.project = project;
    }

    public String getSharedModuleProject() {
        return sharedModuleProject;
    }

    public void setSharedModuleProject(String sharedModuleProject) {
        this.sharedModuleProject = sharedModuleProject;
    }

    public boolean isSyncAllModuleProperties() {
        return syncAllModuleProperties;
    }

    public void setSyncAllModuleProperties(boolean syncAllModuleProperties) {
        this.syncAllModuleProperties = syncAllModuleProperties;
    }

    public List<String> getModulePropertyInclusions() {
        return modulePropertyInclusions;
    }

    public void setModulePropertyInclusions(List<String> modulePropertyInclusions) {
        this.modulePropertyInclusions = modulePropertyInclusions;
    }

    @Override
    public void execute() throws MojoExecutionException {
        LogUtils.info("Syncing TIBCO BW shared module properties to application module...");
        setMojoFields();
        initModulePropertiesFile();
        syncModProps();
        syncModMetadataProps();
        syncOrphanedModProps();
        LogUtils.info("Completed syncing of TIBCO BW shared module properties to application module!");
    }

    private void setMojoFields() {
        // Takes the grandparent of the base directory as the source root: base directory /ws/a/b
        // gives /ws. If no grandparent exists, getParent returns null, and String.format writes
        // "null" at the start of every path.
        String srcRootDirPath = new File(project.getBasedir().getParent()).getParent();
        // The base directory's own name is used twice below, so /ws/a/b yields application files
        // under /ws/b/b/META-INF, while shared files sit under /ws/tibco-shared-mod/META-INF.
        String appModDir = project.getBasedir().getName();

        sharedModPropsFile = new File(String.format("%s/%s/%s/%s", srcRootDirPath, sharedModuleProject, TIBCO_BW_PROPS_DIR, TIBCO_BW_PROPS_FILE));
        LogUtils.info("TIBCO BW shared module properties file: '%s'", sharedModPropsFile.getAbsolutePath());

        sharedModMetaPropsFile = new File(String.format("%s/%s/%s/%s", srcRootDirPath, sharedModuleProject, TIBCO_BW_PROPS_DIR, TIBCO_BW_PROPS_META_FILE));
        LogUtils.info("TIBCO BW shared module metadata properties file: '%s'", sharedModMetaPropsFile.getAbsolutePath());

        projectModPropsFile = new File(String.format("%s/%s/%s/%s/%s", srcRootDirPath, appModDir, appModDir, TIBCO_BW_PROPS_DIR, TIBCO_BW_PROPS_FILE));
        LogUtils.info("TIBCO BW project application module properties file: '%s'", projectModPropsFile.getAbsolutePath());

        projectModMetaPropsFile = new File(String.format("%s/%s/%s/%s/%s", srcRootDirPath, appModDir, appModDir, TIBCO_BW_PROPS_DIR, TIBCO_BW_PROPS_META_FILE));
        LogUtils.info("TIBCO BW project application module metadata properties file: '%s'", projectModMetaPropsFile.getAbsolutePath());

        projectModManifestPropsFile = new File(String.format("%s/%s/%s/%s/%s", srcRootDirPath, appModDir, appModDir, TIBCO_BW_PROPS_DIR, TIBCO_BW_PROPS_MANIFEST_FILE));
        LogUtils.info("TIBCO BW project application module manifest properties file: '%s'", projectModManifestPropsFile.getAbsolutePath());
    }

    /**
     * Runs before any reader opens the manifest, so syncModProps and syncOrphanedModProps always
     * find a file to parse and append to.
     */
    private void initModulePropertiesFile() {
        // Check if module manifest properties file exists, and if not create an empty one
        if (!projectModManifestPropsFile.exists()) {
            // The root element is "properties", the element createModuleManifestProperty appends
            // to and the one parseModuleManifestProperty starts from.
            SaxUtils.createEmptyXmlDocument(projectModManifestPropsFile, "properties");
            LogUtils.info("Creating empty TIBCO BW project application module manifest properties file: '%s'", projectModManifestPropsFile.getAbsolutePath());
        }
    }

    /**
     * For each shared variable that passes the prefix and inclusion filters, it adds the variable
     * to the application file if that file lacks the name, or else overwrites the existing entry.
     * In both cases it records the name in the manifest unless it is already there. The lists are
     * parsed once up front and are not refreshed after the writes.
     */
    private void syncModProps() {
        XMLEventReader sourceXmlReader = SaxUtils.createXmlEventReader(sharedModPropsFile);
        XMLEventReader targetXmlReader = SaxUtils.createXmlEventReader(projectModPropsFile);
        XMLEventReader manifestXmlReader = SaxUtils.createXmlEventReader(projectModManifestPropsFile);
        // The manifest reader is not part of this check because parseModuleManifestProperties
        // returns an empty list for a null reader.
        if (sourceXmlReader != null && targetXmlReader != null) {
            List<ModuleProperty> sourceModProps = parseModuleProperties(sourceXmlReader);
            List<ModuleProperty> targetModProps = parseModuleProperties(targetXmlReader);
            List<ModuleManifestProperty> modManifestProps = parseModuleManifestProperties(manifestXmlReader);
            // An application file with no globalVariable entries yields an empty target list, so
            // nothing is created in it, not even the first variable.
            if (sourceModProps != null && !sourceModProps.isEmpty() && targetModProps != null && !targetModProps.isEmpty()) {
                for (ModuleProperty sourceModProp : sourceModProps) {
                    // Ignore module properties (i.e. global variables) that start with "BW"
                    if (sourceModProp.getName() != null && !sourceModProp.getName().startsWith(TIBCO_BW_SYS_PROP_PREFIX)) {
                        // Skip properties not listed in the inclusions, unless flag "syncAllModuleProperties" is true, meaning all properties should be synched
                        if (!syncAllModuleProperties && (modulePropertyInclusions == null || !modulePropertyInclusions.contains(sourceModProp.getName()))) {
                            LogUtils.info("Skipping excluded module property: '%s'", sourceModProp.getName());
                            continue;
                        }

                        // Setup module manifest property in memory first so we can track module properties across files
                        ModuleManifestProperty modManifestProp = new ModuleManifestProperty(sourceModProp.getName());

                        // Create/update target module property
                        if (!hasModuleProperty(sourceModProp, targetModProps)) {
                            createModuleProperty(sourceModProp, projectModPropsFile);

                            // Check if module property already exists in manifest and only add if it doesn't already exist
                            if (!hasModuleManifestProperty(modManifestProp, modManifestProps)) {
                                createModuleManifestProperty(modManifestProp, projectModManifestPropsFile);
                            }
                        } else {
                            // get cannot fail here: hasModuleProperty has just matched the same
                            // name with the same case-insensitive predicate.
                            ModuleProperty targetModProp = getModuleProperty(sourceModProp.getName(), targetModProps);
                            // Only a difference in value triggers a write; a change limited to
                            // type or the boolean flags is not written while the values are equal.
                            updateModuleProperty(sourceModProp, targetModProp, projectModPropsFile);

                            // Check if module property already exists in manifest and only add if it doesn't already exist
                            if (!hasModuleManifestProperty(modManifestProp, modManifestProps)) {
                                createModuleManifestProperty(modManifestProp, projectModManifestPropsFile);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies the same prefix and inclusion filters as syncModProps to the property entries of the
     * module files, creating or overwriting by name. Nothing is added to the manifest here; the
     * orphan step links a metadata entry to its manifest entry by the shared name.
     */
    private void syncModMetadataProps() {
        XMLEventReader sourceXmlReader = SaxUtils.createXmlEventReader(sharedModMetaPropsFile);
        XMLEventReader targetXmlReader = SaxUtils.createXmlEventReader(projectModMetaPropsFile);
        if (sourceXmlReader != null && targetXmlReader != null) {
            List<ModuleMetadataProperty> sourceModMetaProps = parseModuleMetadataProperties(sourceXmlReader);
            List<ModuleMetadataProperty> targetModMetaProps = parseModuleMetadataProperties(targetXmlReader);
            if (sourceModMetaProps != null && !sourceModMetaProps.isEmpty() && targetModMetaProps != null && !targetModMetaProps.isEmpty()) {
                for (ModuleMetadataProperty sourceModMetaProp : sourceModMetaProps) {
                    // Ignore module properties (i.e. global variables) that start with "BW"
                    if (sourceModMetaProp.getName() == null || sourceModMetaProp.getName().startsWith(TIBCO_BW_SYS_PROP_PREFIX)) {
                        continue;
                    }

                    // Skip properties not listed in the inclusions, unless flag "syncAllModuleProperties" is true, meaning all properties should be synched
                    if (!syncAllModuleProperties && (modulePropertyInclusions == null || !modulePropertyInclusions.contains(sourceModMetaProp.getName()))) {
                        continue;
                    }

                    // Create/update target module metadata property
                    if (!hasModuleMetadataProperty(sourceModMetaProp, targetModMetaProps)) {
                        // The new entry is appended to the file, but targetModMetaProps is not
                        // updated, so later lookups in this loop still use the list as first
                        // parsed.
                        createModuleMetadataProperty(sourceModMetaProp, projectModMetaPropsFile);
                    } else {
                        // As in syncModProps, the preceding has-check guarantees this lookup finds
                        // an entry.
                        ModuleMetadataProperty targetModMetaProp = getModuleMetadataProperty(sourceModMetaProp.getName(), targetModMetaProps);
                        updateModuleMetadataProperty(sourceModMetaProp, targetModMetaProp, projectModMetaPropsFile);
                    }
                }

                // Update root element of metadata properties file
                updateModuleMetadataPropertyRoot(projectModMetaPropsFile);
            }
        }
    }

    /**
     * Each manifest name that no shared global variable matches, ignoring case, is deleted from
     * the application variable file, the application metadata file and the manifest. Example: the
     * manifest lists "DB_URL" and the shared file no longer has it, so all three entries are
     * removed. The inclusion list and the flag are not consulted here.
     */
    private void syncOrphanedModProps() {
        XMLEventReader sourceModPropsXmlReader = SaxUtils.createXmlEventReader(sharedModPropsFile);
        XMLEventReader targetModPropsXmlReader = SaxUtils.createXmlEventReader(projectModPropsFile);
        XMLEventReader targetModMetaPropsXmlReader = SaxUtils.createXmlEventReader(projectModMetaPropsFile);
        XMLEventReader manifestXmlReader = SaxUtils.createXmlEventReader(projectModManifestPropsFile);
        if (sourceModPropsXmlReader != null && targetModPropsXmlReader != null && targetModMetaPropsXmlReader != null) {
            List<ModuleProperty> sourceModProps = parseModuleProperties(sourceModPropsXmlReader);
            List<ModuleProperty> targetModProps = parseModuleProperties(targetModPropsXmlReader);
            List<ModuleMetadataProperty> targetModMetaProps = parseModuleMetadataProperties(targetModMetaPropsXmlReader);
            List<ModuleManifestProperty> modManifestProps = parseModuleManifestProperties(manifestXmlReader);
            // All four lists must be non-empty, so an application metadata file without property
            // elements also blocks removal from the variable file and the manifest.
            if (sourceModProps != null && !sourceModProps.isEmpty() && targetModProps != null && !targetModProps.isEmpty() &&
                targetModMetaProps != null && !targetModMetaProps.isEmpty() && modManifestProps != null && !modManifestProps.isEmpty()) {
                for (ModuleManifestProperty modManifestProp : modManifestProps) {
                    // Lookup keys are built from the name alone, because the has and delete
                    // methods compare only names.
                    ModuleProperty modProp = new ModuleProperty(modManifestProp.getProperty());
                    ModuleMetadataProperty modMetaProp = new ModuleMetadataProperty(modManifestProp.getProperty());
                    if (!hasModuleProperty(modProp, sourceModProps)) {
                        // Each delete reopens its file and rewrites it, while the loop keeps
                        // iterating the manifest list parsed before any deletion.
                        deleteModuleProperty(modProp, projectModPropsFile);
                        deleteModuleMetadataProperty(modMetaProp, projectModMetaPropsFile);
                        deleteModuleManifestProperty(modManifestProp, projectModManifestPropsFile);
                    }
                }
            }
        }
    }


    /**
     * Case-insensitive name test; a null name on either side never matches, so entries parsed
     * without a name element are never found.
     */
    private boolean hasModuleProperty(ModuleProperty modProp, List<ModuleProperty> modProps) {
        return modProps.stream().anyMatch(mp ->
                (modProp.getName() != null && mp.getName() != null) && mp.getName().equalsIgnoreCase(modProp.getName())
        );
    }

    /**
     * findFirst().get() throws NoSuchElementException when no entry matches, so callers first
     * confirm the name with hasModuleProperty.
     */
    private ModuleProperty getModuleProperty(String modPropName, List<ModuleProperty> modProps) {
        return modProps.stream().filter(mp ->
                (modPropName != null && mp.getName() != null) && mp.getName().equalsIgnoreCase(modPropName)
        ).findFirst().get();
    }

    /**
     * Each parseModuleProperty call consumes events up to the next globalVariable end tag. The
     * call after the last one consumes the rest of the document and still returns a new object, so
     * the list ends with an entry that no name element filled in.
     */
    private List<ModuleProperty> parseModuleProperties(final XMLEventReader xmlReader) {
        List<ModuleProperty> modProps = new ArrayList<>();
        if (xmlReader != null) {
            while (xmlReader.hasNext()) {
                ModuleProperty modProp = parseModuleProperty(xmlReader);
                if (modProp != null) {
                    modProps.add(modProp);
                }
            }
        }
        return modProps;
    }

    /**
     * The first call also consumes everything before the first globalVariable, including the root
     * and globalVariables start tags.
     */
    private ModuleProperty parseModuleProperty(final XMLEventReader xmlReader) {
        ModuleProperty modProp = null;
        if (xmlReader != null) {
            modProp = new ModuleProperty();

            // The start state matches none of the field cases below, so text seen before the first
            // recognised child element is ignored.
            String curElementName = "globalVariable";
            while (xmlReader.hasNext()) {
                XMLEvent event = SaxUtils.getNextXmlEvent(xmlReader);

                switch (event.getEventType()) {
                    case XMLStreamConstants.START_ELEMENT:
                        StartElement startElement = event.asStartElement();
                        String elementName = startElement.getName().getLocalPart();
                        if (elementName.equalsIgnoreCase("name")) {
                            curElementName = "name";
                        } else if (elementName.equalsIgnoreCase("value")) {
                            curElementName = "value";
                        } else if (elementName.equalsIgnoreCase("deploymentSettable")) {
                            curElementName = "deploymentSettable";
                        } else if (elementName.equalsIgnoreCase("serviceSettable")) {
                            curElementName = "serviceSettable";
                        } else if (elementName.equalsIgnoreCase("type")) {
                            curElementName = "type";
                        } else if (elementName.equalsIgnoreCase("isOverride")) {
                            curElementName = "isOverride";
                        }
                        break;
                    case XMLStreamConstants.CHARACTERS:
                        Characters characters = event.asCharacters();
                        // Whitespace-only text is skipped, so a value made only of spaces, or an
                        // empty value element, leaves the field as the constructor set it.
                        if (!characters.isWhiteSpace()) {
                            switch (curElementName) {
                                case "name":
                                    modProp.setName(characters.getData());
                                    break;
                                case "value":
                                    modProp.setValue(characters.getData() != null ? characters.getData() : "");
                                    break;
                                case "deploymentSettable":
                                    // Boolean.valueOf yields true only for "true" in any letter
                                    // case; any other text, such as "yes", becomes false.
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
                    case XMLStreamConstants.END_ELEMENT:
                        EndElement endElement = event.asEndElement();
                        // The current state is not reset at child end tags; the object is returned
                        // only at the globalVariable end tag.
                        if (endElement.getName().getLocalPart().equalsIgnoreCase("globalVariable")) {
                            return modProp;
                        }
                        break;
                }
            }
        }
        return modProp;
    }

    /**
     * Loads the whole file, appends the element built by the model to the globalVariables element,
     * and writes the document back.
     */
    private void createModuleProperty(ModuleProperty modProp, File file) {
        if (modProp != null && file != null) {
            Document doc = SaxUtils.createXmlDocument(file);

            // root elements
            Element eRoot = doc.getRootElement();

            // root/globalVariables elements
            Element eRootGlobalVar = eRoot.getChild("globalVariables", ModuleNamespace.TIBCO_BW_MOD_PROPS);
            // JDOM's getChildren returns a live list, so adding to it attaches the new element to
            // globalVariables in the document.
            List<Element> eGlobalVars = eRootGlobalVar.getChildren("globalVariable", ModuleNamespace.TIBCO_BW_MOD_PROPS);

            // globalVariable element
            Element eGlobalVar = modProp.createElement();

            eGlobalVars.add(eGlobalVar);

            LogUtils.info("Writing new module property '%s=%s'", modProp.getName(), modProp.getValue());
            SaxUtils.writeXmlDocument(doc, file);
        }
    }

    /**
     * It writes only when both values are non-null and differ. Example: shared DB_PORT is 5433 and
     * the application has 5432, so the application entry's value, flags and type are all
     * overwritten with the shared ones.
     */
    private void updateModuleProperty(ModuleProperty sourceModProp, ModuleProperty targetModProp, File file) {
        if (sourceModProp != null && targetModProp != null && file != null
                && sourceModProp.getValue() != null && targetModProp.getValue() != null
                && !sourceModProp.getValue().equals(targetModProp.getValue())) {

            XMLEventReader targetXmlReader = SaxUtils.createXmlEventReader(file);

            // The event scan only checks that the file has at least one globalVariable; at the
            // first one it switches to a full JDOM load, and without one nothing is written.
            while (targetXmlReader.hasNext()) {
                XMLEvent event = SaxUtils.getNextXmlEvent(targetXmlReader);

                switch (event.getEventType()) {
                    case XMLStreamConstants.START_ELEMENT:
                        StartElement startElement = event.asStartElement();
                        String elementName = startElement.getName().getLocalPart();
                        if (elementName.equalsIgnoreCase("globalVariable")) {
                            Document doc = SaxUtils.createXmlDocument(file);
                            if (doc != null) {
                                // root elements
                                Element eRoot = doc.getRootElement();

                                // root/globalVariables elements
                                Element eRootGlobalVar = eRoot.getChild("globalVariables", ModuleNamespace.TIBCO_BW_MOD_PROPS);
                                List<Element> eGlobalVars = eRootGlobalVar.getChildren("globalVariable", ModuleNamespace.TIBCO_BW_MOD_PROPS);
                                for (Element eGlobalVar : eGlobalVars) {
                                    Element eName = eGlobalVar.getChild("name", ModuleNamespace.TIBCO_BW_MOD_PROPS);
                                    // Every globalVariable scanned here needs a name child, and
                                    // every matching one needs all five other children, because
                                    // getValue and setText are called on each result without a
                                    // null check.
                                    if (sourceModProp.getName().equalsIgnoreCase(eName.getValue())) {
                                        Element eValue = eGlobalVar.getChild("value", ModuleNamespace.TIBCO_BW_MOD_PROPS);
                                        eValue.setText(sourceModProp.getValue());
                                        Element eDeploymentSettable = eGlobalVar.getChild("deploymentSettable", ModuleNamespace.TIBCO_BW_MOD_PROPS);
                                        eDeploymentSettable.setText(String.valueOf(sourceModProp.isDeploymentSettable()));
                                        Element eServiceSettable = eGlobalVar.getChild("serviceSettable", ModuleNamespace.TIBCO_BW_MOD_PROPS);
                                        eServiceSettable.setText(String.valueOf(sourceModProp.isServiceSettable()));
                                        Element eType = eGlobalVar.getChild("type", ModuleNamespace.TIBCO_BW_MOD_PROPS);
                                        eType.setText(sourceModProp.getType());
                                        Element eIsOverride = eGlobalVar.getChild("isOverride", ModuleNamespace.TIBCO_BW_MOD_PROPS);
                                        eIsOverride.setText(String.valueOf(sourceModProp.isOverride()));
                                    }
                                }

                                LogUtils.info("Writing updated module property '%s=%s'", sourceModProp.getName(), sourceModProp.getValue());
                                SaxUtils.writeXmlDocument(doc, file);
                                // Returning after the first globalVariable start stops the scan,
                                // since the JDOM pass has already updated every matching entry.
                                return;
                            }
                        }
                        break;
                }
            }
        }
    }

    /**
     * Uses the same scan-then-load pattern as updateModuleProperty, but removes only the first
     * globalVariable whose name matches, ignoring case.
     */
    private void deleteModuleProperty(ModuleProperty modProp, File file) {
        if (modProp != null && file != null) {
            XMLEventReader xmlReader = SaxUtils.createXmlEventReader(file);

            while (xmlReader.hasNext()) {
                XMLEvent event = SaxUtils.getNextXmlEvent(xmlReader);

                switch (event.getEventType()) {
                    case XMLStreamConstants.START_ELEMENT:
                        StartElement startElement = event.asStartElement();
                        String elementName = startElement.getName().getLocalPart();
                        if (elementName.equalsIgnoreCase("globalVariable")) {
                            Document doc = SaxUtils.createXmlDocument(file);
                            if (doc != null) {
                                // root elements
                                Element eRoot = doc.getRootElement();

                                // root/globalVariables elements
                                Element eRootGlobalVar = eRoot.getChild("globalVariables", ModuleNamespace.TIBCO_BW_MOD_PROPS);
                                List<Element> eGlobalVars = eRootGlobalVar.getChildren("globalVariable", ModuleNamespace.TIBCO_BW_MOD_PROPS);
                                Element eGlobalVarToRemove = null;
                                for (Element eGlobalVar : eGlobalVars) {
                                    Element eName = eGlobalVar.getChild("name", ModuleNamespace.TIBCO_BW_MOD_PROPS);
                                    // Unlike the update path, missing name elements and null names
                                    // are tolerated here and simply do not match.
                                    if ((modProp.getName() != null && eName != null && eName.getValue() != null) && modProp.getName().equalsIgnoreCase(eName.getValue())) {
                                        eGlobalVarToRemove = eGlobalVar;
                                        break;
                                    }
                                }

                                if (eGlobalVarToRemove != null) {
                                    eGlobalVars.remove(eGlobalVarToRemove);
                                    LogUtils.info("Removing module property '%s'", modProp.getName());
                                    SaxUtils.writeXmlDocument(doc, file);
                                }
                                // It returns even when nothing matched, so the file is written at
                                // most once and only when an entry was removed.
                                return;
                            }
                        }
                        break;
                }
            }
        }
    }

    /**
     * Same case-insensitive, null-excluding name test as hasModuleProperty, applied to metadata
     * entries.
     */
    private boolean hasModuleMetadataProperty(ModuleMetadataProperty modMetaProp, List<ModuleMetadataProperty> modMetaProps) {
        return modMetaProps.stream().anyMatch(mmp ->
                (modMetaProp.getName() != null && mmp.getName() != null) && mmp.getName().equalsIgnoreCase(modMetaProp.getName())
        );
    }

    /**
     * Throws NoSuchElementException when nothing matches; syncModMetadataProps calls it only after
     * hasModuleMetadataProperty succeeds.
     */
    private ModuleMetadataProperty getModuleMetadataProperty(String modMetaPropName, List<ModuleMetadataProperty> modMetaProps) {
        return modMetaProps.stream().filter(mmp ->
                (modMetaPropName != null && mmp.getName() != null) && mmp.getName().equalsIgnoreCase(modMetaPropName)
        ).findFirst().get();
    }

    /**
     * As with the variable list, the final call consumes the tail of the document and adds an
     * entry filled from no property element.
     */
    private List<ModuleMetadataProperty> parseModuleMetadataProperties(final XMLEventReader xmlReader) {
        List<ModuleMetadataProperty> modMetaProps = new ArrayList<>();
        if (xmlReader != null) {
            while (xmlReader.hasNext()) {
                ModuleMetadataProperty modMetaProp = parseModuleMetadataProperty(xmlReader);
                if (modMetaProp != null) {
                    modMetaProps.add(modMetaProp);
                }
            }
        }
        return modMetaProps;
    }

    /**
     * Fields come only from attributes of the property start tag; child elements are passed over
     * until the property end tag returns the object.
     */
    private ModuleMetadataProperty parseModuleMetadataProperty(final XMLEventReader xmlReader) {
        ModuleMetadataProperty modMetaProp = null;
        if (xmlReader != null) {
            modMetaProp = new ModuleMetadataProperty();

            while (xmlReader.hasNext()) {
                XMLEvent event = SaxUtils.getNextXmlEvent(xmlReader);

                switch (event.getEventType()) {
                    case XMLStreamConstants.START_ELEMENT:
                        StartElement startElement = event.asStartElement();
                        String elementName = startElement.getName().getLocalPart();
                        if (elementName.equalsIgnoreCase("property")) {
                            Iterator<Attribute> attributes = startElement.getAttributes();
                            while (attributes.hasNext()) {
                                Attribute attribute = attributes.next();
                                if (attribute != null) {
                                    // Attributes are matched by local name and exact case, so a
                                    // prefixed simpleValue attribute is read like an unprefixed
                                    // one.
                                    switch (attribute.getName().getLocalPart()) {
                                        case "id":
                                            modMetaProp.setId(attribute.getValue());
                                            break;
                                        case "name":
                                            modMetaProp.setName(attribute.getValue());
                                            break;
                                        case "type":
                                            modMetaProp.setType(attribute.getValue());
                                            break;
                                        case "simpleValue":
                                            modMetaProp.setSimpleValue(attribute.getValue());
                                            break;
                                        case "publicAccess":
                                            modMetaProp.setPublicAccess(Boolean.valueOf(attribute.getValue()));
                                            break;
                                        case "scalable":
                                            modMetaProp.setScalable(Boolean.valueOf(attribute.getValue()));
                                            break;
                                    }
                                }
                            }
                        }
                        break;
                    case XMLStreamConstants.END_ELEMENT:
                        EndElement endElement = event.asEndElement();
                        if (endElement.getName().getLocalPart().equalsIgnoreCase("property")) {
                            return modMetaProp;
                        }
                        break;
                }
            }
        }
        return modMetaProp;
    }

    /**
     * Appends the element built by the model to the root's property children in the metadata
     * namespace and writes the file; a null document leaves the file unchanged.
     */
    private void createModuleMetadataProperty(ModuleMetadataProperty modMetaProp, File file) {
        if (modMetaProp != null && file != null) {
            Document doc = SaxUtils.createXmlDocument(file);
            if (doc != null) {
                // root elements
                Element eRoot = doc.getRootElement();

                // The live JDOM list is filtered by name and namespace, so adding to it attaches
                // the new element to the root.
                List<Element> eProperties = eRoot.getChildren("property", ModuleNamespace.TIBCO_BW_MOD_META_PROPS);

                // property element
                Element eProperty = modMetaProp.createElement();

                eProperties.add(eProperty);

                LogUtils.info("Writing new module metadata property '%s'", modMetaProp.getName());
                SaxUtils.writeXmlDocument(doc, file);
            }
        }
    }

    /**
     * It writes only when both simpleValues are non-null and differ, so a target entry that has no
     * simpleValue is never updated. Example: shared "8080" against application "80" overwrites
     * type, publicAccess and scalable, and also overwrites simpleValue when that attribute is
     * non-empty.
     */
    private void updateModuleMetadataProperty(ModuleMetadataProperty sourceModMetaProp, ModuleMetadataProperty targetModMetaProp, File file) {
        if (sourceModMetaProp != null && targetModMetaProp != null && file != null
                && sourceModMetaProp.getSimpleValue() != null && targetModMetaProp.getSimpleValue() != null
                && !sourceModMetaProp.getSimpleValue().equals(targetModMetaProp.getSimpleValue())) {

            XMLEventReader targetXmlReader = SaxUtils.createXmlEventReader(file);

            while (targetXmlReader.hasNext()) {
                XMLEvent event = SaxUtils.getNextXmlEvent(targetXmlReader);

                switch (event.getEventType()) {
                    case XMLStreamConstants.START_ELEMENT:
                        StartElement startElement = event.asStartElement();
                        String elementName = startElement.getName().getLocalPart();
                        // The first property start tag triggers a full JDOM load that updates
                        // every entry matching the name, ignoring case, followed by a single write
                        // and return.
                        if (elementName.equalsIgnoreCase("property")) {
                            Document doc = SaxUtils.createXmlDocument(file);
                            if (doc != null) {
                                // root elements
                                Element eRoot = doc.getRootElement();

                                // root/property elements
                                List<Element> eProperties = eRoot.getChildren("property", ModuleNamespace.TIBCO_BW_MOD_META_PROPS);
                                for (Element eProperty : eProperties) {
                                    org.jdom2.Attribute aName = eProperty.getAttribute("name");
                                    if (sourceModMetaProp.getName().equalsIgnoreCase(aName.getValue())) {
                                        org.jdom2.Attribute aType = eProperty.getAttribute("type");
                                        aType.setValue(sourceModMetaProp.getType());
                                        // simpleValue is replaced only when the attribute already
                                        // exists with a non-empty value. The name, type,
                                        // publicAccess and scalable attributes have no namespace,
                                        // as createElement writes them, and must be present.
                                        org.jdom2.Attribute aValue = eProperty.getAttribute("simpleValue", ModuleNamespace.TIBCO_BW_MOD_META_PROPS_SCAEXT);
                                        if (aValue != null && !aValue.getValue().isEmpty()) {
                                            aValue.setValue(sourceModMetaProp.getSimpleValue());
                                        }
                                        org.jdom2.Attribute aPublicAccess = eProperty.getAttribute("publicAccess");
                                        aPublicAccess.setValue(String.valueOf(sourceModMetaProp.isPublicAccess()));
                                        org.jdom2.Attribute aScalable = eProperty.getAttribute("scalable");
                                        aScalable.setValue(String.valueOf(sourceModMetaProp.isScalable()));
                                    }
                                }

                                LogUtils.info("Writing updated module metadata property '%s=%s'", sourceModMetaProp.getName(), sourceModMetaProp.getSimpleValue());
                                SaxUtils.writeXmlDocument(doc, file);
                                return;
                            }
                        }
                        break;
                }
            }
        }
    }

    /**
     * Declares the two namespaces on the root each time it is called and rewrites the file; a null
     * document leaves the file as it was.
     */
    private void updateModuleMetadataPropertyRoot(File file) {
        if (file != null) {
            Document doc = SaxUtils.createXmlDocument(file);
            if (doc != null) {
                // root elements
                Element eRoot = doc.getRootElement();
                eRoot.addNamespaceDeclaration(ModuleNamespace.TIBCO_BW_MOD_META_PROPS_HTTPCONN);
                eRoot.addNamespaceDeclaration(ModuleNamespace.TIBCO_BW_MOD_META_PROPS_PROP);
                SaxUtils.writeXmlDocument(doc, file);
            }
        }
    }

    /**
     * Removes only the first root property element whose name attribute matches, ignoring case,
     * and writes the file only when one was found.
     */
    private void deleteModuleMetadataProperty(ModuleMetadataProperty modMetaProp, File file) {
        if (modMetaProp != null && file != null) {
            XMLEventReader xmlReader = SaxUtils.createXmlEventReader(file);

            while (xmlReader.hasNext()) {
                XMLEvent event = SaxUtils.getNextXmlEvent(xmlReader);

                switch (event.getEventType()) {
                    case XMLStreamConstants.START_ELEMENT:
                        StartElement startElement = event.asStartElement();
                        String elementName = startElement.getName().getLocalPart();
                        if (elementName.equalsIgnoreCase("property")) {
                            Document doc = SaxUtils.createXmlDocument(file);
                            if (doc != null) {
                                // root elements
                                Element eRoot = doc.getRootElement();

                                // root/property elements
                                List<Element> eProperties = eRoot.getChildren("property", ModuleNamespace.TIBCO_BW_MOD_META_PROPS);
                                Element ePropertyToRemove = null;
                                for (Element eProperty : eProperties) {
                                    org.jdom2.Attribute aName = eProperty.getAttribute("name");
                                    // Each property scanned must carry a name attribute, since
                                    // getValue is called on the result without a null check.
                                    if (modMetaProp.getName().equalsIgnoreCase(aName.getValue())) {
                                        ePropertyToRemove = eProperty;
                                        break;
                                    }
                                }

                                if (ePropertyToRemove != null) {
                                    eProperties.remove(ePropertyToRemove);
                                    LogUtils.info("Removing module metadata property '%s'", modMetaProp.getName());
                                    SaxUtils.writeXmlDocument(doc, file);
                                }
                                return;
                            }
                        }
                        break;
                }
            }
        }
    }


    /**
     * Case-insensitive test of manifest names; a null name on either side never matches.
     */
    private boolean hasModuleManifestProperty(ModuleManifestProperty modManifestProp, List<ModuleManifestProperty> modManifestProps) {
        return modManifestProps.stream().anyMatch(mmp ->
                (modManifestProp.getProperty() != null && mmp.getProperty() != null) && mmp.getProperty().equalsIgnoreCase(modManifestProp.getProperty())
        );
    }

    /**
     * Unlike the two other list parsers, a call that finds no property text returns null and is
     * not added, so the list holds only named entries.
     */
    private List<ModuleManifestProperty> parseModuleManifestProperties(final XMLEventReader xmlReader) {
        List<ModuleManifestProperty> modManifestProps = new ArrayList<>();
        if (xmlReader != null) {
            while (xmlReader.hasNext()) {
                ModuleManifestProperty modManifestProp = parseModuleManifestProperty(xmlReader);
                if (modManifestProp != null) {
                    modManifestProps.add(modManifestProp);
                }
            }
        }
        return modManifestProps;
    }

    /**
     * The state is a local that starts at "properties" on each call, so non-whitespace text
     * outside a property element never creates an entry.
     */
    private ModuleManifestProperty parseModuleManifestProperty(final XMLEventReader xmlReader) {
        ModuleManifestProperty modManifestProp = null;
        if (xmlReader != null) {
            String curElementName = "properties";
            while (xmlReader.hasNext()) {
                XMLEvent event = SaxUtils.getNextXmlEvent(xmlReader);

                switch (event.getEventType()) {
                    case XMLStreamConstants.START_ELEMENT:
                        StartElement startElement = event.asStartElement();
                        String elementName = startElement.getName().getLocalPart();
                        if (elementName.equalsIgnoreCase("property")) {
                            curElementName = "property";
                        }
                        break;
                    case XMLStreamConstants.CHARACTERS:
                        Characters characters = event.asCharacters();
                        if (!characters.isWhiteSpace()) {
                            switch (curElementName) {
                                case "property":
                                    if (characters.getData() != null) {
                                        // An entry exists only once a property element has
                                        // non-whitespace text; an empty property element returns
                                        // null at its end tag.
                                        modManifestProp = new ModuleManifestProperty(characters.getData());
                                    }
                                    break;
                            }
                        }
                        break;
                    case XMLStreamConstants.END_ELEMENT:
                        EndElement endElement = event.asEndElement();
                        if (endElement.getName().getLocalPart().equalsIgnoreCase("property")) {
                            return modManifestProp;
                        }
                        break;
                }
            }
        }
        return modManifestProp;
    }

    /**
     * Appends the model's element as the last content of the root and writes the file back whole.
     */
    private void createModuleManifestProperty(ModuleManifestProperty modManifestProp, File file) {
        if (modManifestProp != null && file != null) {
            Document doc = SaxUtils.createXmlDocument(file);
            if (doc != null) {
                // root elements
                Element eRoot = doc.getRootElement();

                // property element
                Element eProperty = modManifestProp.createElement();

                eRoot.addContent(eProperty);

                LogUtils.info("Writing new module manifest property '%s'", modManifestProp.getProperty());
                SaxUtils.writeXmlDocument(doc, file);
            }
        }
    }

    /**
     * Matches only property children of the root that have no namespace, comparing each one's full
     * text content with the name, ignoring case. It removes the first match and writes only if one
     * was found.
     */
    private void deleteModuleManifestProperty(ModuleManifestProperty modManifestProp, File file) {
        if (modManifestProp != null && file != null) {
            XMLEventReader xmlReader = SaxUtils.createXmlEventReader(file);

            while (xmlReader.hasNext()) {
                XMLEvent event = SaxUtils.getNextXmlEvent(xmlReader);

                switch (event.getEventType()) {
                    case XMLStreamConstants.START_ELEMENT:
                        StartElement startElement = event.asStartElement();
                        String elementName = startElement.getName().getLocalPart();
                        if (elementName.equalsIgnoreCase("property")) {
                            Document doc = SaxUtils.createXmlDocument(file);
                            if (doc != null) {
                                // root elements
                                Element eRoot = doc.getRootElement();

                                // root/property elements
                                List<Element> eProperties = eRoot.getChildren("property");
                                Element ePropertyToRemove = null;
                                for (Element eProperty : eProperties) {
                                    if ((modManifestProp.getProperty() != null && eProperty != null && eProperty.getValue() != null) && modManifestProp.getProperty().equalsIgnoreCase(eProperty.getValue())) {
                                        ePropertyToRemove = eProperty;
                                        break;
                                    }
                                }

                                if (ePropertyToRemove != null) {
                                    eProperties.remove(ePropertyToRemove);
                                    LogUtils.info("Removing module manifest property '%s'", modManifestProp.getProperty());
                                    SaxUtils.writeXmlDocument(doc, file);
                                }
                                // It returns at the first property start tag whether or not an
                                // entry was removed, so the file is loaded at most once per call.
                                return;
                            }
                        }
                        break;
                }
            }
        }
    }

}
