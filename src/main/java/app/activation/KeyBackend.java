package app.activation;

/** The file operations the key files go through. */
public interface KeyBackend extends SyncStrategy, FileBackend {}
