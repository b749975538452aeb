package unnamed;

import android.media.MediaPlayer;

/**
 * Stops the progress updater and fills the bar to the full duration. Then it reports the finished
 * playback to the AudioPlayer's listener, if one is set.
 */
class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {
    private final AudioPlayer owner;
    /**
     * Pointing to the audio player.
     */
    final AudioPlayer player;

    /**
     * @param player The player playing the audio.
     * @param owner  The player passed to the playback listener.
     */
    PlaybackCompletionListener(AudioPlayer player, AudioPlayer owner) {
        this.player = player;
        this.owner = owner;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Without a progress bar there is no updater.
        if (player.progressUpdater != null) {
            player.progressUpdater.stop();
            player.progressBar.setProgress(mp.getDuration());
        }
        if (player.listener != null) {
            // The listener receives owner, not player; AudioPlayer passes itself as both.
            player.listener.onPlayed(owner);
        }
    }
}
