package app.activation;

/** How the registration file is synced to storage. */
public interface SyncStrategy {}
