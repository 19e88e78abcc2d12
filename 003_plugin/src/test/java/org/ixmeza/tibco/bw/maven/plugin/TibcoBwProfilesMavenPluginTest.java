/*
 * Exercises the goal that turns META-INF/default.substvar into target/template.substvar.xml. It
 * keeps each global variable's name, type and settable flags, and replaces the value by a
 * placeholder for names with slashes. execute points a MavenProject at a folder, runs the goal
 * with an optional format and returns the output path; template and assertVariable then read the
 * result in the repository namespace. writeProfile writes the inputs from strings built by
 * variable.
 */
package org.ixmeza.tibco.bw.maven.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.apache.maven.project.MavenProject;
import org.ixmeza.tibco.bw.maven.plugin.model.ModuleNamespace;
import org.ixmeza.tibco.bw.maven.plugin.util.SaxUtils;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TibcoBwProfilesMavenPluginTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void writesTemplateWithPlaceholdersIntoNewTargetFolder() throws Exception {
        File dir = tmp.newFolder("my.module");
        writeProfile(dir, variable("BW.APPNODE.NAME", "node", "String", "false", "true")
                + variable("/a/b", "x", "Integer", "true", "false")
                + variable("x///c/d", "y", "Password", "false", "false"));

        // Placeholders come from the slash-separated parts: /a/b gives #{a-b}, x///c/d gives
        // #{c-d}, and BW.APPNODE.NAME, with no slash, keeps its value. The target folder does not
        // exist beforehand, so the goal must create it.
        List<Element> vars = template(execute(dir, null));

        assertEquals(3, vars.size());
        assertVariable(vars.get(0), "BW.APPNODE.NAME", "node", "String", "false", "true");
        assertVariable(vars.get(1), "/a/b", "#{a-b}", "Integer", "true", "false");
        assertVariable(vars.get(2), "x///c/d", "#{c-d}", "Password", "false", "false");
    }

    @Test
    public void usesConfiguredFormatAndWritesRootOnlyWithoutProfile() throws Exception {
        File dir = tmp.newFolder("formatted");
        writeProfile(dir, variable("/a/b", "x", "String", "true", "true"));
        // A format of @{%s} turns /a/b into @{a-b}, so the format wraps the same a-b key that the
        // default #{...} uses.
        assertEquals("@{a-b}", template(execute(dir, "@{%s}")).get(0).getChildText("value", ModuleNamespace.TIBCO_BW_MOD_PROPS));

        // A folder with no profile still yields an output file holding only an empty repository
        // root in the repository namespace.
        Element root = new SAXBuilder().build(execute(tmp.newFolder("empty"), null)).getRootElement();
        assertEquals("repository", root.getName());
        assertEquals(ModuleNamespace.TIBCO_BW_MOD_PROPS, root.getNamespace());
        assertTrue(root.getChildren().isEmpty());
    }

    @Test
    public void missingFileGivesAnEmptyDocumentWithoutWritingIt() {
        File missing = new File(tmp.getRoot(), "missing.xml");
        Document doc = SaxUtils.createXmlDocument(missing);

        assertFalse(doc.hasRootElement());
        assertFalse(missing.exists());
    }

    private static File execute(File dir, String format) throws Exception {
        MavenProject project = new MavenProject();
        project.setFile(new File(dir, "pom.xml"));
        TibcoBwProfilesMavenPlugin mojo = new TibcoBwProfilesMavenPlugin();
        mojo.setProject(project);
        // A null format leaves the goal to its default, which the first test shows as #{...}.
        mojo.setPropertyPlaceholderVarFormat(format);
        mojo.execute();
        return new File(dir, "target/template.substvar.xml");
    }

    private static List<Element> template(File file) throws Exception {
        return new SAXBuilder().build(file).getRootElement()
                .getChild("globalVariables", ModuleNamespace.TIBCO_BW_MOD_PROPS).getChildren("globalVariable", ModuleNamespace.TIBCO_BW_MOD_PROPS);
    }

    private static void assertVariable(Element var, String... expected) {
        // Children are looked up by name, so their order in variable need not match this list, but
        // expected must follow it.
        String[] children = {"name", "value", "type", "deploymentSettable", "serviceSettable"};
        for (int i = 0; i < children.length; i++) {
            assertEquals(children[i], expected[i], var.getChildText(children[i], ModuleNamespace.TIBCO_BW_MOD_PROPS));
        }
        // variable always writes isOverride as true, so this checks only that the value survives
        // into the template.
        assertEquals("true", var.getChildText("isOverride", ModuleNamespace.TIBCO_BW_MOD_PROPS));
    }

    private static String variable(String name, String value, String type, String deploymentSettable, String serviceSettable) {
        return "<globalVariable><name>" + name + "</name><value>" + value + "</value><deploymentSettable>" + deploymentSettable
                + "</deploymentSettable><serviceSettable>" + serviceSettable + "</serviceSettable><type>" + type
                + "</type><isOverride>true</isOverride></globalVariable>";
    }

    private static void writeProfile(File dir, String variables) throws Exception {
        File profile = new File(dir, "META-INF/default.substvar");
        profile.getParentFile().mkdirs();
        Files.write(profile.toPath(), ("<repository xmlns=\"http://www.tibco.com/xmlns/repo/types/2002\"><globalVariables>"
                + variables + "</globalVariables></repository>").getBytes(StandardCharsets.UTF_8));
    }
}
