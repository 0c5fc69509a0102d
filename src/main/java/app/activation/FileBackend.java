package app.activation;

/** The file operations a safe write goes through. */
public interface FileBackend {}
