package br.com.raldazo.taxifonedriver.entity;

/**
 * Whether the driver's session has been authenticated by the dispatch server.
 */
public enum SessionStatus {
    AUTH_UNDONE,
    AUTH_DONE
}
