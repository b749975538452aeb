/*
 * Creates the service's file change observer and starts it on the current album names.
 */
package unnamed;

import com.lorsalix.retinet.smile.MediaHunterService;

/**
 * Runnable to start the FileChangeObserver on the MediaHunterService.
 * 
 */
public class ChangedFileWatcherStarter implements Runnable {

    final MediaHunterService service;

    public ChangedFileWatcherStarter(MediaHunterService service) {
        this.service = service;
    }

    @Override
    public void run() {
        // Only the first run does work, because once an observer is set this check fails.
        if (MediaHunterService.getFileObserver(service) == null) {
            MediaHunterService.setFileObserver(service, new FileChangeObserver(service));
            // The album names list is converted to the array form that startWatching takes.
            MediaHunterService.getFileObserver(service).startWatching(MediaStoreAlbums.getAlbumNames()
                    .toArray(new String[MediaStoreAlbums.getAlbumNames().size()]));
        }
    }

}
