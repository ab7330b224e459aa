package de.ixsatro.tt.plugin.simplesync.exception;

/**
 * The stored access data of the selected cloud service is missing or refused.
 */
public class InvalidAccessDataException extends SyncException {
	public InvalidAccessDataException() {
		super();
	}

	public InvalidAccessDataException(String message) {
		super(message);
	}

	public InvalidAccessDataException(Throwable cause) {
		super(cause);
	}
}
