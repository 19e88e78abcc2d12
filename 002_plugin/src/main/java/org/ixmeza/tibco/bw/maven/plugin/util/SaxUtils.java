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
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

public final class SaxUtils {

	/**
	 * Returns null on failure, so callers must check the result.
	 */
	public static XMLEventReader createXmlEventReader(final File moduleFile) {

        try {
            final XMLInputFactory factory = XMLInputFactory.newInstance();
            // do not resolve external entities
            factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            // The file is read and closed at once; the parser decodes its bytes by the declared
            // encoding.
            return factory.createXMLEventReader(new ByteArrayInputStream(Files.readAllBytes(moduleFile.toPath())));
        } catch (IOException | XMLStreamException e) {
            LogUtils.error("Unable to initialize XML event reader used to sync module properties", e);
            return null;
        }

	}
	
    public static XMLEvent getNextXmlEvent(final XMLEventReader xmlReader) {

        try {
            // Only XMLStreamException is caught. Reading past the last event still throws
            // NoSuchElementException.
            return xmlReader.nextEvent();
        } catch (XMLStreamException e) {
        	LogUtils.error("Unable to retrieve XML event used to sync module properties", e);
            return null;
        }

    }
	
	public static void createEmptyXmlDocument(final File file, final String rootElementName) {

		// Any existing file is replaced. The result of delete is ignored, and the write truncates
		// the file anyway.
		if (file.exists()) {
			file.delete();
		}
		
		final Document doc = new Document(new Element(rootElementName));
		SaxUtils.writeXmlDocument(doc, file);

	}
	
	public static Document createXmlDocument(final File file) {

		try {
			// A missing file gives an empty Document without a root; nothing is written.
			if (!file.exists())
			{
				return new Document();
			}
            final SAXBuilder saxBuilder = new SAXBuilder();
            // do not resolve external entities or DTDs
            saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            saxBuilder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            // Returns null if the file cannot be read or parsed.
            return saxBuilder.build(file);
		} catch (JDOMException | IOException e) {
			LogUtils.error("Unable to create XML document used to sync module properties", e);
			return null;
		}

	}

	public static void writeXmlDocument(final Document doc, final File file) {
		
        final XMLOutputter xmlOutputter = new XMLOutputter();
        // Pretty format re-indents the whole file on every write.
        xmlOutputter.setFormat(Format.getPrettyFormat());

        // The stream is closed on all paths and encoded as the declaration says. A failure is
        // logged and rethrown, so the run stops.
        try (OutputStream out = new FileOutputStream(file)) {
			xmlOutputter.output(doc, out);
		} catch (IOException e) {
			LogUtils.error("Unable to write XML document used to sync module properties", e);
			throw new UncheckedIOException(e);
		}

	}

}
