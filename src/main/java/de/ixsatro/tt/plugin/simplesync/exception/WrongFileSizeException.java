package de.ixsatro.tt.plugin.simplesync.exception;

/**
 * The cloud reports another size for an uploaded file than the local file has.
 */
public class WrongFileSizeException extends SyncException {
	public WrongFileSizeException(long remoteSize, long localSize) {
		super("Remote size " + remoteSize + " differs from local size " + localSize);
	}
}
