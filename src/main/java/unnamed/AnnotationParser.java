/*
 * Reads annotation XML from a stream into the fields inherited from AnnotationEntry, using an
 * AnnotationSaxHandler that writes each recognized element back into this same object. parse
 * switches off external entity and external DTD loading where the SAX implementation allows it,
 * then returns the success flag the handler set.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

public class AnnotationParser extends AnnotationEntry {
    /**
     * Cleared by the handler at document start and set at document end, so true means the whole
     * stream was read.
     */
    protected boolean success = false;

    protected boolean getSuccess(){ return success; }

    public boolean parse(InputStream stream) throws IOException, ParserConfigurationException, SAXException {
        AnnotationSaxHandler handler = new AnnotationSaxHandler(this);
        SAXParserFactory factory = SAXParserFactory.newInstance();
        disableFeature(factory, "http://xml.org/sax/features/external-general-entities");
        disableFeature(factory, "http://xml.org/sax/features/external-parameter-entities");
        disableFeature(factory, "http://apache.org/xml/features/nonvalidating/load-external-dtd");
        SAXParser parser = factory.newSAXParser();
        parser.parse(stream, handler);

        return this.getSuccess();
    }

    protected AnnotationParser setSuccess(boolean success) { this.success = success; return this; }

    /**
     * A factory that rejects the feature is left as it is, so parsing still goes ahead.
     */
    private static void disableFeature(SAXParserFactory factory, String feature) {
        try {
            factory.setFeature(feature, false);
        } catch (ParserConfigurationException | SAXNotRecognizedException | SAXNotSupportedException ex) {
            // feature not available on this parser implementation
        }
    }
}
