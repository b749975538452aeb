/*
 * STAND-IN for the app's recognition server, which cannot be had here. It is a small replacement
 * speaking the same exchange: a multipart/form-data POST with the parts "request" (RecognizeRequest
 * XML), "speech" (the voice note, WAV) and, when the app sends it, "contacts" (the Contacts
 * vocabulary XML), answered with RecognizeResponse XML.
 *
 * IT RECOGNISES NO SPEECH: the WAV is never decoded. The names it answers are picked from the
 * vocabulary the request carried (each Subject's Firstname or Location, each Person's Firstname
 * with Lastname), or from the one last received for the same ClientId, at a position computed from
 * the AnnotationId, so that a test can predict them. Utterance 2 (label "GASR") is the picked
 * name, utterance 1 (label "RAS") the next one when the vocabulary holds more than one.
 *
 * Switches: setResponseCode(1 or 2) answers "upgrade recommended" / "upgrade required";
 * failWithHttpStatus(n) answers HTTP n.
 *
 * Start: new RecognitionServer().start(), then point the app's default shared preference
 * "recognition_server_url" at getUrl(). From a shell: java -cp target/test-classes
 * stubs.RecognitionServer [port]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * Serves requests with handle, which first reads the whole multipart body and adds its parts to
 * requests before any check, so getRequests also shows requests later answered with the set
 * failure status, 400 or 500. Only then does it parse the RecognizeRequest XML. When a contacts
 * part came, it replaces the vocabulary kept for that ClientId; if that part does not parse, it
 * answers 400 and keeps the old vocabulary. Otherwise it builds the answer with response and pick.
 * Any exception gives 500. Callers read the request list from another thread, which is why it is
 * synchronized and why getRequests returns a copy.
 */
public class RecognitionServer implements HttpHandler {

    public static final String SERVER_NAME = "recognition-stand-in";

    private HttpServer server;
    private volatile int responseCode = 0;
    private volatile int failStatus = 0;
    private final Map<String, List<String>> vocabularies = new HashMap<String, List<String>>();
    private final List<Map<String, byte[]>> requests = Collections.synchronizedList(new ArrayList<Map<String, byte[]>>());

    public RecognitionServer start() throws IOException {
        return start(0);
    }

    public RecognitionServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
        return this;
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/recognize";
    }

    /** 0 (the default) answers names; 1 or 2 answers that code without names. */
    public void setResponseCode(int code) {
        responseCode = code;
    }

    /** 0 (the default) answers normally; any other value answers that HTTP status. */
    public void failWithHttpStatus(int status) {
        failStatus = status;
    }

    /** The parts of every request received, by part name. */
    public List<Map<String, byte[]>> getRequests() {
        synchronized (requests) {
            return new ArrayList<Map<String, byte[]>>(requests);
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                send(exchange, 405, new byte[0]);
                return;
            }
            Map<String, byte[]> parts = parseMultipart(exchange.getRequestHeaders().getFirst("Content-Type"),
                    readAll(exchange.getRequestBody()));
            requests.add(parts);
            if (failStatus != 0) {
                send(exchange, failStatus, new byte[0]);
                return;
            }
            Document request = parts.containsKey("request") ? parse(parts.get("request")) : null;
            if (request == null || !"RecognizeRequest".equals(request.getDocumentElement().getTagName())) {
                send(exchange, 400, new byte[0]);
                return;
            }
            String clientId = text(request.getDocumentElement(), "ClientId");
            String annotationId = text(request.getDocumentElement(), "AnnotationId");
            List<String> names;
            synchronized (vocabularies) {
                if (parts.containsKey("contacts")) {
                    Document contacts = parse(parts.get("contacts"));
                    if (contacts == null) {
                        send(exchange, 400, new byte[0]);
                        return;
                    }
                    vocabularies.put(clientId, vocabulary(contacts));
                }
                names = vocabularies.containsKey(clientId) ? vocabularies.get(clientId) : new ArrayList<String>();
            }
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
            send(exchange, 200, response(annotationId, names));
        } catch (Exception e) {
            send(exchange, 500, new byte[0]);
        } finally {
            exchange.close();
        }
    }

    /** The name the stand-in puts in utterance 2 ("GASR") for this id and vocabulary. */
    public static int pick(String annotationId, int vocabularySize) {
        return Math.floorMod(annotationId == null ? 0 : annotationId.hashCode(), vocabularySize);
    }

    private byte[] response(String annotationId, List<String> names) throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        doc.appendChild(doc.createComment(" Recognition server stand-in: no speech was recognised; "
                + "the names are picked from the vocabulary the request carried. "));
        Element root = doc.createElement("RecognizeResponse");
        root.setAttribute("version", "1.0");
        doc.appendChild(root);
        Element code = doc.createElement("ResponseCode");
        code.setAttribute("code", Integer.toString(responseCode));
        root.appendChild(code);
        appendText(doc, root, "AnnotationId", annotationId);
        appendText(doc, root, "RASServerName", SERVER_NAME);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        appendText(doc, root, "TimeStamp", format.format(new Date()));
        Element utterances = doc.createElement("Utterances");
        root.appendChild(utterances);
        if (responseCode == 0 && !names.isEmpty()) {
            int picked = pick(annotationId, names.size());
            if (names.size() > 1) {
                appendUtterance(doc, utterances, 1, "RAS", names.get((picked + 1) % names.size()));
            }
            appendUtterance(doc, utterances, 2, "GASR", names.get(picked));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.transform(new DOMSource(doc), new StreamResult(out));
        return out.toByteArray();
    }

    private static void appendUtterance(Document doc, Element parent, int id, String label, String name) {
        Element utterance = doc.createElement("Utterance");
        utterance.setAttribute("id", Integer.toString(id));
        utterance.setAttribute("label", label);
        parent.appendChild(utterance);
        appendText(doc, utterance, "Text", name);
    }

    private static void appendText(Document doc, Element parent, String name, String value) {
        Element element = doc.createElement(name);
        element.appendChild(doc.createTextNode(value == null ? "" : value));
        parent.appendChild(element);
    }

    /** Subjects give their Firstname or Location; Persons give Firstname and Lastname. */
    private static List<String> vocabulary(Document contacts) {
        List<String> names = new ArrayList<String>();
        NodeList entries = contacts.getDocumentElement().getChildNodes();
        for (int i = 0; i < entries.getLength(); i++) {
            Node node = entries.item(i);
            if (!(node instanceof Element)) {
                continue;
            }
            Element entry = (Element) node;
            String name;
            if ("Subject".equals(entry.getTagName())) {
                name = text(entry, "Firstname");
                if (name.isEmpty()) {
                    name = text(entry, "Location");
                }
            } else if ("Person".equals(entry.getTagName())) {
                name = (text(entry, "Firstname") + " " + text(entry, "Lastname")).trim();
            } else {
                continue;
            }
            if (!name.isEmpty()) {
                names.add(name);
            }
        }
        return names;
    }

    private static String text(Element parent, String name) {
        NodeList nodes = parent.getElementsByTagName(name);
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
    }

    private static Document parse(byte[] xml) {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml));
        } catch (Exception e) {
            return null;
        }
    }

    private static Map<String, byte[]> parseMultipart(String contentType, byte[] body) {
        Map<String, byte[]> parts = new LinkedHashMap<String, byte[]>();
        if (contentType == null || !contentType.startsWith("multipart/form-data")) {
            return parts;
        }
        int at = contentType.indexOf("boundary=");
        if (at < 0) {
            return parts;
        }
        String boundary = contentType.substring(at + 9).replace("\"", "").trim();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length;
            if (headersStart + 1 < body.length && body[headersStart] == '-' && body[headersStart + 1] == '-') {
                break;
            }
            headersStart += 2;
            byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
            int headersEnd = indexOf(body, blank, headersStart);
            if (headersEnd < 0) {
                break;
            }
            int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), headersEnd);
            if (next < 0) {
                break;
            }
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.ISO_8859_1);
            int nameAt = headers.indexOf("name=\"");
            if (nameAt >= 0) {
                String name = headers.substring(nameAt + 6, headers.indexOf('"', nameAt + 6));
                byte[] content = new byte[next - headersEnd - 4];
                System.arraycopy(body, headersEnd + 4, content, 0, content.length);
                parts.put(name, content);
            }
            start = next + 2;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    public static void main(String[] args) throws IOException {
        RecognitionServer server = new RecognitionServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Recognition server stand-in at " + server.getUrl());
    }
}
