package unnamed;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

import java.util.ArrayList;

/**
 * Constructs a {@link Notification} object.
 */
public class NotificationBuilder {

	Notification notification;
	ArrayList<aq> actions = new ArrayList<aq>();
	CharSequence contentInfo;
	CharSequence subText;
	PendingIntent contentIntent;
	PendingIntent deleteIntent;
	Bitmap largeIcon;
	CharSequence contentTitle;
	CharSequence contentText;
	ba style;
	int number;
	boolean showWhen;
	Context context;
	int progressMax;
	int progress;
	boolean indeterminate;
	RemoteViews contentView;
	int defaults;

	public NotificationBuilder(Context context) {
		notification = new Notification();
		this.context = context;

		// Starts stamped with the current time on the default audio stream, with no defaults.
		notification.when = System.currentTimeMillis();
		notification.audioStreamType =
				Notification.STREAM_DEFAULT;
		defaults = 0;
	}

	/**
	 * Set or clear a flag on the notification.
	 * @param mask the flag bits
	 * @param value whether to set or clear them
	 */
	private void setFlag(int mask, boolean value) {
		// Only the bits in mask change. For example, clearing 0x10 from 0x12 leaves 0x02.
		if (value) {
			notification.flags |= mask;
		} else {
			notification.flags &= ~mask;
		}
	}

	/**
	 * Setters that do not write to notification directly keep their values in builder fields, and
	 * this builder is passed whole to build.
	 */
	public Notification build() { return ap.a.a(this); }

	// public accessor
	public NotificationBuilder setIcon(int icon) {
		notification.icon = icon;
		return this;
	}
	public NotificationBuilder setWhen(long when) {
		notification.when = when;
		return this;
	}
	public NotificationBuilder setContentIntent(
			PendingIntent contentIntent) {
		this.contentIntent = contentIntent;
		return this;
	}

	public NotificationBuilder setLargeIcon(Bitmap largeIcon) {
		this.largeIcon = largeIcon;
		return this;
	}

	public NotificationBuilder setContentTitle(CharSequence contentTitle) {
		this.contentTitle = contentTitle;
		return this;
	}

	public NotificationBuilder setOnlyAlertOnce(boolean autoCancel) {
		setFlag(Notification.FLAG_ONLY_ALERT_ONCE, autoCancel);
		return this;
	}


	public NotificationBuilder setContentText(CharSequence contentText) {
		this.contentText = contentText;
		return this;
	}

	public NotificationBuilder setAutoCancel(boolean autoCancel) {
		setFlag(Notification.FLAG_AUTO_CANCEL, autoCancel);
		return this;
	}

	public NotificationBuilder setTicker(CharSequence text) {
		notification.tickerText = text;
		return this;
	}
}
