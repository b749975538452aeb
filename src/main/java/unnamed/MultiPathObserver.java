/*
 * Subclasses supply onEvent, and every watcher shares the eventMask given to the constructor.
 * stopWatching stops and discards the whole list, so the next startWatching builds a fresh one.
 */
package unnamed;

import android.os.FileObserver;

import java.util.ArrayList;
import java.util.List;

// Watches a set of paths with one PathObserver each and forwards their events to onEvent.

public abstract class MultiPathObserver {
	List<PathObserver> watchers;
	int eventMask;
	public static int DEFAULT_EVENT_MASK = FileObserver.CLOSE_WRITE
			| FileObserver.MOVED_FROM
			| FileObserver.MOVED_TO
			| FileObserver.DELETE
			| FileObserver.DELETE_SELF
			| FileObserver.MOVE_SELF;
	public MultiPathObserver( int eventMask ) {
		this.eventMask = eventMask;
	}

	public void stopWatching() {
		if(watchers !=null)
		{   
            for(PathObserver observer : watchers)
		    	observer.stopWatching();
		    watchers.clear();
		    watchers = null;
		}
	}

	public abstract void onEvent(int event, String file);

	public void startWatching(String... paths) {
		boolean firstWatcher = (watchers == null);

		if ( watchers == null ) {
			watchers = new ArrayList<PathObserver>();
		}
		for ( String p : paths) {
			// When the list is new, this call adds a watcher for each given path without a lookup;
			// otherwise a path already watched is skipped.
			if ( firstWatcher || !isWatching(p) ) {
				PathObserver observer = new PathObserver(this,p, eventMask);
				watchers.add(observer);
				observer.startWatching();
			} 
		}
	}

	public boolean isWatching(String path) {
		return findWatcher(path) != null;
	}

	/**
	 * Needs watchers to exist, that is, startWatching called since the last stopWatching; paths
	 * match by exact string.
	 */
	public PathObserver findWatcher(String path) {
		for (PathObserver observer : watchers) {
			if (path.equals(observer.getPath())) {
				return observer;
			}
		}
		return null;
	}
}
