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
 * SAX utilities to read and write XML files.
 *
 */
public final class SaxUtils {

    /**
     * Use the provide file to generate a SAX (low level) parser to read all its contents.
     *
     * @param file The file to be parsed.
     * @return The low level SAX parser for the provided file or null if not successful.
     */
    public static XMLEventReader createXmlEventReader(final File file) {

        try {
            final XMLInputFactory factory = XMLInputFactory.newInstance();
            // Do not resolve external entities
            factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
            // The file is read and closed at once; the parser decodes it by its declared encoding.
            return factory.createXMLEventReader(new ByteArrayInputStream(Files.readAllBytes(file.toPath())));
        } catch (IOException | XMLStreamException e) {
            LogUtils.error("Unable to initialize XML event reader used to create a module profile template", e);
            // Callers must check for null; the cause is only logged.
            return null;
        }
    }

    /**
     * Retrieve the next XML event from the reader provided.
     *
     * @param xmlReader The XML event reader to be used.
     *
     * @return The next XML event to be processed from the reader provided, or null if not successful.
     */
    public static XMLEvent getNextXmlEvent(final XMLEventReader xmlReader) {

        try {
            return xmlReader.nextEvent();
        } catch (XMLStreamException e) {
            LogUtils.error("Unable to retrieve XML event used to create a module profile template", e);
            // Null means a read failure, not the end of input; at the end nextEvent throws
            // NoSuchElementException, which is not caught here.
            return null;
        }
    }

    /**
     * Create an empty XML document with just a root node.
     *
     * @param file The file where the expected document is to be created.
     * @param rootElementName The root element's name.
     * @param ns The namespace of the XML document.
     *
     */
    public static void createEmptyXmlDocument(final File file, final String rootElementName, final Namespace ns) {

        if (file.exists()) {
            // The delete result is ignored; the write below replaces any existing content anyway.
            file.delete();
        }

        final Document doc = new Document(new Element(rootElementName, ns));
        writeXmlDocument(doc,  file);
    }

    /**
     * Initialize an XML document to be used with JDOM.
     *
     * @param file The file where the expected document is to be created.
     *
     */
    public static Document createXmlDocument(final File file) {

        try {

            // A missing file gives an empty document without a root; nothing is written.
            if (!file.exists()) {
                return new Document();
            }

            final SAXBuilder saxBuilder = new SAXBuilder();
            // Do not resolve external entities or DTDs
            saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            saxBuilder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            // Any parse or I/O failure yields null after logging.
            return saxBuilder.build(file);

        } catch (JDOMException | IOException e) {
            LogUtils.error("Unable to create XML document used to create a module profile template", e);
            return null;
        }
    }

    /**
     * Write the given document to the provided file.
     *
     * @param doc The document to be written.
     * @param file The file to contain the document.
     */
    public static void writeXmlDocument(final Document doc, final File file) {
        final XMLOutputter xmlOutputter = new XMLOutputter();
        // Pretty format re-indents and trims whitespace, so the written text may differ from what
        // was read.
        xmlOutputter.setFormat(Format.getPrettyFormat());

        // The stream truncates an existing file and encodes as the declaration says.
        try (OutputStream out = new FileOutputStream(file)) {
            xmlOutputter.output(doc, out);

        } catch (IOException e) {
            // A failure is logged and rethrown, so the run stops.
            LogUtils.error("Unable to write XML document used to create a module profile template", e);
            throw new UncheckedIOException(e);
        }

    }
}
