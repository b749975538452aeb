package unnamed;

/**
 * Enumeration for messages to the Android UI thread.
 */
public enum MainMessageType {
    /**
     * Ordinals are sent as Message.what, so reordering or inserting constants changes which
     * handler case runs.
     */
    SHOW_TOAST,
    SHOW_POPUP,
    GENERATE_NOTIFICATION,
    ORDER_CHANGED,
    GALLERY_ICON_CHANGED,
    CONTENT_OBSERVER_EVENT
}
