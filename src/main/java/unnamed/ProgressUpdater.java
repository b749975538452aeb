package unnamed;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A helper class that updates the player progress bar automatically.
 */
class ProgressUpdater implements Runnable {

    /**
     * Pointing to the audio player.
     */
    final AudioPlayer player;

    /**
     * A flag to tell the progress updater when to stop running.
     */
    private AtomicBoolean stopped;

    /**
     * Instantiating the stopped object.
     *
     * @param player The player that handles the audio playback.
     */
    ProgressUpdater(AudioPlayer player) {
        this.player = player;
        // Atomic because stop() runs from the completion callback while run() loops on the
        // updater's own thread.
        this.stopped = new AtomicBoolean(false);
    }

    /**
     * Stopping the updater.
     */
    public void stop() {
        stopped.set(true);
    }

    /**
     * Running the thread to update progress.
     */
    @Override
    public void run() {
        while (!stopped.get()) {
            if (player.progressBar != null) {
                player.progressBar.setProgress(player.player.getCurrentPosition());
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                // Interruption does not end the loop; only stop() does.
                e.printStackTrace();
            }
        }
        if (player.progressBar != null) {
            // Fills the bar to the full duration once stopped.
            player.progressBar.setProgress(player.player.getDuration());
        }
    }

}
