package org.ixmeza.tibco.bw.maven.plugin.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.Namespace;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

/**
 * SAX parser utilities.
 */
public final class SaxUtils {
    /**
     * Creates a XML event reader.
     *
     * @param file
     * @return XML event reader.
     */
    public static XMLEventReader createXmlEventReader(File file) {
        try {
            XMLInputFactory factory = XMLInputFactory.newInstance();
            // Do not resolve external entities
            factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
            // The file is read and closed at once; the parser decodes its bytes by the encoding in
            // the XML declaration.
            return factory.createXMLEventReader(new ByteArrayInputStream(Files.readAllBytes(file.toPath())));
        } catch (IOException | XMLStreamException e) {
            LogUtils.error("Unable to initialize XML event reader used for versioning modules", e);
            // Returns null on failure, so callers must check before reading events.
            return null;
        }
    }

    /**
     * Returns the next XML event based on XML event reader.
     *
     * @param xmlReader
     * @return Next XML event based on XML event reader.
     */
    public static XMLEvent getNextXmlEvent(XMLEventReader xmlReader) {
        try {
            return xmlReader.nextEvent();
        } catch (XMLStreamException e) {
            LogUtils.error("Unable to retrieve XML event used for versioning modules", e);
            // Returns null on a read error, so a caller that uses the event directly will get a
            // NullPointerException.
            return null;
        }
    }

    /**
     * Creates an empty XML document.
     *
     * @param file
     * @param rootElementName
     * @param ns
     */
    public static void createEmptyXmlDocument(File file, String rootElementName, Namespace ns) {
        // Any existing file is deleted and replaced by a document holding only the root element;
        // its old content is lost.
        if (file.exists()) {
            file.delete();
        }

        Document doc = new Document(new Element(rootElementName, ns));
        writeXmlDocument(doc, file);
    }

    /**
     * Creates an XML document from a file.
     *
     * @param file
     * @return XML document based on file content.
     */
    public static Document createXmlDocument(File file) {
        try {
            // A missing file gives an empty Document without a root; nothing is written.
            if (!file.exists()) {
                return new Document();
            }

            SAXBuilder saxBuilder = new SAXBuilder();
            // Do not resolve external entities
            saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            return saxBuilder.build(file);
        } catch (JDOMException | IOException e) {
            LogUtils.error("Unable to create XML document used for versioning modules", e);
            // Returns null on a parse or I/O failure.
            return null;
        }
    }

    /**
     * Writes a XML document to file.
     *
     * @param doc
     * @param file
     */
    public static void writeXmlDocument(Document doc, File file) {
        XMLOutputter xmlOutputter = new XMLOutputter();
        // Pretty format reindents the whole document, so formatting in the original file is not
        // preserved.
        xmlOutputter.setFormat(Format.getPrettyFormat());

        // The stream is closed on all paths and encoded as the declaration says. Write errors are
        // logged and rethrown, so the run stops.
        try (OutputStream out = new FileOutputStream(file)) {
            xmlOutputter.output(doc, out);
        } catch (IOException e) {
            LogUtils.error("Unable to write XML document used for versioning modules", e);
            throw new UncheckedIOException(e);
        }
    }
}
