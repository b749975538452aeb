package unnamed;

/**
 * Identify a user-selected camera flash mode.
 */
public enum FlashMode { NULL, OFF, ON, AUTO, RED_EYE, TORCH }
