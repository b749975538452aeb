/*
 * Turns a picture's recorded voice note into recognised names through the recognition server. The
 * setters fix the account, app name, version and the two change observers before annotate runs.
 * annotate reads the speech from the image, builds the request document, adds a contacts export
 * only when an observer reports a change, posts every part as one multipart request and parses the
 * reply. On source type 0 the results go into the entry and, through writeBack, into the image
 * file; getResponseStatus and getStatus report how the last call ended.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.UUID;

/**
 * Client of the recognition server: sends a picture's voice note with a recognize request (and the
 * contacts and nicknames vocabulary when it changed), and stores the recognised names in the
 * annotation entry and in the picture's annotation document.
 */
public class AnnotationJob {

    private static final String logTag = "AnnotationJob";

    private Context context;
    private String accountName = "";
    private String appName = "";
    private int versionCode = 0;
    /**
     * When either observer reports a change, the contacts export is sent; both are cleared
     * together, and only after an HTTP 200 answer.
     */
    private FlagContentObserver contactsObserver = null;
    private FlagContentObserver nicknamesObserver = null;
    /**
     * Set on every return path of annotate, so it always describes the latest call.
     */
    private ResultCode responseStatus = ResultCode.OK;
    /**
     * Only a readable answer sets it, to the parsed source type; any earlier exit leaves -1.
     */
    private int status = -1;

    public AnnotationJob(Context context, ProgressListener progressListener) {
        this.context = context;
    }

    public void setContactsSource(String accountName) {
        this.accountName = StreamUtils.emptyIfNull(accountName);
    }

    public void setRequestInfo(String appName, int versionCode) {
        this.appName = StreamUtils.emptyIfNull(appName);
        this.versionCode = versionCode;
    }

    public void setContactsObserver(FlagContentObserver observer) {
        this.contactsObserver = observer;
    }

    public void setNicknamesObserver(FlagContentObserver observer) {
        this.nicknamesObserver = observer;
    }

    /**
     * OK when the server was reached and answered a readable document (or nothing was to be sent).
     */
    public ResultCode getResponseStatus() {
        return responseStatus;
    }

    /**
     * The response code of the last answer; -1 when there was none.
     */
    public int getStatus() {
        return status;
    }

    /**
     * True when the entry needs no more recognition: it has no voice note, or the server answered
     * code 0 and the results were stored in the entry and in its picture.
     */
    public boolean annotate(AnnotationEntry entry, int timeoutMillis) {
        // Reset first, so a failed call never reports the code of an earlier answer.
        status = -1;
        String serverUrl = RuntimeSettings.getRecognitionServerUrl(context);
        if (StringUtils.isBlank(serverUrl)) {
            Log.w(logTag, "No recognition server set.");
            responseStatus = ResultCode.NETWORK_UNAVAILABLE;
            return false;
        }

        XmpImageFile image = new XmpImageFile(new File(entry.getMediaFilename()));
        // Speech is read only when the image has a UUID. No UUID or no speech stream counts as
        // nothing to recognise, and the method returns true.
        InputStream speechStream = image.hasUuid() ? image.getSpeechStream() : null;
        byte[] speech = speechStream != null ? StreamUtils.readBytes(speechStream) : null;
        if (speech == null) {
            // Nothing to recognise.
            responseStatus = ResultCode.OK;
            return true;
        }

        byte[] request = StreamUtils.readBytes(new RecognizeRequestBuilder()
                .setAppName(appName)
                .setAppVersion(Integer.toString(versionCode))
                .setClientId(accountName)
                .setAnnotationId(entry.getUuid())
                .setLanguage(Locale.getDefault())
                .setDevice(ImageUtils.getDeviceName())
                .setTimestamp(TimestampUtils.formatNow())
                .toXmlStream());

        byte[] contacts = null;
        // A null observer counts as unchanged, so with no observers set the contacts part is never
        // sent.
        if ((contactsObserver != null && contactsObserver.isChanged()) || (nicknamesObserver != null && nicknamesObserver.isChanged())) {
            contacts = StreamUtils.readBytes(new ContactsExporter()
                    .setClientId(accountName)
                    .setTimestamp(TimestampUtils.formatNow())
                    .toXmlStream(context));
        }

        AnnotationParser response = new AnnotationParser();
        HttpURLConnection connection = null;
        try {
            // A new boundary for each request, e.g. "AnnotationJob" followed by the 32 hex digits
            // left once the UUID's dashes are dropped.
            String boundary = "AnnotationJob" + UUID.randomUUID().toString().replace("-", "");
            connection = (HttpURLConnection) new URL(serverUrl).openConnection();
            connection.setConnectTimeout(timeoutMillis);
            connection.setReadTimeout(timeoutMillis);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            OutputStream out = connection.getOutputStream();
            writePart(out, boundary, "request", "request.xml", "text/xml", request);
            writePart(out, boundary, "speech", image.getSpeechKey(), "audio/wav", speech);
            if (contacts != null) {
                writePart(out, boundary, "contacts", "contacts.xml", "text/xml", contacts);
            }
            // Parts go in the order request, speech, then contacts; the final boundary with
            // trailing dashes closes the body.
            out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
            out.close();

            int httpCode = connection.getResponseCode();
            // Any code other than 200 counts as a server error, and the observers stay flagged, so
            // the vocabulary goes out again on the next call.
            if (httpCode != HttpURLConnection.HTTP_OK) {
                Log.w(logTag, String.format("Recognition server answered HTTP %d.", httpCode));
                responseStatus = ResultCode.SERVER_ERROR;
                return false;
            }
            // Flags are cleared before parsing, so a reply that then fails to parse still counts
            // as the vocabulary having been delivered.
            if (contacts != null) {
                // The server holds the vocabulary now.
                if (contactsObserver != null) contactsObserver.clearChanged();
                if (nicknamesObserver != null) nicknamesObserver.clearChanged();
            }
            InputStream in = connection.getInputStream();
            try {
                if (!response.parse(in)) {
                    responseStatus = ResultCode.SERVER_ERROR;
                    return false;
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Log.w(logTag, "Recognition server not reached: " + e);
            responseStatus = ResultCode.NETWORK_UNAVAILABLE;
            return false;
        } catch (Exception e) {
            Log.w(logTag, "Recognition response not readable: " + e);
            responseStatus = ResultCode.SERVER_ERROR;
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        responseStatus = ResultCode.OK;
        status = response.getSourceType();
        // A nonzero source type leaves responseStatus OK but returns false without touching the
        // entry or the file.
        if (status != 0) {
            return false;
        }

        // The entry is filled before writeBack, so if writing the file fails the method returns
        // false while the entry already holds the results.
        entry.setUtterance1(response.getUtterance1())
                .setUtterance1Label(response.getUtterance1Label())
                .setUtterance2(response.getUtterance2())
                .setUtterance2Label(response.getUtterance2Label())
                .setRasServerName(response.getRasServerName())
                .setRasAsrTimestamp(response.getRasAsrTimestamp());

        return writeBack(image, response);
    }

    /**
     * Puts the results into the picture's annotation document, so that a later re-read of the
     * file keeps them and does not ask for recognition again.
     */
    private boolean writeBack(XmpImageFile image, AnnotationParser response) {
        // The picture's current document is parsed first so its other fields survive; if it is
        // missing or unreadable, a fresh parser carries only what is set below.
        AnnotationParser document = new AnnotationParser();
        try {
            InputStream xml = image.getXmlStream();
            if (xml != null) {
                document.parse(xml);
            }
        } catch (Exception e) {
            Log.w(logTag, "Annotation document not readable: " + e);
        }
        document.setUtterance1(response.getUtterance1())
                .setUtterance1Label(response.getUtterance1Label())
                .setUtterance2(response.getUtterance2())
                .setUtterance2Label(response.getUtterance2Label())
                .setRasServerName(response.getRasServerName())
                .setRasAsrTimestamp(response.getRasAsrTimestamp())
                .setRasasrRequested(false);
        // A UUID already in the document wins; the image's UUID is used only when that one is
        // blank.
        if (StringUtils.isBlank(document.getUuid())) {
            document.setUuid(image.getUuid().toString());
        }
        // The caption defaults to the recognised names, in the picture as in its row.
        document.applyNicknameDefaults(context);

        // The merged document is rebuilt with its e-mail, the speech key and the app name and
        // version, and the result of close becomes annotate's result.
        image.setXmlStream(ImageUtils.buildRequestStream(document, document.getEmail(), image.getSpeechKey(), appName, versionCode));
        return image.close();
    }

    /**
     * Writes one part: boundary line, Content-Disposition with name and filename, Content-Type, a
     * blank line, the raw bytes and a closing CRLF. For the request part that means name
     * "request", filename "request.xml" and type text/xml.
     */
    private static void writePart(OutputStream out, String boundary, String name, String fileName, String type, byte[] content) throws IOException {
        String head = "--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + fileName + "\"\r\n"
                + "Content-Type: " + type + "\r\n\r\n";
        out.write(head.getBytes("UTF-8"));
        out.write(content);
        out.write("\r\n".getBytes("UTF-8"));
    }
}
