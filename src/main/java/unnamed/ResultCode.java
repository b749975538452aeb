package unnamed;

/**
 * Outcome of a call to the recognition server.
 */
public enum ResultCode { OK, NETWORK_UNAVAILABLE, SERVER_ERROR }
