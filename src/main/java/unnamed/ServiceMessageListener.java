package unnamed;

import com.lorsalix.retinet.smile.MediaHunterService;

/**
 * Listener that passes messages on to the MediaHunterService's Toast routine.
 * 
 */
public class ServiceMessageListener implements ProgressListener {

    final MediaHunterService service;
    
    public ServiceMessageListener(MediaHunterService service) {
        this.service = service;
    }

    @Override
    public void showMessage(String message) {
        // Log messages are shown to the user as service toasts.
        service.showToast(message);
    }

}
