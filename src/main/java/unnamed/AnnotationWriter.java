/*
 * Builds an annotation XML document from values set through chained setters and returns it as an
 * in-memory stream. toXmlStream creates a DOM with three header comments and an Annotation root.
 * The root holds App, Email, Contact, TimeStamp, UserText, UUID, a Speech element with one
 * Utterance per list entry, and IsASRRequested. The DOM is then serialized through
 * createTransformer. The names written for Email, TimeStamp, UserText, UUID, Utterance, Text,
 * ASRServerName and IsASRRequested are among those AnnotationSaxHandler matches when parsing.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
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

public class AnnotationWriter {

    /**
     * Written as XML comments ahead of the root element, each padded with one space on each side.
     */
    private static final String[] headerLines = {
            "===============================================================",
            "RETINET Annotation File                                        ",
            "===============================================================", };

    private String appName;
    private String appVersion;
    private String xmlVersion;
    private String email;
    private String altEmail;
    private String firstName;
    private String surname;
    private String annotationId;
    private String annotationName;
    private String timeStamp;
    private String uuid;
    private String speechFilename;
    private String userText;
    private String userTimeStamp;
    private boolean asrRequested;
    /**
     * setUtterances stores the given list itself and getUtterances returns the live list, so later
     * changes by the caller show up in the next toXmlStream.
     */
    List<AnnotationDetails> utterances = new ArrayList<AnnotationDetails>();

    public AnnotationWriter(){
        // Every string field except uuid and speechFilename starts empty, with xmlVersion "1.0";
        // those two stay null until set.
        setAppName("").setAppVersion("").setXmlVersion("1.0").setEmail("").setAltEmail("").setFirstName("")
                .setSurname("").setAnnotationId("").setAnnotationName("").setTimeStamp("")
                .setUserText("").setUserTimeStamp("")
                .setAsrRequested(false).utterances.clear();

    }

    /**
     * Produces indented XML 1.0 in UTF-8, with a four-space indent set through the xslt
     * indent-amount output property.
     */
    private Transformer createTransformer() throws TransformerConfigurationException {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
        transformer.setOutputProperty(OutputKeys.METHOD, "xml");
        transformer.setOutputProperty(OutputKeys.VERSION, "1.0");
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");

        return transformer;
    }

    public AnnotationWriter setUserText(String text){
        this.userText = text;
        return  this;
    }

    public AnnotationWriter setUtterances(List<AnnotationDetails> newUtts){
        this.utterances = newUtts;
        return  this;
    }

    public AnnotationWriter setAsrRequested(boolean toRequest){
        this.asrRequested = toRequest;
        return  this;
    }

    public List<AnnotationDetails> getUtterances(){
        return utterances;
    }

    public AnnotationWriter setUserTimeStamp(String userTimeStamp){
        this.userTimeStamp = userTimeStamp;
        return this;
    }

    /**
     * Builds a fresh document on each call from the current field values. Configuration and
     * transform errors are printed and not rethrown, so the returned stream may then be empty or
     * hold partial output.
     */
    public InputStream toXmlStream(){
        ByteArrayOutputStream annotationStream = new ByteArrayOutputStream();
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        try{
            // Create a document builder using the factory
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            // Create a new document
            Document doc = documentBuilder.newDocument();

            for (String line : headerLines){
                doc.appendChild(doc.createComment(String.format(" %s ", line)));
            }

            // create the root element node
            Element annotationNode = doc.createElement("Annotation");
            doc.appendChild(annotationNode);

            // attributes of Annotation
            Attr versionAttribute = doc.createAttribute("version");
            versionAttribute.setValue(xmlVersion);
            annotationNode.setAttributeNode(versionAttribute);

            // "App" child of "Annotation" (no children, two attributes)
            Element appNode = doc.createElement("App");
            annotationNode.appendChild(appNode);

            // "name" attribute of "App"
            Attr nameAttribute = doc.createAttribute("name");
            // App name and version pass through StreamUtils.emptyIfNull, as does the text of most
            // elements below.
            nameAttribute.setValue(StreamUtils.emptyIfNull(appName));
            appNode.setAttributeNode(nameAttribute);

            // "version" attribute of "App"
            Attr appVersionAttribute = doc.createAttribute("version");
            appVersionAttribute.setValue(StreamUtils.emptyIfNull(appVersion));
            appNode.setAttributeNode(appVersionAttribute);

            // "Email" child of "Annotation" (no children, single contents, no attributes)
            Element emailNode = doc.createElement("Email");
            emailNode.appendChild(doc.createTextNode(StreamUtils.emptyIfNull(StreamUtils.emptyIfNull(email))));
            annotationNode.appendChild(emailNode);

            // "Contact" child of "Annotation" (no children, three attributes)
            Element contactNode = doc.createElement("Contact");
            annotationNode.appendChild(contactNode);

            // "alt_email" attribute of "Contact"
            Attr altEmailAttribute = doc.createAttribute("alt_email");
            // altEmail is set as given, without emptyIfNull or TextCodec.encode.
            altEmailAttribute.setValue(altEmail);
            contactNode.setAttributeNode(altEmailAttribute);

            // "firstname" attribute of "Contact"
            Attr firstNameAttribute = doc.createAttribute("firstname");
            // First name and surname are stored through TextCodec.encode; AnnotationSaxHandler
            // does not read Contact attributes.
            firstNameAttribute.setValue(TextCodec.encode(firstName));
            contactNode.setAttributeNode(firstNameAttribute);

            // "surname" attribute of "Contact"
            Attr surnameAttribute = doc.createAttribute("surname");
            surnameAttribute.setValue(TextCodec.encode(surname));
            contactNode.setAttributeNode(surnameAttribute);

            // "TimeStamp" child of "Annotation" (no children, single contents, no attributes)
            Element timeStampNode = doc.createElement("TimeStamp");
            timeStampNode.appendChild(doc.createTextNode(StreamUtils.emptyIfNull(timeStamp)));
            annotationNode.appendChild(timeStampNode);

            // "UserText" child of "Annotation" (no children, user text content as well as a "time_stamp" attribute)
            Element userTextNode = doc.createElement("UserText");
            annotationNode.appendChild(userTextNode);

            // user text content
            userTextNode.appendChild(doc.createTextNode(StreamUtils.emptyIfNull(TextCodec.encode(userText))));

            // "time_stamp" attribute of "userTextNode"
            Attr userTimeStampAttribute = doc.createAttribute("time_stamp");
            // Written as given; the handler reads it back from this attribute when UserText
            // starts.
            userTimeStampAttribute.setValue(userTimeStamp);
            userTextNode.setAttributeNode(userTimeStampAttribute);

            // "UUID" child of "Annotation" (no children, single contents, no attributes)
            Element uuidNode = doc.createElement("UUID");
            // Read back by AnnotationSaxHandler into the annotation's uuid.
            uuidNode.appendChild(doc.createTextNode(StreamUtils.emptyIfNull(uuid)));
            annotationNode.appendChild(uuidNode);

            // "Speech" child of "Annotation" (child is "Utterances")
            Element speechNode = doc.createElement("Speech");
            annotationNode.appendChild(speechNode);

            // "filename" attribute of "Speech"
            Attr speechFilenameAttribute = doc.createAttribute("filename");
            // Set as given; it stays null if setSpeechFilename is never called.
            speechFilenameAttribute.setValue(speechFilename);
            speechNode.setAttributeNode(speechFilenameAttribute);

            // "Utterances" array child of "Speech"
            Element utterancesNode = doc.createElement("Utterances");
            speechNode.appendChild(utterancesNode);

            //Create an "Utterance" subnode for every entry in the "utterances" list:
            for (AnnotationDetails utt : utterances){
                // "Utterance" child of "Utterances" (two attributes, four child elements)
                Element uttNode = doc.createElement("Utterance");
                utterancesNode.appendChild(uttNode);

                // "id" attribute of "utterance"
                Attr idAttribute = doc.createAttribute("id");
                // The id comes from getStatus; the handler parses it with Integer.parseInt and
                // uses 1 or 2 to pick the utterance slot, with any other value landing in slot 1.
                idAttribute.setValue(String.valueOf(utt.getStatus()));
                uttNode.setAttributeNode(idAttribute);

                // "label" attribute of "utterance"
                Attr labelAttribute = doc.createAttribute("label");
                // String.valueOf turns a null into the text "null", unlike the emptyIfNull used
                // for the child elements.
                labelAttribute.setValue(String.valueOf(utt.getEmail()));
                uttNode.setAttributeNode(labelAttribute);

                // text content of "utterance"
                Element textNode = doc.createElement("Text");
                // Inside an Annotation the handler skips the Utterance's own text, so this Text
                // content is what fills the slot chosen by the id above.
                textNode.appendChild(doc.createTextNode(StreamUtils.emptyIfNull(utt.getUserText())));
                uttNode.appendChild(textNode);

                // ASRServerName comes from getLabel; the handler matches it by name anywhere, so
                // each utterance's value overwrites the annotation's server name when read back.
                Element asrServerNameNode = doc.createElement("ASRServerName");
                asrServerNameNode.appendChild(doc.createTextNode(StreamUtils.emptyIfNull(utt.getLabel())));
                uttNode.appendChild(asrServerNameNode);

                // ASRServerVersion holds getMediaName, and the handler only logs and ignores it.
                Element asrServerVersionNode = doc.createElement("ASRServerVersion");
                asrServerVersionNode.appendChild(doc.createTextNode(StreamUtils.emptyIfNull(utt.getMediaName())));
                uttNode.appendChild(asrServerVersionNode);

                // This nested TimeStamp holds getUuid; when read back, the handler treats it like
                // the top-level TimeStamp, so the last utterance's value replaces that one.
                Element timeStampNodeU = doc.createElement("TimeStamp");
                timeStampNodeU.appendChild(doc.createTextNode(StreamUtils.emptyIfNull(utt.getUuid())));
                uttNode.appendChild(timeStampNodeU);
            }

            // "IsASRRequested" child of "Annotation" (no children, no attributes, text content, false -> 0 true -> 1). this is parsed.
            Element asrNode = doc.createElement("IsASRRequested");
            // The handler reads "1" or "true" as requested, so "0" round-trips as false.
            asrNode.appendChild(doc.createTextNode(asrRequested ? "1" : "0"));
            annotationNode.appendChild(asrNode);

            // converting into xml
            DOMSource source = new DOMSource(doc);

            // print result to output stream
            StreamResult result = new StreamResult(annotationStream);

            // write the content into output stream
            Transformer transformer = createTransformer();
            // Serializes the whole DOM into annotationStream; nothing is written to the buffer
            // before this point.
            transformer.transform(source, result);
        } catch (ParserConfigurationException pce) {
            pce.printStackTrace();
        } catch (TransformerConfigurationException tce){
            tce.printStackTrace();
        } catch (TransformerFactoryConfigurationError tfce){
            tfce.printStackTrace();
        } catch (TransformerException tre){
            tre.printStackTrace();
        }

        // toByteArray copies the buffer, so the returned stream is independent of later calls.
        return new ByteArrayInputStream(annotationStream.toByteArray());
    }

    public AnnotationWriter setAppName(String name){
        this.appName = name;
        return this;
    }

    public AnnotationWriter setAppVersion(String version){
        this.appVersion = version;
        return this;
    }

    /**
     * Goes into the version attribute of the root Annotation element.
     */
    public AnnotationWriter setXmlVersion(String xmlVersion){
        this.xmlVersion = xmlVersion;
        return this;
    }

    public AnnotationWriter setEmail(String email){
        this.email = email;
        return this;
    }

    public AnnotationWriter setAltEmail(String altEmail){
        this.altEmail = altEmail;
        return this;
    }

    public AnnotationWriter setFirstName(String firstName){
        this.firstName = firstName;
        return this;
    }

    public AnnotationWriter setSurname(String surname){
        this.surname = surname;
        return this;
    }

    public AnnotationWriter setAnnotationId(String id){
        this.annotationId = id;
        return this;
    }

    public AnnotationWriter setAnnotationName(String name){
        this.annotationName = name;
        return this;
    }

    /**
     * Becomes the top-level TimeStamp element, which the handler stores through
     * setRasAsrTimestamp.
     */
    public AnnotationWriter setTimeStamp(String timeStamp){
        this.timeStamp = timeStamp;
        return this;
    }

    public AnnotationWriter setUuid(String uuid){
        this.uuid = uuid;
        return this;
    }

    /**
     * Becomes the filename attribute of the Speech element.
     */
    public AnnotationWriter setSpeechFilename(String filename){
        this.speechFilename = filename;
        return this;
    }
}
