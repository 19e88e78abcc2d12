/*
 * Exercises the versioning goal on projects built in a temporary folder. Each project gets a
 * pom.xml carrying a tibco.bw.module.version property and, optionally, a META-INF/MANIFEST.MF with
 * a Bundle-Version. Tests link projects with addProjectReference, run the goal on one of them, and
 * compare whole files as text, so any change beyond the version strings fails them: other manifest
 * headers, the parent version or the indentation. The goal also leaves results on the MavenProject
 * objects, which are checked as a property and a final name. A separate test round-trips an XML
 * file through SaxUtils.
 */
package org.ixmeza.tibco.bw.maven.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.maven.plugin.descriptor.PluginDescriptorBuilder;
import org.apache.maven.project.MavenProject;
import org.ixmeza.tibco.bw.maven.plugin.util.SaxUtils;
import org.jdom2.Document;
import org.jdom2.Element;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TibcoBwVersioningMavenPluginTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void versionsProjectAndReferencedModulesButNotExcludedOnes() throws Exception {
        // The main module's 1.2.0-SNAPSHOT should become 1.2.0.qualifier in its manifest and pom.
        // The referenced application's manifest gets the same value, while its pom gets the plain
        // 1.2.0. The shared module is expected to keep 1.0.0.qualifier, with no property or final
        // name set.
        MavenProject module = project("my.module", "1.2.0-SNAPSHOT", "1.0.0.qualifier", true);
        MavenProject app = project("my.application", "0.0.1", "1.0.0", true);
        MavenProject shared = project("tibco-shared-mod", "0.0.1", "1.0.0.qualifier", true);
        module.addProjectReference(app);
        module.addProjectReference(shared);

        TibcoBwVersioningMavenPlugin mojo = new TibcoBwVersioningMavenPlugin();
        mojo.setProject(module);
        // Taking the declared default, not a hand-written list, keeps the test in step with
        // whatever the plugin descriptor declares.
        mojo.setModuleExclusions(Arrays.asList(defaultModuleExclusions().split(",")));
        mojo.execute();

        assertEquals(manifest("1.2.0.qualifier"), read(module, "META-INF/MANIFEST.MF"));
        assertEquals(pom("my.module", "1.2.0.qualifier"), read(module, "pom.xml"));
        assertEquals(manifest("1.2.0.qualifier"), read(app, "META-INF/MANIFEST.MF"));
        assertEquals(pom("my.application", "1.2.0"), read(app, "pom.xml"));
        assertEquals(manifest("1.0.0.qualifier"), read(shared, "META-INF/MANIFEST.MF"));
        assertEquals(pom("tibco-shared-mod", "1.0.0.qualifier"), read(shared, "pom.xml"));

        assertEquals("1.2.0.qualifier", module.getProperties().getProperty("tibco.bw.module.version"));
        // The final name is the artifactId, an underscore and the new module version: my.module
        // and 1.2.0.qualifier give my.module_1.2.0.qualifier.
        assertEquals("my.module_1.2.0.qualifier", module.getBuild().getFinalName());
        assertEquals("1.2.0", app.getProperties().getProperty("tibco.bw.module.version"));
        assertEquals("my.application_1.2.0", app.getBuild().getFinalName());
        assertNull(shared.getProperties().getProperty("tibco.bw.module.version"));
        assertNull(shared.getBuild().getFinalName());
    }

    @Test
    public void releaseVersionPassesThroughAndModuleWithoutManifestGetsPomVersion() throws Exception {
        // No exclusions are set here. A release version such as 2.0.0 is copied unchanged, and the
        // referenced module has no manifest yet still gets 2.0.0 in its pom and final name.
        MavenProject module = project("my.module", "2.0.0", "1.0.0.qualifier", true);
        MavenProject other = project("other.module", "0.0.1", "1.0.0.qualifier", false);
        module.addProjectReference(other);

        TibcoBwVersioningMavenPlugin mojo = new TibcoBwVersioningMavenPlugin();
        mojo.setProject(module);
        mojo.execute();

        assertEquals(manifest("2.0.0"), read(module, "META-INF/MANIFEST.MF"));
        assertEquals(pom("other.module", "2.0.0"), read(other, "pom.xml"));
        assertEquals("other.module_2.0.0", other.getBuild().getFinalName());
    }

    @Test
    public void missingXmlFileGivesAnEmptyDocumentThatIsWrittenInUtf8() throws Exception {
        File file = new File(tmp.getRoot(), "new.xml");
        Document doc = SaxUtils.createXmlDocument(file);
        assertFalse(doc.hasRootElement());

        // Round-tripping ü and ß checks that writing and reading agree on the encoding; a mismatch
        // would change the text.
        SaxUtils.writeXmlDocument(doc.setRootElement(new Element("name").setText("Grüße")), file);
        assertEquals("Grüße", SaxUtils.createXmlDocument(file).getRootElement().getText());
    }

    /** The default that Maven hands to the goal when nothing is configured, split at the comma. */
    private static String defaultModuleExclusions() throws Exception {
        // getResourceAsStream returns null when plugin.xml is not on the test classpath, and the
        // reader constructor then throws NullPointerException, so the test fails before the goal
        // runs.
        try (Reader reader = new InputStreamReader(
                TibcoBwVersioningMavenPluginTest.class.getResourceAsStream("/META-INF/maven/plugin.xml"), StandardCharsets.UTF_8)) {
            return new PluginDescriptorBuilder().build(reader).getMojo("version-mod")
                    .getMojoConfiguration().getChild("moduleExclusions").getAttribute("default-value");
        }
    }

    private MavenProject project(String artifactId, String version, String moduleVersion, boolean withManifest) throws Exception {
        // TemporaryFolder.newFolder throws if the folder already exists, so artifactIds within one
        // test must differ. The pom holds the module version, while the Maven version goes only on
        // the MavenProject.
        File dir = tmp.newFolder(artifactId);
        write(new File(dir, "pom.xml"), pom(artifactId, moduleVersion));
        if (withManifest) {
            write(new File(dir, "META-INF/MANIFEST.MF"), manifest(moduleVersion));
        }
        MavenProject project = new MavenProject();
        project.setArtifactId(artifactId);
        project.setVersion(version);
        // Setting the file makes getBasedir return dir, which both the goal and read depend on.
        project.setFile(new File(dir, "pom.xml"));
        return project;
    }

    private static String manifest(String version) {
        // The Require-Bundle line carries its own bundle-version. Expected files keep it at 1.0.0,
        // so only the Bundle-Version header may change.
        return "Manifest-Version: 1.0\nBundle-Version: " + version + "\nRequire-Bundle: x;bundle-version=\"1.0.0\"\n";
    }

    private static String pom(String artifactId, String version) {
        return "<project>\n  <parent>\n    <artifactId>parent</artifactId>\n    <version>1.0.0</version>\n  </parent>\n"
                + "  <artifactId>" + artifactId + "</artifactId>\n"
                + "  <properties>\n    <tibco.bw.module.version>" + version + "</tibco.bw.module.version>\n  </properties>\n</project>\n";
    }

    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(MavenProject project, String path) throws Exception {
        return new String(Files.readAllBytes(new File(project.getBasedir(), path).toPath()), StandardCharsets.UTF_8);
    }
}
