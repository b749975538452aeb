/*
 * Builds the XML body of a recognize request. Callers set fields through chained setters, then
 * toXmlStream assembles a DOM document from the current values and serializes it into an in-memory
 * stream. The constructor gives every field a default, so toXmlStream works even if no setter is
 * called. Output is indented UTF-8 XML: a comment banner, then a RecognizeRequest root whose child
 * order follows the order of appends in toXmlStream.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class RecognizeRequestBuilder {
    private String version;
    private String clientId;
    private String annotationId;
    /**
     * Written as a decimal text node under MaxResults; defaults to 1.
     */
    private int maxResults;
    /**
     * Serialized as its toString with underscores turned into hyphens, so Locale.US gives en_US
     * and then en-US.
     */
    private Locale language;
    /**
     * Optional: a null or empty value leaves the Device element out entirely.
     */
    private String device;
    private int numFaces;
    private String timestamp;
    private String appVersion;
    private String appName;

    /**
     * Default language that the constructor assigns; shared by every instance.
     */
    public static final Locale locale = Locale.US;

    /**
     * Defaults are empty strings for names, ids, device and timestamp, version 1.0, one result,
     * one face and Locale.US.
     */
    public RecognizeRequestBuilder() {
        setAppName("");
        setAppVersion("");
        setVersion("1.0");
        setClientId("");
        setAnnotationId("");
        setMaxResults(1);
        setLanguage(locale);
        setDevice("");
        setNumFaces(1);
        setTimestamp("");
    }

    /**
     * Uses INDENT for line breaks and the Xalan-specific indent-amount key for a four-space step,
     * with XML 1.0 output in UTF-8.
     */
    private Transformer createTransformer()
    throws
        TransformerConfigurationException
    {
        final TransformerFactory transformerFactory = TransformerFactory.newInstance();
        final Transformer transformer = transformerFactory.newTransformer();

        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
        transformer.setOutputProperty(OutputKeys.METHOD, "xml");
        transformer.setOutputProperty(OutputKeys.VERSION, "1.0");
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        return transformer;
    }

    /**
     * Creates an attribute node on doc with the given value; the caller must still attach it with
     * setAttributeNode.
     */
    private Attr createAttribute(
        final Document doc,
        final String attributeName,
        final String attributeValue)
    {
        final Attr attributeNode = doc.createAttribute(attributeName);
        attributeNode.setValue(attributeValue);
        return attributeNode;
    }

    public RecognizeRequestBuilder setMaxResults(final int maxResults) {
        this.maxResults = maxResults;
        return this;
    }

    public RecognizeRequestBuilder setAppName(final String appName) {
        this.appName = appName;
        return this;
    }

    public RecognizeRequestBuilder setLanguage(Locale language) {
        this.language = language;
        return this;
    }

    /**
     * Each entry becomes one XML comment before the root element, wrapped in one space on each
     * side.
     */
    private static final String headerLines[] = {
        "===============================================================",
        "RETINET Recognize Request Message                              ",
        "==============================================================="
    };

    /**
     * Returns the serialized request as a new byte stream. When a caught exception occurs, its
     * stack trace is printed and the bytes written so far are returned, which is none if the
     * failure comes before transform starts.
     */
    public InputStream toXmlStream() {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        final DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        Document document = null;
        try {
            document = docFactory.newDocumentBuilder().newDocument();
            // Comments are appended to the document node before the root, so they appear ahead of
            // the RecognizeRequest element in the output.
            for (final String header : headerLines) {
                document.appendChild(document.createComment(String.format(" %s ", header)));
            }

            final Element rootElement = document.createElement("RecognizeRequest");
            document.appendChild(rootElement);

            rootElement.setAttributeNode(createAttribute(
                document, "version", version));

            // App is a child of the root. Its name and version attributes pass through
            // StreamUtils.toXmlText, while the text values below are used as stored.
            final Element appElement = document.createElement("App");
            rootElement.appendChild(appElement);
            appElement.setAttributeNode(createAttribute(
                document, "name",
                StreamUtils.toXmlText(appName)));
            appElement.setAttributeNode(createAttribute(
                document, "version",
                StreamUtils.toXmlText(appVersion)));

            final Element clientIdElement = document.createElement("ClientId");
            clientIdElement.appendChild(document.createTextNode(clientId));
            rootElement.appendChild(clientIdElement);

            final Element annotationIdElement = document.createElement("AnnotationId");
            annotationIdElement.appendChild(document.createTextNode(annotationId));
            rootElement.appendChild(annotationIdElement);

            final Element maxResultsElement = document.createElement("MaxResults");
            maxResultsElement.appendChild(document.createTextNode(Integer.toString(maxResults)));
            rootElement.appendChild(maxResultsElement);

            final Element languageElement = document.createElement("Language");
            languageElement.appendChild(document.createTextNode(language.toString().replaceAll("_","-")));
            rootElement.appendChild(languageElement);

            // Every other element is written even when it holds an empty default, so only Device
            // can be absent from the output.
            if (device != null && !device.isEmpty()) {      // device remains optional
                final Element deviceElement = document.createElement("Device");
                deviceElement.appendChild(document.createTextNode(device));
                rootElement.appendChild(deviceElement);
            }

            // Numbers are written with Integer.toString, so a numFaces of 3 yields
            // <NumFaces>3</NumFaces>.
            final Element numFacesElement = document.createElement("NumFaces");
            numFacesElement.appendChild(document.createTextNode(Integer.toString(numFaces)));
            rootElement.appendChild(numFacesElement);

            final Element timestampElement = document.createElement("TimeStamp");
            timestampElement.appendChild(document.createTextNode(timestamp));
            rootElement.appendChild(timestampElement);

            // Serialization runs only after every element is appended; the transformer writes into
            // outputStream, whose bytes are then wrapped in the returned stream.
            DOMSource domSource = new DOMSource(document);
            StreamResult streamResult = new StreamResult(outputStream);
            Transformer transformer = createTransformer();
            transformer.transform(domSource, streamResult);
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (TransformerConfigurationException e) {
            e.printStackTrace();
        } catch (TransformerFactoryConfigurationError e) {
            e.printStackTrace();
        } catch (TransformerException e) {
            e.printStackTrace();
        }

        return new ByteArrayInputStream(outputStream.toByteArray());
    }

    /**
     * Setters store values unchecked and return this for chaining; zero or negative counts pass
     * straight into the XML.
     */
    public RecognizeRequestBuilder setNumFaces(int numFaces) {
        this.numFaces = numFaces;
        return this;
    }

    public RecognizeRequestBuilder setAppVersion(final String appVersion) {
        this.appVersion = appVersion;
        return this;
    }

    public RecognizeRequestBuilder setVersion(final String version) {
        this.version = version;
        return this;
    }

    public RecognizeRequestBuilder setClientId(final String clientId) {
        this.clientId = clientId;
        return this;
    }

    public RecognizeRequestBuilder setAnnotationId(final String annotationId) {
        this.annotationId = annotationId;
        return this;
    }

    public RecognizeRequestBuilder setDevice(final String device) {
        this.device = device;
        return this;
    }

    public RecognizeRequestBuilder setTimestamp(final String timestamp) {
        this.timestamp = timestamp;
        return this;
    }
}
