/*
 * Turns SAX callbacks into setter calls on the AnnotationParser it was given. startElement clears
 * the text buffer and captures attributes, such as the utterance id and label, the UserText time
 * stamp and the response code, which endElement later pairs with the text that characters
 * accumulates in between. endElement trims and decodes the buffer with TextCodec and chooses a
 * setter by case-insensitive element name, logging and ignoring names it does not know.
 * startDocument clears and endDocument sets the parser's success flag, so it is true only once the
 * whole document has been read.
 */
package unnamed;

import android.util.Log;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

class AnnotationSaxHandler extends DefaultHandler {
    final AnnotationParser parser;
    /**
     * Null until the first element starts; startElement resets it to empty, so the text belongs to
     * the element most recently started.
     */
    private String text = null;
    private int utteranceId = -1;
    private String utteranceLabel = null;
    private String userTimeStamp = null;
    /**
     * Set once an Annotation element starts and cleared only by startDocument, so for the rest of
     * the document it decides whether Utterance ends store their own text.
     */
    private boolean inAnnotation = false;

    AnnotationSaxHandler(AnnotationParser parser){
        super();
        this.parser = parser;
    }

    @Override
    public void characters(char[] chars, int start, int length){
        // Zero-width spaces are removed and each chunk is appended untrimmed, because SAX may split
        // one text run across calls; the whole text is trimmed once in endElement.
        String strippedOfInvSpaces = String.copyValueOf(chars, start, length).replaceAll("\u200B", "");
        this.text += strippedOfInvSpaces;
    }

    @Override
    public void endDocument(){
        parser.setSuccess(true); }

    @Override
    public void endElement(String namespaceUri, String localName, String elementName){

        // Because text is reset only in startElement, an enclosing element sees its last child's
        // text plus any trailing whitespace: for an Utterance holding a Text "hi" followed by a
        // newline, the Utterance end gets "hi" and the newline, trimmed to "hi".
        String cachedText = TextCodec.decode(this.text.trim());

        // UUID and AnnotationId both fill the uuid, and RASServerName and ASRServerName share one
        // field, so whichever comes later in the document wins.
        if ("UUID".equalsIgnoreCase(elementName)){
            parser.setUuid(cachedText);
        }
        else if ("AnnotationId".equalsIgnoreCase(elementName)){
            parser.setUuid(cachedText);
        }
        else if ("RASServerName".equalsIgnoreCase(elementName)) {
            parser.setRasServerName(cachedText);
        }
        else if ("ASRServerName".equalsIgnoreCase(elementName)) {
            parser.setRasServerName(cachedText);
        }
        else if ("TimeStamp".equalsIgnoreCase(elementName)) {
            // Matched by name alone, so a TimeStamp nested inside an Utterance also overwrites
            // this value.
            parser.setRasAsrTimestamp(cachedText);
            Log.d("AnnotationSAXHandler", "TimeStamp:" + parser.getRasAsrTimestamp());
        }
        else if ("Email".equalsIgnoreCase(elementName)) {
            parser.setEmail(cachedText);
            Log.d("AnnotationSAXHandler", "Email: " + parser.getEmail());
        }
        else if ("UserText".equalsIgnoreCase(elementName)){
            // The already decoded text goes through TextCodec.decode once more; the time stamp
            // comes from the time_stamp attribute captured when UserText started, or is null if
            // that attribute was absent.
            parser.setUserText(TextCodec.decode(cachedText));
            parser.setUserTextTimestamp(userTimeStamp);
            Log.d("AnnotationSAXHandler", "UserText: " + parser.getUserText() + "\nTimestamp: " + parser.getUserTextTimestamp());
        }
        else if ("Utterances".equalsIgnoreCase(elementName)) {
            // container element, nothing to store
        }
        else if ("Utterance".equalsIgnoreCase(elementName)){
            // Outside an Annotation element the Utterance's own text is stored; inside one it is
            // skipped and its Text child supplies it. Ids other than 1 and 2, including -1 for a
            // missing id, go to slot 1.
            if (!this.inAnnotation){
                // utteranceId and utteranceLabel come from the attributes of the "Utterance" element (see startElement)
                if (utteranceId == 1) {
                    parser.setUtterance1(cachedText);
                    parser.setUtterance1Label(utteranceLabel);
                } else if (utteranceId == 2) {
                    parser.setUtterance2(cachedText);
                    parser.setUtterance2Label(utteranceLabel);
                } else {
                    parser.setUtterance1(cachedText);
                    parser.setUtterance1Label(utteranceLabel);
                }
            }
        } else if ("Text".equalsIgnoreCase(elementName)) {
            // Routed by the id of the Utterance most recently started; a Text with no preceding
            // Utterance uses the initial -1 and fills slot 1.
            if (utteranceId == 1) {
                parser.setUtterance1(cachedText);
                parser.setUtterance1Label(utteranceLabel);
            } else if (utteranceId == 2) {
                parser.setUtterance2(cachedText);
                parser.setUtterance2Label(utteranceLabel);
            } else {
                parser.setUtterance1(cachedText);
                parser.setUtterance1Label(utteranceLabel);
            }
        }
        else if ("IsASRRequested".equalsIgnoreCase(elementName)) {
            // For example "1" and "TRUE" give true, while "0", "yes" or an empty element give
            // false.
            boolean isRequested = cachedText.equals("1") || cachedText.equalsIgnoreCase("true");
            parser.setRasasrRequested(isRequested);
        }
        else {
            Log.d("AnnotationSAXHandler", "Encountered Element \"" + elementName + "\" in Annotation XML file. Ignoring...");
        }
    }

    @Override
    public void startDocument(){
        parser.setSuccess(false);
        this.inAnnotation = false;
    }

    @Override
    public void startElement(String namespaceUri, String localName, String elementName, Attributes attributes){
        if ("RecognizeResponse".equalsIgnoreCase(elementName)){
            Log.d("AnnotationSAXHandler", "version: " + attributes.getValue("version"));
        }
        else if ("ResponseCode".equalsIgnoreCase(elementName)){
            // -1 is given as the default for the code attribute.
            int responseCode = StreamUtils.parseIntOrDefault(attributes.getValue("code"), -1);
            parser.setSourceType(responseCode);
            Log.d("AnnotationSAXHandler", "response code: " + parser.getSourceType());
        }
        else if ("Annotation".equalsIgnoreCase(elementName)){
            Log.d("AnnotationSAXHandler", "doing annotation.");
            this.inAnnotation = true;
        }
        else if ("Speech".equalsIgnoreCase(elementName)){
            Log.d("AnnotationSAXHandler", "filename: " + attributes.getValue("filename"));
        }
        else if ("UserText".equalsIgnoreCase(elementName)){
            this.userTimeStamp = attributes.getValue("time_stamp");
        }
        else if ("Utterance".equalsIgnoreCase(elementName)) {
            // Cleared first so an Utterance without an id or label does not inherit the previous
            // one's values.
            this.utteranceId = -1;
            this.utteranceLabel = null;
            // Attribute names are case-sensitive, so both spellings are tried.
            String id = attributes.getValue("id");
            if (id == null){
                id = attributes.getValue("Id");
            }
            if (id != null){
                // A non-numeric id throws NumberFormatException out of parse, which
                // AnnotationUtils.loadAnnotation catches.
                this.utteranceId = Integer.parseInt(id);
            }
            this.utteranceLabel = attributes.getValue("label");
        }
        this.text = "";
    }
}
