/*
 * Called by AudioPlayer whenever a play attempt ends, completed or failed.
 */
package unnamed;

public interface PlaybackListener {

    void onPlayed(AudioPlayer player);

}
