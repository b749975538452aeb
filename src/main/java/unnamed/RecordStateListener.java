package unnamed;

/**
 * Told once the recording hint is done: rec true starts the recording, false ends the screen.
 */
public interface RecordStateListener {

    void onStateChanged(boolean rec);

}
