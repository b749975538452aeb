/*
 * Watches one path and passes each event to its MultiPathObserver owner, joining the path and the
 * event's name with a slash, so /a and b.jpg give /a/b.jpg.
 */
package unnamed;

import android.os.FileObserver;

public class PathObserver extends FileObserver {
	final MultiPathObserver owner;
	private String path;
	/**
	* Register a directory observer requesting a collection of observations.
	*/
	public PathObserver( MultiPathObserver owner, String path, int eventMask ) {
		super(path,eventMask);
		this.owner = owner;
		this.path = path;
	}

	public final String getPath() {
		return path;
	}

	@Override 
	public void onEvent(int event, String path) {
		path = this.path + "/" + path;
		owner.onEvent(event, path);
	}
}
