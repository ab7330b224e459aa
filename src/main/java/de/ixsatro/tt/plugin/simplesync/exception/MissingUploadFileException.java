package de.ixsatro.tt.plugin.simplesync.exception;

/**
 * The project file to upload is not in the upload folder.
 */
public class MissingUploadFileException extends SyncException {
	public MissingUploadFileException(String message) {
		super(message);
	}
}
