package org.ixmeza.tibco.bw.maven.plugin;

import com.google.common.base.Charsets;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.events.Characters;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.project.MavenProject;
import org.ixmeza.tibco.bw.maven.plugin.util.LogUtils;
import org.ixmeza.tibco.bw.maven.plugin.util.SaxUtils;

/**
 * TIBCO BusinessWorks module versioning Maven plugin to generate the BW module including the module dependencies with
 * the same version. The plugin also sets the build lifecycle property 'tibco.bw.module.version' and the build final
 * name of the project and its referenced projects.
 */
@Mojo(name = "version-mod")
public class TibcoBwVersioningMavenPlugin extends AbstractMojo {

    private static final String METADATA_DIR = "META-INF";
    private static final String MANIFEST = "MANIFEST.MF";
    private static final String POM = "pom.xml";

    private static final String MANIFEST_VERSION_PROP = "Bundle-Version:";
    private static final String POM_MOD_VERSION_PROP = "tibco.bw.module.version";
    /**
     * Matches a dotted numeric version and an optional alphabetic dot suffix. The lookarounds stop
     * a match from starting after a dot or ending before a digit or dot. Example: in
     * "Bundle-Version: 1.0.0.qualifier" the whole "1.0.0.qualifier" is replaced.
     */
    private static final String VERSION_REGEX = "(?!\\.)(\\d+(\\.\\d+)+)(?:[\\.][A-Za-z]+)?(?![\\d.])";
    private static final String POM_DEV_VERSION = "-SNAPSHOT";
    private static final String MOD_DEV_VERSION = ".qualifier";
    private static final String BUILD_FINAL_NAME_FORMAT = "%s_%s";
    private static final List<String> MOD_NON_QUALIFIER_TYPES = new ArrayList<>();

    static {
        // Custom modules which don't need a .qualifier version
        MOD_NON_QUALIFIER_TYPES.add(".application");
    }

    private List<File> manifests = new ArrayList<>();
    private List<File> poms = new ArrayList<>();

    @Parameter(defaultValue = "${project}", required = true)
    private MavenProject project;

    @Parameter(property = "moduleExclusions", defaultValue = "tibco-bw-shared-mod,tibco-shared-mod")
    private List<String> moduleExclusions = new ArrayList<>();

    /**
     * Maven project as object model.
     *
     * @return
     */
    public MavenProject getProject() {
        return project;
    }

    /**
     * Set Maven project.
     *
     * @param project
     */
    public void setProject(MavenProject project) {
        this.project = project;
    }

    /**
     * The list of excluded modules for versioning.
     *
     * @return
     */
    public List<String> getModuleExclusions() {
        return moduleExclusions;
    }

    /**
     * Set the list of excluded modules for versioning.
     *
     * @param moduleExclusions
     */
    public void setModuleExclusions(List<String> moduleExclusions) {
        this.moduleExclusions = moduleExclusions;
    }

    /**
     * The constructor defines defaults for the list of excluded modules for versioning.
     */
    public TibcoBwVersioningMavenPlugin() {
        // Custom modules which shall be excluded in versioning
        moduleExclusions.add("tibco-bw-shared-mod");
        moduleExclusions.add("tibco-shared-mod");
    }

    /**
     * TIBCO BW module versioning Mojo execution (see {@link AbstractMojo}).
     *
     * @throws MojoExecutionException
     */
    public void execute() throws MojoExecutionException {
        LogUtils.info("Versioning TIBCO BW module...");

        // 1. Set Mojo plugin specific class fields
        setMojoFields();

        // 2. Update all version specific fields based on Maven lifecycle
        versionModules();

        LogUtils.info("Completed versioning of TIBCO BW module!");
    }

    /**
     * Creates a list of all manifest and POM files belonging to the TIBCO BW Maven project.
     */
    private void setMojoFields() {
        // Getting base project level manifest and POM
        File baseProjectManifest = getManifestFile(project);
        if (baseProjectManifest.exists()) {
            manifests.add(baseProjectManifest);
        }
        File baseProjectPom = getPomFile(project);
        if (baseProjectPom.exists()) {
            poms.add(baseProjectPom);
        }

        // Looping through all referenced TIBCO BW modules
        for (Map.Entry<String, MavenProject> entry :
                project.getProjectReferences().entrySet()) {
            // Getting manifest and POM of each modules
            File manifest = getManifestFile(entry.getValue());
            File pom = getPomFile(entry.getValue());
            // Exclusions apply only to referenced projects; the base project's files are always
            // added. Matching is by substring, so "tibco-shared-mod" also excludes any artifact ID
            // that contains it.
            if (manifest.exists() && !contains(entry.getValue().getArtifactId(), moduleExclusions)) {
                manifests.add(manifest);
            }
            if (pom.exists() && !contains(entry.getValue().getArtifactId(), moduleExclusions)) {
                poms.add(pom);
            }
        }

        // Logging all manifests and POMs found (except the ones being excluded)
        if (!manifests.isEmpty()) {
            for (File manifest : manifests) {
                LogUtils.info("TIBCO BW project module manifest: '%s'", manifest.getAbsolutePath());
            }
        }
        if (!poms.isEmpty()) {
            for (File pom : poms) {
                LogUtils.info("TIBCO BW project module POM: '%s'", pom.getAbsolutePath());
            }
        }
    }

    /**
     * Versions all TIBCO BW modules based on current Maven lifecycle version.<br/>
     *
     * 1. Replaces TIBCO BW module dependency version in each manifest file.<br/>
     * 2. Replaces version in each POM file.<br/>
     * 3. Sets the execution lifecycle variable 'tibco.bw.module.version'.
     */
    private void versionModules() {
        // Getting module development version
        String version = project.getVersion();
        // Maps a Maven snapshot onto the module development form, for example "1.2.0-SNAPSHOT"
        // becomes "1.2.0.qualifier". A release version such as "1.2.0" passes through unchanged.
        version = version.replace(POM_DEV_VERSION, MOD_DEV_VERSION);

        // Change manifest dependency versions
        if (!manifests.isEmpty()) {
            for (File manifest : manifests) {
                replaceFileContent(manifest, MANIFEST_VERSION_PROP, VERSION_REGEX, version);
            }
        }

        // Change POM versions
        if (!poms.isEmpty()) {
            for (File pom : poms) {
                // The artifact ID is read from the POM file rather than from the referenced
                // MavenProject. An ID containing ".application" gets the version without
                // ".qualifier". An empty ID keeps the qualifier.
                replaceFileContent(pom, POM_MOD_VERSION_PROP, VERSION_REGEX, contains(getPomArtifactId(pom), MOD_NON_QUALIFIER_TYPES) ? version.replace(MOD_DEV_VERSION, "") : version);
            }
        }

        // Set execution lifecycle property used in all projects and plugin based on its version
        project.getProperties()
                .setProperty(POM_MOD_VERSION_PROP, contains(project.getArtifactId(), MOD_NON_QUALIFIER_TYPES) ? version.replace(MOD_DEV_VERSION, "") : version);
        LogUtils.info("Setting execution lifecycle property '%s=%s' in '%s'", POM_MOD_VERSION_PROP,
                contains(project.getArtifactId(), MOD_NON_QUALIFIER_TYPES) ? version.replace(MOD_DEV_VERSION, "") : version,
                project.getFile().getAbsolutePath());

        // Example: artifact "my.module" at "1.2.0-SNAPSHOT" gives "my.module_1.2.0.qualifier".
        String buildFinalName =
                String.format(BUILD_FINAL_NAME_FORMAT, project.getArtifactId(), contains(project.getArtifactId(), MOD_NON_QUALIFIER_TYPES) ? version.replace(MOD_DEV_VERSION, "") : version);
        project.getBuild().setFinalName(buildFinalName);
        LogUtils.info("Setting execution lifecycle property 'buildFileName=%s' in '%s'", buildFinalName, project.getFile().getAbsolutePath());

        // Set execution lifecycle properties in all TIBCO BW modules
        for (Map.Entry<String, MavenProject> entry : project.getProjectReferences().entrySet()) {
            // Uses the same exclusion rule as when the file lists were built, so excluded modules
            // keep both their files and their build properties.
            if (!contains(entry.getValue().getArtifactId(), moduleExclusions)) {
                entry.getValue()
                        .getProperties()
                        .setProperty(POM_MOD_VERSION_PROP,
                                contains(entry.getValue().getArtifactId(), MOD_NON_QUALIFIER_TYPES) ? version.replace(MOD_DEV_VERSION, "")
                                        : version);

                LogUtils.info("Setting execution lifecycle property '%s=%s' in '%s'",
                        POM_MOD_VERSION_PROP,
                        contains(entry.getValue().getArtifactId(), MOD_NON_QUALIFIER_TYPES) ? version.replace(MOD_DEV_VERSION, "") : version,
                        entry.getValue().getFile().getAbsolutePath());

                String finalName =
                        String.format(BUILD_FINAL_NAME_FORMAT, entry.getValue().getArtifactId(),
                                contains(entry.getValue().getArtifactId(), MOD_NON_QUALIFIER_TYPES) ? version.replace(MOD_DEV_VERSION, "") : version);
                entry.getValue().getBuild().setFinalName(finalName);

                LogUtils.info("Setting execution lifecycle property 'buildFileName=%s' in '%s'", finalName, entry.getValue().getFile().getAbsolutePath());
            }
        }
    }

    /**
     * Returns the manifest file of a Maven project.
     *
     * @param project
     * @return Manifest file.
     */
    private static File getManifestFile(MavenProject project) {
        // Manifest file path: ${basedir}/META-INF/MANIFEST.MF
        String projectDir = project.getBasedir().getAbsolutePath();
        // Uses "/" as the separator, which java.io.File also accepts on Windows.
        return new File(String.format("%s/%s/%s", projectDir, METADATA_DIR, MANIFEST));
    }

    /**
     * Returns the POM file of a Maven project.
     *
     * @param project
     * @return POM file.
     */
    private static File getPomFile(MavenProject project) {
        // POM file path: ${basedir}/pom.xml
        String projectDir = project.getBasedir().getAbsolutePath();
        return new File(String.format("%s/%s", projectDir, POM));
    }

    /**
     * Returns the POM artifact ID.
     *
     * @param pomFile
     * @return Artifact ID.
     */
    private static String getPomArtifactId(File pomFile) {
        String artifactId = "";
        // Counts the artifactId start elements directly under the project root, so those of the
        // parent block, dependencies and plugins are skipped.
        int count = 0;
        // Uses the text of the first such artifactId element, the POM's own
        int matches = 1;
        int depth = 0;

        XMLEventReader xmlReader = SaxUtils.createXmlEventReader(pomFile);
        // If the reader could not be created, the result is "".
        if (xmlReader != null) {
            String curElementName = "";
            while (xmlReader.hasNext()) {
                XMLEvent event = SaxUtils.getNextXmlEvent(xmlReader);
                switch (event.getEventType()) {
                    case XMLStreamConstants.START_ELEMENT:
                        depth++;
                        StartElement startElement = event.asStartElement();
                        curElementName = startElement.getName().getLocalPart();
                        if (curElementName.equalsIgnoreCase("artifactId") && depth == 2) {
                            count++;
                        }
                        break;
                    case XMLStreamConstants.END_ELEMENT:
                        depth--;
                        break;
                    case XMLStreamConstants.CHARACTERS:
                        Characters characters = event.asCharacters();
                        if (!characters.isWhiteSpace()) {
                            switch (curElementName) {
                                case "artifactId":
                                    if (count == matches && depth == 2) {
                                        // Only the text of the matching artifactId element is
                                        // kept. If the file has fewer matches, "" is returned.
                                        artifactId = characters.getData();
                                    }
                                    break;
                            }
                        }
                        break;
                }
            }
        }

        return artifactId;
    }

    /**
     * Check if data String value is contained in the list of Strings.
     *
     * @param value   Value to check for.
     * @param entries List of values to check against.
     * @return True when data String value is contained in the List of Strings. False otherwise.
     */
    private static boolean contains(String value, List<String> entries) {
        boolean isContained = false;
        if (entries != null && !entries.isEmpty()) {
            for (String entry : entries) {
                // Substring match, not equality. A null or empty list never matches.
                if (value.contains(entry)) {
                    isContained = true;
                    break;
                }
            }
        }
        return isContained;
    }

    /**
     * Replaces text content in file.
     *
     * @param file           File to change text content of.
     * @param searchContent  Search text content before replacing.
     * @param contentRegex   Regular expression matching the version string.
     * @param newContent     Text content string to replace version string.
     */
    private static void replaceFileContent(File file, String searchContent, String contentRegex, String newContent) {
        StringBuilder builder = new StringBuilder();

        // Read file content into a list of strings
        List<String> text = null;
        try {
            text = Files.readLines(file, Charsets.UTF_8);
        } catch (IOException e) {
            LogUtils.error("Unable to read TIBCO BW module file for version replacement: '%s'", e, file.getAbsolutePath());
            // Read and write failures are logged and swallowed; the build continues with the file
            // unchanged.
            return;
        }

        // Process file content if available
        boolean isFileContentChanged = false;
        if (text != null && !text.isEmpty()) {
            for (String line : text) {
                // Only lines containing the search key are rewritten. Other version-like text in
                // the file is left alone.
                if (line.contains(searchContent)) {
                    String before = line;
                    // newContent is a regex replacement string, so "$" and "\" in it are treated
                    // specially. Every match on the line is replaced.
                    String after = line.replaceAll(contentRegex, newContent);
                    if (!before.equals(after)) {
                        LogUtils.info("Replacing content '%s' with '%s' in file '%s'", before.trim(), after.trim(), file.getAbsolutePath());
                        line = after;
                        isFileContentChanged = true;
                    }
                }

                // Lines are rejoined with the platform separator, so a rewritten file gets
                // platform line endings and a trailing newline.
                builder.append(line + System.lineSeparator());
            }

            // Write file content to disk if changed
            try {
                // Writing only on change leaves untouched files unmodified on disk.
                if (isFileContentChanged) {
                    Files.write(builder.toString().getBytes(Charsets.UTF_8), file);
                }
            } catch (IOException e) {
                LogUtils.error("Unable to write TIBCO BW module file for version replacement: '%s'", e, file.getAbsolutePath());
            }
        }
    }
}
