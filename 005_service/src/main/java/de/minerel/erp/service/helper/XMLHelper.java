/*
 * Reformats XML bytes by parsing them into a DOM and writing that DOM again through a transformer
 * with no stylesheet. Every parse or transform error leaves as one IllegalArgumentException that
 * keeps the cause.
 */
package de.minerel.erp.service.helper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.annotation.Nonnull;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import lombok.NonNull;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * XML formatting.
 */
public final class XMLHelper {

    /**
     * Parses the document and writes it again as indented UTF-8.
     *
     * @param buffer                 the XML document
     * @param omitXmlDeclaration true to leave out the leading {@code <?xml ...?>} declaration
     * @throws IllegalArgumentException if the buffer is no well-formed XML
     */
    @Nonnull
    public static byte[] prettyPrintByTransformer(@NonNull final byte[] buffer, final boolean omitXmlDeclaration) {
        try {
            final DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            // The parser reads the raw bytes and takes the input encoding from the XML declaration
            // or the byte order mark.
            final Document document = documentBuilderFactory.newDocumentBuilder()
                                                            .parse(new ByteArrayInputStream(buffer));

            final TransformerFactory transformerFactory = TransformerFactory.newInstance();
            // Without a stylesheet the transformer copies the tree as it is; only encoding,
            // indentation and declaration change.
            final Transformer transformer = transformerFactory.newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, StandardCharsets.UTF_8.name());
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            // Namespace-qualified key of the Apache transformer for the indent width, two spaces
            // per level.
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, omitXmlDeclaration ? "yes" : "no");

            final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            // The whole result is held in memory as one byte array.
            transformer.transform(new DOMSource(document), new StreamResult(outputStream));
            return outputStream.toByteArray();
        }
        catch (final ParserConfigurationException | SAXException | IOException | TransformerException e) {
            // The cause's message goes into the text, and the cause itself is chained.
            throw new IllegalArgumentException(String.format("Invalid XML: %s", e.getMessage()), e);
        }
    }

    private XMLHelper() {
    }
}
