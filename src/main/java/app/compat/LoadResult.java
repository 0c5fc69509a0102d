package app.compat;

/** What loading a stored file gives: its bytes or why they could not be read. */
public interface LoadResult {}
