/*
 * Mutable holder for one annotation's status, user text, label, media name, uuid and email. Its
 * setters return the same instance so calls can be chained, e.g. new
 * AnnotationDetails().setStatus(1).setLabel(x).
 */
package unnamed;

public class AnnotationDetails {
    /**
     * Status starts at -1 and every string field starts as an empty string rather than null, so
     * getters return non-null values until a setter stores null.
     */
    private int status = -1;
    private String userText = "";
    private String label = "";
    private String mediaName = "";
    private String uuid = "";
    private String email = "";

    public int getStatus() {
        return status;
    }

    public AnnotationDetails setStatus(int status) {
        this.status = status;
        return this;
    }

    public AnnotationDetails setUserText(String userText) {
        this.userText = userText;
        return this;
    }

    public AnnotationDetails setLabel(String label) {
        this.label = label;
        return this;
    }

    public String getUserText() {
        return userText;
    }

    public AnnotationDetails setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    public String getLabel() {
        return label;
    }

    public AnnotationDetails setEmail(String email) {
        this.email = email;
        return this;
    }

    public String getMediaName() {
        return mediaName;
    }

    public String getUuid() {
        return uuid;
    }

    public String getEmail() {
        return email;
    }
}
