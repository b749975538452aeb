package unnamed;

import android.content.Context;
import android.widget.Toast;

import com.lorsalix.retinet.smile.MediaHunterService;

/**
 * Runnable to display a Toast for the MediaHunterService. Messages of 50 characters or more are
 * shown for the long duration.
 * 
 */
public class ServiceToastRunnable implements Runnable {

    final MediaHunterService service;
    private final String message;
    private final Context context;
    
    public ServiceToastRunnable(MediaHunterService service, String message, Context activityContext) {
        this.service = service;
        this.message = message;
        this.context = activityContext;
    }

    @Override
    public void run() {
        // A 49-character message shows briefly and a 50-character one shows long. A null message
        // throws here.
        boolean shouldBeLong = message.length() >= 50;
        int duration = shouldBeLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;
        // Uses the given context, not the service, and must run on a thread with a Looper, as
        // Toast requires.
        Toast.makeText(context, message, duration).show();
    }

}
