package unnamed;

/**
 * Receives the messages a long-running job has for the user.
 */
public interface ProgressListener {
    void showMessage(String message);
}
