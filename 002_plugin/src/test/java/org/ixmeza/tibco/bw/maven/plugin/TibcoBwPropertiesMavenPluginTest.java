/*
 * Exercises the goal that copies selected global variables from a shared module into an
 * application module. Each module folder holds default.substvar, with variables as name and value
 * elements, and module.bwm, with the same pairs as sca:property attributes. The goal edits both
 * files in the application and keeps the names it synced in props.mf, which lets a later run
 * remove names the shared module no longer has. Every test starts from the pair of folders built
 * in setUp and reads results back with small parsers that turn each file into a map or a list.
 */
package org.ixmeza.tibco.bw.maven.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.maven.project.MavenProject;
import org.ixmeza.tibco.bw.maven.plugin.model.ModuleNamespace;
import org.ixmeza.tibco.bw.maven.plugin.util.SaxUtils;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TibcoBwPropertiesMavenPluginTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File shared;
    private File app;
    private TibcoBwPropertiesMavenPlugin mojo;

    @Before
    public void setUp() throws Exception {
        // The shared module lies in the workspace root, two directories above the application's
        // pom, and the goal locates it by the name given to setSharedModuleProject.
        File workspace = tmp.newFolder("ws");
        shared = new File(workspace, "shared-mod/META-INF");
        app = new File(workspace, "app/app/META-INF");
        // Shared and application start with different /db/Pool values, 20 and 10, so an update is
        // visible. /own exists only in the application, so the tests can show that unlisted names
        // survive.
        write(shared, "BW.APPNODE.NAME", "node", "/db/Url", "jdbc:new", "/db/Pool", "20");
        write(app, "BW.APPNODE.NAME", "node", "/db/Pool", "10", "/own", "mine");

        MavenProject project = new MavenProject();
        project.setFile(new File(workspace, "app/app/pom.xml"));
        mojo = new TibcoBwPropertiesMavenPlugin();
        mojo.setProject(project);
        mojo.setSharedModuleProject("shared-mod");
        // Only these two names are to be synced; BW.APPNODE.NAME is equal on both sides at first.
        mojo.setModulePropertyInclusions(Arrays.asList("/db/Url", "/db/Pool"));
    }

    @Test
    public void addsAndUpdatesGlobalVariablesAndRecordsEachOnce() throws Exception {
        // Running twice checks that the goal can repeat. /db/Pool is updated to 20 in place,
        // /db/Url is added once, and props.mf still lists each name once. Map comparison ignores
        // order, while recorded returns a list, so order and duplicates count there.
        mojo.execute();
        mojo.execute();

        assertEquals(map("BW.APPNODE.NAME", "node", "/db/Pool", "20", "/own", "mine", "/db/Url", "jdbc:new"), variables(app));
        assertEquals(Arrays.asList("/db/Url", "/db/Pool"), recorded(app));
    }

    @Test
    public void addsAndUpdatesModuleMetadataProperties() throws Exception {
        mojo.execute();

        assertEquals(map("BW.APPNODE.NAME", "node", "/db/Pool", "20", "/own", "mine", "/db/Url", "jdbc:new"), metadata(app));
        Element root = new SAXBuilder().build(new File(app, "module.bwm")).getRootElement();
        // getNamespace with a prefix looks up declarations in scope. These asserts therefore
        // require the goal to declare the httpconnector and property prefixes on the composite
        // root, which the written input lacks.
        assertNotNull(root.getNamespace("httpconnector"));
        assertNotNull(root.getNamespace("property"));
    }

    @Test
    public void removesSyncedNamesThatTheSharedModuleDropped() throws Exception {
        mojo.execute();
        // Rewriting the shared files without /db/Url makes the second run drop it from both
        // application files and from props.mf. /own is untouched because it was never recorded.
        write(shared, "BW.APPNODE.NAME", "node", "/db/Pool", "20");
        mojo.execute();

        assertEquals(map("BW.APPNODE.NAME", "node", "/db/Pool", "20", "/own", "mine"), variables(app));
        assertEquals(map("BW.APPNODE.NAME", "node", "/db/Pool", "20", "/own", "mine"), metadata(app));
        assertEquals(Arrays.asList("/db/Pool"), recorded(app));
    }

    @Test
    public void selectsNamesByPrefixInclusionsAndSyncAllAndSkipsMissingSharedModule() throws Exception {
        write(shared, "BW.APPNODE.NAME", "changed", "/db/Url", "jdbc:new", "/db/Pool", "20");
        // BW.APPNODE.NAME changes in the shared module and is listed, yet the application keeps
        // node, both here and after syncAll. /db/Pool is not listed, so it stays 10 until syncAll
        // makes it follow the shared 20.
        mojo.setModulePropertyInclusions(Arrays.asList("/db/Url", "BW.APPNODE.NAME"));
        mojo.execute();
        assertEquals(map("BW.APPNODE.NAME", "node", "/db/Pool", "10", "/own", "mine", "/db/Url", "jdbc:new"), variables(app));
        assertEquals(map("BW.APPNODE.NAME", "node", "/db/Pool", "10", "/own", "mine", "/db/Url", "jdbc:new"), metadata(app));

        mojo.setSyncAllModuleProperties(true);
        mojo.execute();
        assertEquals(map("BW.APPNODE.NAME", "node", "/db/Pool", "20", "/own", "mine", "/db/Url", "jdbc:new"), variables(app));
        assertEquals(Arrays.asList("/db/Url", "/db/Pool"), recorded(app));

        // Byte copies let the missing shared module case prove that the files are not rewritten at
        // all, not merely left with equal content.
        byte[] substvar = Files.readAllBytes(new File(app, "default.substvar").toPath());
        byte[] bwm = Files.readAllBytes(new File(app, "module.bwm").toPath());
        mojo.setSharedModuleProject("missing-mod");
        mojo.execute();
        assertArrayEquals(substvar, Files.readAllBytes(new File(app, "default.substvar").toPath()));
        assertArrayEquals(bwm, Files.readAllBytes(new File(app, "module.bwm").toPath()));
    }

    @Test
    public void keepsNonAsciiValuesOnAPlatformWithAnotherCharset() throws Exception {
        // Values with ü and ß must survive in both files. If any read or write used the platform
        // default charset on a non-UTF-8 platform, they would come back changed.
        write(shared, "BW.APPNODE.NAME", "node", "/db/Url", "jdbc:ü", "/db/Pool", "20");
        write(app, "BW.APPNODE.NAME", "node", "/db/Pool", "10", "/own", "Grüße");
        mojo.execute();

        Map<String, String> expected = map("BW.APPNODE.NAME", "node", "/db/Pool", "20", "/own", "Grüße", "/db/Url", "jdbc:ü");
        assertEquals(expected, variables(app));
        assertEquals(expected, metadata(app));
    }

    @Test
    public void givesAMissingFileAnEmptyDocumentWithoutWritingIt() {
        File missing = new File(app, "missing.xml");
        Document doc = SaxUtils.createXmlDocument(missing);

        assertNotNull(doc);
        assertFalse(doc.hasRootElement());
        assertFalse(missing.exists());
    }

    /** Writes default.substvar and module.bwm holding the given name and value pairs. */
    private static void write(File dir, String... nameValues) throws Exception {
        StringBuilder vars = new StringBuilder("<repository xmlns=\"http://www.tibco.com/xmlns/repo/types/2002\"><globalVariables>");
        StringBuilder props = new StringBuilder("<sca:composite xmlns:sca=\"http://www.osoa.org/xmlns/sca/1.0\""
                + " xmlns:scaext=\"http://xsd.tns.tibco.com/amf/models/sca/extensions\" xmlns:xmi=\"http://www.omg.org/XMI\">");
        // Pairs are read two at a time, so an odd count throws ArrayIndexOutOfBoundsException.
        // Using i in xmi:id keeps each id distinct: _0, _2, _4.
        for (int i = 0; i < nameValues.length; i += 2) {
            vars.append("<globalVariable><name>").append(nameValues[i]).append("</name><value>").append(nameValues[i + 1])
                    .append("</value><deploymentSettable>true</deploymentSettable><serviceSettable>false</serviceSettable>")
                    .append("<type>String</type><isOverride>false</isOverride></globalVariable>");
            props.append("<sca:property xmi:id=\"_").append(i).append("\" name=\"").append(nameValues[i])
                    .append("\" type=\"xsd:string\" scaext:simpleValue=\"").append(nameValues[i + 1])
                    .append("\" publicAccess=\"true\" scalable=\"false\"/>");
        }
        dir.mkdirs();
        Files.write(new File(dir, "default.substvar").toPath(), vars.append("</globalVariables></repository>").toString().getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "module.bwm").toPath(), props.append("</sca:composite>").toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, String> variables(File dir) throws Exception {
        Map<String, String> values = new LinkedHashMap<>();
        Element root = new SAXBuilder().build(new File(dir, "default.substvar")).getRootElement();
        // Names and values sit in the repository namespace that the input declares as default, so
        // lookups without that namespace would return null.
        for (Element var : root.getChild("globalVariables", ModuleNamespace.TIBCO_BW_MOD_PROPS).getChildren()) {
            values.put(var.getChildText("name", ModuleNamespace.TIBCO_BW_MOD_PROPS), var.getChildText("value", ModuleNamespace.TIBCO_BW_MOD_PROPS));
        }
        return values;
    }

    private static Map<String, String> metadata(File dir) throws Exception {
        Map<String, String> values = new LinkedHashMap<>();
        for (Element property : new SAXBuilder().build(new File(dir, "module.bwm")).getRootElement().getChildren()) {
            // name is an unprefixed attribute, while simpleValue is in the scaext namespace,
            // matching how write builds each sca:property.
            values.put(property.getAttributeValue("name"), property.getAttributeValue("simpleValue", ModuleNamespace.TIBCO_BW_MOD_META_PROPS_SCAEXT));
        }
        return values;
    }

    private static List<String> recorded(File dir) throws Exception {
        List<String> names = new ArrayList<>();
        // props.mf is parsed as XML, and each child of its root holds one synced name as text.
        for (Element property : new SAXBuilder().build(new File(dir, "props.mf")).getRootElement().getChildren()) {
            names.add(property.getText());
        }
        return names;
    }

    private static Map<String, String> map(String... nameValues) {
        Map<String, String> values = new LinkedHashMap<>();
        for (int i = 0; i < nameValues.length; i += 2) {
            values.put(nameValues[i], nameValues[i + 1]);
        }
        return values;
    }
}
