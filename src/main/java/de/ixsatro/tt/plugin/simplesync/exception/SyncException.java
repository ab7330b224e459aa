package de.ixsatro.tt.plugin.simplesync.exception;

/**
 * Unchecked failure of a cloud operation; the cause, where there is one, is the client's own
 * exception.
 */
public class SyncException extends RuntimeException {
	public SyncException() {
		super();
	}

	public SyncException(String message) {
		super(message);
	}

	public SyncException(Throwable cause) {
		super(cause);
	}
}
